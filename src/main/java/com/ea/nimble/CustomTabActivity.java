/*
 * Opens a URL in a Chrome Custom Tab and reports how the flow ended as the activity result.
 * getCustomTabsPackageToUse finds and caches a Chrome build offering the Custom Tabs service, and
 * onCreate pins the tab to that cached package, so the lookup must run first, for example via
 * isCustomTabSupported. A launch exception finishes with RESULT_ERROR, a redirect intent with
 * RESULT_OK, and any other return to this activity with RESULT_CANCELED.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Arrays;
import java.util.List;

public class CustomTabActivity extends Activity {
    private static final String LOG_TAG = "NimbleCustomTabActivity";
    // Chrome stable, beta and dev are published under different package names
    private static final String[] CHROME_PACKAGES = new String[] { "com.android.chrome",
        "com.chrome.beta", "com.chrome.dev" };
    /**
     * Shared by all instances once a match is found; a null result is not kept, so the next call
     * scans again.
     */
    private static String sCustomTabPackageNameToUse = null;
    private boolean mShouldCloseCustomTab = true;

    public static String getCustomTabsPackageToUse(Context ctx) {

        if (sCustomTabPackageNameToUse != null) {
            return sCustomTabPackageNameToUse;
        }

        PackageManager pm = ctx.getPackageManager();
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        List<ResolveInfo> resolvedServiceList;
        // Android 13 added the ResolveInfoFlags overload of queryIntentServices; older versions
        // take plain int flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resolvedServiceList = pm.queryIntentServices(serviceIntent,
                    PackageManager.ResolveInfoFlags.of(0L));
        } else {
            resolvedServiceList = pm.queryIntentServices(serviceIntent, 0);
        }

        if (resolvedServiceList != null) {
            List<String> packages = Arrays.asList(CHROME_PACKAGES);
            // The first service whose package is a Chrome build wins, in the order the package
            // manager lists them, not the order of CHROME_PACKAGES.
            for (ResolveInfo info : resolvedServiceList) {
                if (info.serviceInfo != null && packages.contains(info.serviceInfo.packageName)) {
                    sCustomTabPackageNameToUse = info.serviceInfo.packageName;
                    break;
                }
            }
        }

        android.util.Log.d(LOG_TAG, "CustomTabsPackageToUse : " + sCustomTabPackageNameToUse);
        return sCustomTabPackageNameToUse;
    }

    public static boolean isCustomTabSupported(Context context) {
        String pkg = getCustomTabsPackageToUse(context);
        return pkg != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the starting intent has no extras; a missing URL extra falls back to the
        // default.
        String url = this.getIntent().getExtras().getString(Constants.EXTRA_URL, "");
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(WebView.getCustomTabServiceSession());
        builder.setUrlBarHidingEnabled(true);
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        CustomTabsIntent customTabsIntent = builder.build();
        // Relies on the static cache filled by getCustomTabsPackageToUse, which onCreate does not
        // call itself.
        customTabsIntent.intent.setPackage(sCustomTabPackageNameToUse);

        try {
            android.util.Log.d(LOG_TAG, "[onCreate] URL: " + url);
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            System.out.println(e);
            // The error message is added to the starting intent, which becomes the result data.
            setResult(Constants.RESULT_ERROR, getIntent().putExtra(Constants.EXTRA_ERROR, e.getMessage()));
            this.finish();
            return;
        }

        // Skip the close on the resume that follows launching the tab
        mShouldCloseCustomTab = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        android.util.Log.d(LOG_TAG, "[onNewIntent] Action: " + intent.getAction());
        // Only the redirect action ends the flow here; other new intents are logged and ignored.
        if (Constants.CUSTOM_TAB_REDIRECT_ACTION.equals(intent.getAction())) {
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShouldCloseCustomTab) {
            android.util.Log.d(LOG_TAG, "[onResume] RESULT_CANCELED");
            setResult(RESULT_CANCELED);
            this.finish();
        }
        mShouldCloseCustomTab = true;
    }
}
