/* Stand-in for the Tapjoy SDK (not served here): the members the ads code calls, doing nothing. */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
    private static final TJPrivacyPolicy PRIVACY_POLICY = new TJPrivacyPolicy();

    public static String getVersion() {
        return "stand-in";
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return PRIVACY_POLICY;
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setActivity(Activity activity) {
    }

    public static void startSession() {
    }

    public static void endSession() {
    }

    public static boolean isConnected() {
        return false;
    }

    public static void setCustomParameter(String parameter) {
    }

    public static void setUserID(String userId, TJSetUserIDListener listener) {
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name);
    }
}
