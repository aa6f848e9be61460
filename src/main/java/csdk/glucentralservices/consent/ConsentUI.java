package csdk.glucentralservices.consent;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import csdk.glucentralservices.util.Common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentUI implements Application.ActivityLifecycleCallbacks
{
    /**
     * Registers itself on the whole Application, so callbacks come for every activity and each
     * handler filters on mActivity. The dialog is not cancelable, so the back key cannot close it;
     * only a dismiss action or destruction of the activity does. JavaScript is required both by
     * the form and by the javascript: command that updateDialogContent injects.
     */
    public ConsentUI(Activity activity){
        mActivity = activity;
        mActivity.getApplication().registerActivityLifecycleCallbacks(this);

        mDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mListener = new AtomicReference<IConsentListener>(NullConsentListener.INSTANCE);
        mWebView = new WebView(mActivity);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mDialog.setContentView(mWebView);
        mDialog.setCancelable(false);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient( new WebViewClient()
        {
            boolean isInternalRedirect;

            private boolean isConsentFormUrl(String url){
                return !TextUtils.isEmpty(url)  && url.startsWith("consent://");
            }

            @RequiresApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                final String destinationUrl = request.getUrl().toString();
                if(isConsentFormUrl(destinationUrl)){
                    handleUrl(destinationUrl);
                    return true;
                }
                else{
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String destinationUrl) {
                if(isConsentFormUrl(destinationUrl)){
                    handleUrl(destinationUrl);
                    return true;
                }
                else{
                    return false;
                }
            }


            @Override
            public void onLoadResource(WebView view, String url){
                // Consent URLs requested as resources rather than as navigations are routed here
                // too; handleUrl ignores any other URL.
                handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url){
                if(!isInternalRedirect){
                    updateDialogContent(view);
                }
                super.onPageFinished(view, url);
            }

            @RequiresApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Delegates to the older overload so both API levels share the same filtering.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                if(isConsentFormUrl(failingUrl)){
                    return;
                }
                System.out.println("WebViewClient::onReceivedError: " + failingUrl);
                // some urls are not related to consent,
                // mainly start with "chrome-extension" scheme or http or https
                if (failingUrl.startsWith("http") || failingUrl.startsWith("chrome-extension")) {
                    return;
                }

                Exception error = new Exception(description);
                onConsentStatusEventReceived(null, error);
            }

            private void handleUrl(String url) {
                if (isConsentFormUrl(url)) {
                    isInternalRedirect = true;
                    Uri callbackUri = Uri.parse(url);
                    String actionParam = callbackUri.getQueryParameter("action");
                    String statusMessageParam = callbackUri.getQueryParameter("status");
                    String urlParam = callbackUri.getQueryParameter("url");
                    switch (actionParam) {
                        case "load_complete":
                            handleLoadComplete(statusMessageParam);
                            break;
                        case "event":
                            handleEvent(statusMessageParam);
                            break;
                        case "browser":
                            handleOpenBrowser(urlParam);
                            break;
                        case "dismiss":
                            // Cleared so that a later page load gets the config injected again.
                            isInternalRedirect = false;
                            handleDismiss(statusMessageParam);
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Unregisters so the Application no longer holds this instance. The dialog is dismissed
        // and dropped only if it is still showing at that moment.
        if(activity == mActivity){
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if(activity == mActivity){
            if(mDialog != null){
                // Reapplies the same immersive flags as doShowConsent, because the system bars can
                // come back while the activity is away.
                final View decorView = mDialog.getWindow().getDecorView();
                final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    /**
     * A null listener is replaced by a no-op one. The configuration must be a JSON object string,
     * or initConfig throws unchecked. The config has to be parsed before doShowConsent reads it,
     * and the dialog is shown before the form loads. load reads a remote form on a thread of its
     * own, and loads it, or reports its failure, back on the UI thread.
     */
    public void showConsent(String configuration, IConsentListener listener){
        mListener.set(listener == null ? NullConsentListener.INSTANCE : listener);
        initConfig(configuration);

        doShowConsent();
        load();
    }

    /**
     * mDialog is not final because onActivityDestroyed sets it to null.
     */
    private final Activity mActivity;
    private final WebView mWebView;
    private Dialog mDialog;
    /**
     * Replaced on each showConsent and reset to the no-op listener once a status result has been
     * delivered.
     */
    private AtomicReference<IConsentListener> mListener;
    /**
     * Set by initConfig and read by doShowConsent, load and updateDialogContent, so it must be
     * parsed before any of them runs.
     */
    private JSONObject mConfig;

    /**
     * For function "f" and info "x" this builds
     * javascript:try{f({"args":{"info":"x"}})}catch(e){...}. The info value is a JSON string, not
     * an object. A script exception redirects to a dismiss URL whose status starts with "Error:",
     * which handleDismiss reports as a failure.
     */
    private static String createJavascriptCommandAndDismissOnError(String function, String info){
        final JSONObject root = new JSONObject();
        {
            try {
                final JSONObject argsObj = new JSONObject();
                {
                    argsObj.put("info", info);
                }
                root.put("args", argsObj);
            } catch (JSONException e) {
                // A JSONException while building the arguments is rethrown through
                // Common.propagate rather than declared.
                throw Common.propagate(e);
            }
        }

        String js = function + "(" + root.toString() + ")";
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:try{");
        builder.append(js);
        builder.append("}catch(e){window.location.href=");
        builder.append("\"consent://consent/?action=dismiss&status=Error%3A+\" + encodeURIComponent(e);");
        builder.append("}");
        return builder.toString();
    }

    private void doShowConsent(){
        // Defaults to false. When true, the decor view uses a software layer instead of the window
        // flag for hardware acceleration.
        boolean disableHwAccel = mConfig.optBoolean("disableAgeGateHardwareAcceleration", false);

        final int sdkVersion = Build.VERSION.SDK_INT;

        final Window window = mDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if(disableHwAccel){
            System.out.println("doShowConsent LAYER_TYPE_SOFTWARE");
            window.getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }else{
            System.out.println("doShowConsent FLAG_HARDWARE_ACCELERATED");
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }


        // keep the window unfocusable while it is shown so the system bars stay hidden;
        // the flag is cleared again once the dialog is visible
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);



        final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.getDecorView().setSystemUiVisibility(uiOptions);

        if(sdkVersion >= Build.VERSION_CODES.P){
            WindowManager.LayoutParams lp = window.getAttributes();
            // let the content extend into the display cutout area
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        // Together with the translucent theme and the WebView's transparent background, this lets
        // the activity show through wherever the page draws nothing.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            }
        });

        mDialog.show();
        // If show() fails, the error is reported at once. showConsent still calls load afterward,
        // but later results go to the no-op listener.
        if(!mDialog.isShowing()){
            onConsentStatusEventReceived(null, new Exception("Consent form could not be displayed."));
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Draws the application icon at its intrinsic size into an ARGB bitmap and encodes it as a PNG
     * data URI, so the page can show it inline.
     */
    private static String getAppIconURIString(Context context){
        final PackageManager pm = context.getPackageManager();
        final Drawable applicationIcon = pm.getApplicationIcon(context.getApplicationInfo());
        final Bitmap bitmap = Bitmap.createBitmap(applicationIcon.getIntrinsicWidth(), applicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        applicationIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        applicationIcon.draw(canvas);

        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    private static String getApplicationName(Context context){
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();
        return applicationInfo.loadLabel(packageManager).toString();
    }

    /**
     * Closes the dialog before classifying the status. An empty status becomes a generic error,
     * and a status containing "Error" anywhere becomes an error carrying that text. For example,
     * "Error: ReferenceError" from the injected catch is reported as a failure; anything else is
     * passed on as the result.
     */
    private void handleDismiss(String message) {
        mDialog.dismiss();
        if(TextUtils.isEmpty(message)){
            onConsentStatusEventReceived(null, new Exception("No information provided."));
        }else if(message.contains("Error")){
            onConsentStatusEventReceived(null, new Exception(message));
        }else{
            onConsentStatusEventReceived(message, null);
        }
    }

    private void handleEvent(String eventName) {
        mListener.get().onConsentEventReceived(eventName);
    }

    /**
     * A non-empty status without "Error" does nothing here; only empty or error statuses end the
     * session early.
     */
    private void handleLoadComplete(String message) {
        if(TextUtils.isEmpty(message)){
            onConsentStatusEventReceived(null, new Exception("No information"));
        }else if(message.contains("Error")) {
            onConsentStatusEventReceived(null, new Exception(message));
        }
    }

    /**
     * Opens the URL in another app while the dialog stays open. Only an empty URL or a missing
     * handler ends the session.
     */
    private void handleOpenBrowser(String url) {
        if(TextUtils.isEmpty(url)){
            onConsentStatusEventReceived(null, new Exception("No valid URL for browser navigation."));
        }else{
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(intent);
            }catch(ActivityNotFoundException e){
                onConsentStatusEventReceived(null, new Exception("No Activity found to handle browser intent."));
            }

        }
    }

    private void initConfig(String configStr){
        try {
            mConfig = new JSONObject(configStr);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    private void load(){
        final String consentFormUrl = mConfig.optString("consent_form_url", "file:///android_asset/consentform.html");
        final Runnable read = new Runnable() {
            @Override
            public void run() {
                try{
                    final InputStream inputStream;
                    if(consentFormUrl.startsWith("file:///android_asset")){
                        inputStream = mActivity.getAssets().open("consentform.html");
                    }else{
                        URL url = new URL(consentFormUrl);
                        inputStream = url.openStream();
                    }
                    // Reads the whole form into memory in 1024-byte chunks and decodes it as UTF-8
                    // only at the end, so multi-byte characters split across chunks are not
                    // broken.
                    ByteArrayOutputStream byteout = new ByteArrayOutputStream();
                    try{
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inputStream.read(buffer)) != -1) {
                            byteout.write(buffer, 0, length);
                        }
                    }finally{
                        inputStream.close();
                    }
                    final String consentFormHtmlContent = byteout.toString("UTF-8");
                    byteout.close();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When this page finishes loading, onPageFinished triggers
                            // updateDialogContent.
                            mWebView.loadDataWithBaseURL("", consentFormHtmlContent, "text/html", "UTF-8", null);
                        }
                    });
                }
                catch(final Exception e) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onConsentStatusEventReceived(null, e);
                        }
                    });
                }
            }
        };
        // The network is not for the UI thread, so a remote form is read on a thread of its own.
        if(consentFormUrl.startsWith("file:///android_asset")){
            // The asset case runs on the caller's thread, so its runOnUiThread posts run at once
            // when showConsent is called from the UI thread.
            read.run();
        }else{
            new Thread(read).start();
        }

    }

    /**
     * Delivers the result once and then swaps in the no-op listener, so later errors or dismissals
     * are dropped until showConsent sets a new listener.
     */
    private void onConsentStatusEventReceived(String message, Throwable error){
        mListener.get().onConsentStatusReceived(message, error);
        mListener.set(NullConsentListener.INSTANCE);
    }

    /**
     * Copies every config key, fills app_name and app_icon only when they are missing or empty,
     * and always sets plat to "android". The resulting JSON text is then passed as the info string
     * to the page's setUpConsentDialog.
     */
    private void updateDialogContent(WebView view){
        JSONObject dialogConfig = new JSONObject();
        try {
            if(mConfig != null){
                Iterator<String> it = mConfig.keys();
                while(it.hasNext()){
                    String key = it.next();
                    Object val = mConfig.get(key);
                    dialogConfig.put(key,val);
                }
            }
            String appName = dialogConfig.optString("app_name");
            String appIcon = dialogConfig.optString("app_icon");
            if(TextUtils.isEmpty(appName)){
                dialogConfig.put("app_name", getApplicationName(mActivity));
            }
            if(TextUtils.isEmpty(appIcon)){
                dialogConfig.put("app_icon", getAppIconURIString(mActivity));
            }
            dialogConfig.put("plat","android");
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        String js = createJavascriptCommandAndDismissOnError("setUpConsentDialog", dialogConfig.toString());
        view.loadUrl(js);
    }

}
