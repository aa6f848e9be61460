/* Stand-in for the AppLovin MAX SDK (not served here): privacy settings, logged under "AppLovinSdk"; no additional consent. */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    /**
     * These calls only log in this stub, while AppLovin keeps the values for its ad requests.
     */
    public static void setHasUserConsent(boolean hasConsent, Context context) {
        Log.i("AppLovinSdk", "setHasUserConsent(" + hasConsent + ")");
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        Log.i("AppLovinSdk", "setDoNotSell(" + doNotSell + ")");
    }

    public static Boolean getAdditionalConsentStatus(int vendorId) {
        return null;
    }
}
