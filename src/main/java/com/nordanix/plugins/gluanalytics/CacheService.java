/*
 * Writes the device, app, user, revenue, session and IP identifiers as one batch into a private
 * preferences file; each putData replaces all six values.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the latest identifier set in a private preferences file, where other parts of the app can read it. */
public class CacheService {
    private SharedPreferences mPrefs;

    public CacheService(Context context) {
        mPrefs = context.getSharedPreferences("glu-analytics-cache", Context.MODE_PRIVATE);
    }

    public synchronized void putData(String deviceId, String appName, String userId, String revId, String sessionId, String ipAddress) {
        // destroy nulls mPrefs under the same lock, so any write after it does nothing; apply
        // commits to disk asynchronously.
        if (mPrefs != null) {
            mPrefs.edit().putString("deviceId", deviceId).putString("appName", appName).putString("userId", userId)
                .putString("revId", revId).putString("sessionId", sessionId).putString("ipAddress", ipAddress).apply();
        }
    }

    public synchronized void destroy() {
        mPrefs = null;
    }
}
