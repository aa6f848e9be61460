/*
 * Receives the single result of one WebView session.
 */
package csdk.glucentralservices.webview;

public interface IWebViewListener {
  /** The status the web view closed with, or the error that closed it. */
  void onStatusReceived(String json, Throwable error);
}
