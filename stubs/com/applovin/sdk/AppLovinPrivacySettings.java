/* Stand-in for the AppLovin MAX SDK (not served here): the members the ads code calls, doing nothing. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasConsent, Context context) {
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
    }

    public static Boolean getAdditionalConsentStatus(int vendorId) {
        return null;
    }
}
