package csdk.glucentralservices.webview;

import android.app.Activity;

public class WebView {
  public WebView(Activity activity) {
  }

  public void show(String url, String rawParams, IWebViewListener listener) {
    listener.onStatusReceived(null, new UnsupportedOperationException("web view"));
  }
}
