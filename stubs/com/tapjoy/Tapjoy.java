/* Stand-in for the Tapjoy SDK (not served here): a plain offer-wall service. It connects when given an SDK key,
 * keeps the user id and custom parameter it is handed, and answers on the main thread as the SDK would. */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Hashtable;

public class Tapjoy {
    private static final TJPrivacyPolicy PRIVACY_POLICY = new TJPrivacyPolicy();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean connected;
    static volatile Activity activity;
    static volatile String userId;
    static volatile String customParameter;

    public static String getVersion() {
        // Always this fixed text, unlike the real Tapjoy.getVersion, which gives the SDK's version
        // number.
        return "stand-in";
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return PRIVACY_POLICY;
    }

    /**
     * Does nothing here, unlike the real call, which changes how the advertising ID is used.
     */
    public static void optOutAdvertisingID(Context context, boolean optOut) {
    }

    public static void connect(Context context, final String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Any non-empty key connects here, and the context and flags are ignored; the real
                // connect contacts Tapjoy's servers.
                if (TextUtils.isEmpty(sdkKey)) {
                    listener.onConnectFailure(1, "No SDK key.");
                    return;
                }
                connected = true;
                listener.onConnectSuccess();
            }
        });
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setActivity(Activity activity) {
        Tapjoy.activity = activity;
    }

    public static void startSession() {
    }

    public static void endSession() {
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setCustomParameter(String parameter) {
        customParameter = parameter;
    }

    public static void setUserID(final String userId, final TJSetUserIDListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(userId)) {
                    listener.onSetUserIDFailure("No user id.");
                    return;
                }
                Tapjoy.userId = userId;
                listener.onSetUserIDSuccess();
            }
        });
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }
}
