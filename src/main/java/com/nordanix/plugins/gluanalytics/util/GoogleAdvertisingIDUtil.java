/*
 * Wraps the Play Services advertising ID lookup into an AnalyticsData.AdvertisingIdInfo.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nordanix.plugins.gluanalytics.AnalyticsData;

public class GoogleAdvertisingIDUtil {
    /** Blocks, so never on the main thread; null when Play Services gives no advertising ID. */
    public static AnalyticsData.AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new AnalyticsData.AdvertisingIdInfo(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            return null;
        }
    }
}
