/*
 * Reads device data for analytics records: the Android ID from secure settings and the boot time
 * worked out from the clocks, plus a holder for the advertising ID and its tracking-limit flag.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

/** Device data for the session records. */
public class AnalyticsData {
    public static class AdvertisingIdInfo {
        public final String advertisingId;
        public final Boolean adTrackingLimited;

        public AdvertisingIdInfo(String advertisingId, Boolean adTrackingLimited) {
            this.advertisingId = advertisingId;
            this.adTrackingLimited = adTrackingLimited;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The wall-clock second the device booted. out[0] receives the time since boot including deep
     * sleep, out[1] the time since boot without it, both in ms, read with the boot time.
     */
    public static Long getDeviceBootTimeSec(Long[] out) {
        // The wall clock is read first, and out needs at least two slots; for example, now 500,000
        // ms and elapsedRealtime 120,500 ms give 379,500 ms, which truncates to 379 s.
        long now = System.currentTimeMillis();
        out[0] = SystemClock.elapsedRealtime();
        out[1] = SystemClock.uptimeMillis();
        return (now - out[0]) / 1000;
    }
}
