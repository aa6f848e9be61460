/* Stand-in for Google Mobile Ads (not served here): the process-wide request configuration, which no ad server here reads. */
package com.google.android.gms.ads;

public class MobileAds {
    /**
     * Discarded in this stub, while Google Mobile Ads applies it to later requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
