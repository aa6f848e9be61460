/*
 * Static bridge to Firebase Crashlytics. Init turns collection on; Log, SetKey and
 * SetUserIdentifier then pass breadcrumbs, custom keys and the user ID to the shared instance.
 * isAtLeastAPI compares the device SDK level, so 21 on a level-30 device gives true.
 */
package com.ea.meltario.crashlytics;

import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsWrapper {
    public final static String TAG = "CrashlyticsWrapper";

    public static void Init() {
        Log.i(TAG,"initialise Crashlytics");
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        Log.i(TAG,"Crashlytics initialised");
    }


    public static void Log(String log) {
        // Only a fixed marker reaches logcat; the message text itself goes to Crashlytics alone.
        Log.i(TAG,"log");
        FirebaseCrashlytics.getInstance().log(log);
    }

    public static void SetKey(String key, String value) {
        Log.i(TAG,"set key");
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void SetUserIdentifier(String identifier) {
        Log.i(TAG,"set user identifier");
        FirebaseCrashlytics.getInstance().setUserId(identifier);
    }

    public static boolean isAtLeastAPI(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
