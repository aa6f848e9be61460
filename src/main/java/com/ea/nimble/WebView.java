/*
 * Runs a browser-based sign-in as its own activity. showAuthView stores a static callback and
 * starts this activity with the start and redirect URLs as extras. onCreate then takes one of two
 * paths: it binds the Custom Tabs service and starts CustomTabActivity for a result, or it loads
 * the page in an embedded android.webkit.WebView whose client watches each navigation. A matching
 * redirect URL goes to invokeCallback and the activity closes; cancels, errors, back presses and
 * bad input pass an empty string instead. The callback and the Custom Tabs session are static, so
 * all instances share them and they outlive any one instance.
 */
package com.ea.nimble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

// Shows a login page in a Custom Tab or an embedded WebView and passes the redirect URL to the registered callback.
public class WebView extends Activity {
    /**
     * Static, so every instance and getCustomTabServiceSession see the same session. It is set
     * when the service connects, cleared on disconnect, and null before either.
     */
    private static CustomTabsSession mSession;

    /**
     * Client from the bound Custom Tabs service. While it is non-null, bindCustomTabService does
     * not bind again.
     */
    private CustomTabsClient mClient;

    /**
     * Created lazily, at most once per instance, and set back to null after onDestroy unbinds it.
     */
    private CustomTabsServiceConnection mConnection;

    /**
     * Makes sure a connection object exists, then binds only when no client is connected yet and a
     * Custom Tabs provider package is found. With no package, nothing is bound and mClient stays
     * null.
     */
    private void bindCustomTabService(Context context) {
        createCustomTabsServiceConnection();
        if (mClient == null && CustomTabActivity.getCustomTabsPackageToUse(getApplicationContext()) != null && mConnection != null) {
            CustomTabsClient.bindCustomTabsService(
                    context, CustomTabActivity.getCustomTabsPackageToUse(getApplicationContext()), mConnection);
        }
    }

    private void createCustomTabsServiceConnection() {
        if (mConnection == null) {
            mConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(@NonNull ComponentName componentName, @NonNull CustomTabsClient customTabsClient) {
                    mClient = customTabsClient;
                    // Warms the browser and opens a session as soon as the service connects, so
                    // getCustomTabServiceSession can return it; 0 passes no warmup flags.
                    mClient.warmup(0L);
                    mSession = mClient.newSession(new CustomTabsCallback());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Both are cleared so handles from a service that has gone away are not
                    // reused.
                    mClient = null;
                    mSession = null;
                }
            };
        }
    }

    /**
     * Returns null until a connection completes, and again after a disconnect.
     */
    public static CustomTabsSession getCustomTabServiceSession() {
        return mSession;
    }

    /**
     * Passes the URL plus a completion action. s_callback is cleared only when the receiver runs
     * that action, so until then later calls here still reach the same callback. With no callback
     * registered, nothing happens.
     */
    private void invokeCallback(String url) {
        if(s_callback != null) {
            Log.Helper.LOGD(this, "invokeCallback s_callback with URL: " + url);
            s_callback.callback(url, () -> {
                s_callback = null;
                Log.Helper.LOGD(this, "s_callback marked as null ");
            });
        }
    }

    /**
     * Holds one pending callback at a time; each showAuthView call replaces the previous one.
     */
    private static WebViewCallback s_callback;

    /**
     * The extra keys must match the ones onCreate reads. The callback is stored before the
     * activity starts, so input failures in onCreate can still report to it. The current activity
     * from ApplicationEnvironment is the launch context.
     */
    public static void showAuthView(String url, String redirect_url, WebViewCallback callback){
        Activity activity =  ApplicationEnvironment.getCurrentActivity();
        Intent intent = new Intent(activity, WebView.class);
        intent.putExtra("Oauth_URL",url);
        intent.putExtra("Redirect_URL",redirect_url);
        s_callback = callback;

        activity.startActivity(intent);
    }

    /**
     * Set only on the embedded WebView path, stays null when a Custom Tab is used, and is cleared
     * in onDestroy.
     */
    android.webkit.WebView m_webView = null;
    /**
     * URLs are matched against this with contains. A redirect value R therefore matches R followed
     * by query parameters, or R appearing anywhere inside a longer URL.
     */
    private String m_redirectUrl;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null result intent becomes an empty Bundle, so the URL read next defaults to an empty
        // string instead of failing.
        Bundle extras = data != null ? data.getExtras() : new Bundle();
        String url = extras.getString(Constants.EXTRA_URL, "");
        // Handle the cases
        switch (requestCode) {
            case Constants.CUSTOM_TAB_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        // A successful result whose URL lacks the redirect string still closes the
                        // activity, but the callback is not invoked.
                        if (url.contains(m_redirectUrl)) {
                             // callback auth..
                            invokeCallback(url);
                        }
                        Log.Helper.LOGD(this, "[onActivityResult] Succeeded with callback url: " + url);
                        finish();
                        return;
                    case RESULT_CANCELED:
                        Log.Helper.LOGE(this, "[onActivityResult] Browser canceled.");
                        invokeCallback("");
                        finish();
                        return;
                    // RESULT_ERROR is reported as an error with the EXTRA_ERROR text.
                    case Constants.RESULT_ERROR:
                        Log.Helper.LOGE(this, "[onActivityResult] Error: " + extras.getString(Constants.EXTRA_ERROR, ""));
                        invokeCallback("");
                        finish();
                        return;
                    // Any other result code breaks out to the generic error handling after the
                    // switch.
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Reached for unexpected request or result codes. It reports an empty URL and closes, like
        // the other failure paths.
        Log.Helper.LOGE(this, "[onActivityResult] Error: Unknown activity result. requestCode=" + requestCode + " | resultCode=" + resultCode);
        invokeCallback("");
        finish();
    }

    @Override
    public void onBackPressed() {
        // Reports an empty URL only while a callback is still registered, and does so before the
        // default back handling closes the activity.
        if (s_callback != null){
            invokeCallback("");
        }
        super.onBackPressed();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Locks the activity to whichever of landscape or portrait the new configuration reports;
        // an undefined orientation leaves the current request unchanged.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            WebView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            WebView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();

        // A null or empty redirect is normalized to an empty string, which the check below
        // rejects.
        String redirect_url = extras.getString("Redirect_URL");
        m_redirectUrl = redirect_url == null || redirect_url.isEmpty() ? "" : redirect_url;
        String oauth_url = extras.getString("Oauth_URL");
        // Each input failure reports an empty URL and finishes before any view is built.
        if (oauth_url.isEmpty()) {
            Log.Helper.LOGE(this, "[onCreate] Error: Url is missing");
            invokeCallback("");
            finish();
            return;
        }
        if (m_redirectUrl.isEmpty()) {
            Log.Helper.LOGE(this, "[onCreate] Error: Redirect Url is missing");
            invokeCallback("");
            finish();
            return;
        }

        // The Custom Tab path needs provider support, a redirect that does not begin with http
        // (such as a custom app scheme), and an API level above 28. Everything else falls back to
        // the embedded WebView.
        if (CustomTabActivity.isCustomTabSupported(getApplicationContext())  && !m_redirectUrl.startsWith("http") && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            bindCustomTabService(this);
            Intent intent = new Intent(this, CustomTabActivity.class);
            intent.putExtra(Constants.EXTRA_URL, oauth_url);
            intent.putExtra(Constants.EXTRA_REDIRECT_URL, m_redirectUrl);
            // If a CustomTabActivity is already running in this task, the activities above it are
            // cleared and it receives the intent through onNewIntent; no new instance is created.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                Log.Helper.LOGD(this, "[onCreate] Using CustomTab");
                // This request code is the one onActivityResult handles.
                startActivityForResult(intent, Constants.CUSTOM_TAB_REQUEST_CODE);
            } catch (Exception e) {
                // A failed launch prints the exception, reports an empty URL and closes.
                System.out.println(e);
                invokeCallback("");
                finish();
            }
        }
        else {
            Log.Helper.LOGD(this, "[onCreate] Using WebView");
            // create new webview for login or other tasks.
            m_webView = new android.webkit.WebView(this);

            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            webViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            webViewParams.addRule(RelativeLayout.CENTER_VERTICAL);

            m_webView.setLayoutParams(webViewParams);
            // JavaScript and DOM storage are enabled so sign-in pages that depend on scripts and
            // web storage can run.
            m_webView.getSettings().setJavaScriptEnabled(true);
            m_webView.getSettings().setDomStorageEnabled(true);


            if (extras.containsKey("Oauth_URL")){
                Log.Helper.LOGD(this, "[onCreate] Using WebView URL: " + oauth_url);
                m_webView.loadUrl(oauth_url);
                // The client checks navigation in three places. Whichever sees the redirect string
                // first closes this activity and passes the full URL on.
                m_webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon){
                        //deal with callback url
                        if(url.contains(m_redirectUrl)){
                            // finish only schedules the close, so invokeCallback still runs on
                            // this live instance.
                            WebView.this.finish();
                            invokeCallback(url);
                        }
                        else {
                            super.onPageStarted(view, url, favicon);
                        }
                    }

                    // The request-based overload, used on API 24 and higher.
                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request){
                        String url = request.getUrl().toString();
                        if(url.contains(m_redirectUrl)){
                            WebView.this.finish();
                            invokeCallback(url);
                            // Returning true stops the WebView from loading the redirect URL
                            // itself.
                            return true;
                        }
                        else
                            return super.shouldOverrideUrlLoading(view, request);
                    }

                    // String-based overload, used on platforms older than the request-based one.
                    @Override
                    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url){
                        if(url.contains(m_redirectUrl)){
                            WebView.this.finish();
                            invokeCallback(url);
                            return true;
                        }
                        else
                            return super.shouldOverrideUrlLoading(view, url);
                    }
                });
            }

            // Full-screen container for the WebView, which the centering rules above position
            // inside it.
            RelativeLayout layout = new RelativeLayout(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(layoutParams);
            layout.addView(m_webView);
            setContentView(layout);
        }

    }

    @Override
    protected void onDestroy() {
        Log.Helper.LOGD(this, "[onDestroy] Browser will be disposed");
        // Drops the WebView reference, then unbinds and clears the connection so it does not
        // outlive the activity.
        m_webView = null;
        if (mConnection != null) {
            unbindService(mConnection);
            mConnection = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The redirect this instance is reopened with goes to the callback and it closes.
        String url = intent.getDataString();
        // A null data string becomes empty, the same value the failure paths pass.
        invokeCallback(url != null ? url : "");
        finish();
    }
}
