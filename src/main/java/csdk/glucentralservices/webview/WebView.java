/*
 * The constructor builds the dialog and page view and wires two ways out. A load error on the main
 * page reports the error and then dismisses the dialog, and any dismissal reports the closed
 * status. Since report() clears the listener before calling it, an error and the dismissal it
 * causes reach the listener only once, as the error. show() sets the listener again each time, so
 * one instance can be shown more than once.
 */
package csdk.glucentralservices.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

/**
 * A full-screen dialog showing one web page, with JavaScript on. The back key closes it. Closing
 * reports {"status":"closed"}; a page that fails to load closes it and reports the error instead.
 * Creates a Dialog and a WebView, so it has to run on the UI thread.
 */
public class WebView {
  private final Dialog mDialog;
  private final android.webkit.WebView mWebView;
  /**
   * Set by show() and cleared by the first report; null means no one is waiting for a result.
   */
  private IWebViewListener mListener;

  public WebView(Activity activity) {
    mDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    mWebView = new android.webkit.WebView(activity);
    // JavaScript runs in the page, but no JavaScript interface is added to it.
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setWebViewClient(new WebViewClient() {
      // Called for the main page only; errors of its parts are ignored.
      @Override
      public void onReceivedError(android.webkit.WebView view, int errorCode, String description,
                                  String failingUrl) {
        report(null, new Exception(description));
        // This dismissal fires the dismiss listener too, but its closed status goes nowhere
        // because report() has already cleared the listener.
        mDialog.dismiss();
      }
    });
    mDialog.setContentView(mWebView);
    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        report("{\"status\":\"closed\"}", null);
      }
    });
  }

  /** rawParams carries no setting this view reads. */
  public void show(String url, String rawParams, IWebViewListener listener) {
    mListener = listener;
    mDialog.show();
    // Stretches the dialog window to fill the screen in both directions.
    mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mWebView.loadUrl(url);
  }

  // Only the first status reaches the listener.
  private void report(String json, Throwable error) {
    if (mListener != null) {
      // Copied and cleared before the call, so a report made from inside the listener, such as a
      // dismissal it triggers, is not delivered a second time.
      IWebViewListener listener = mListener;
      mListener = null;
      listener.onStatusReceived(json, error);
    }
  }
}
