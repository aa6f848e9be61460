/*
 * Static facade over Firebase Analytics, Remote Config and Installations, shared through static
 * fields. Init must run first, because it stores the activity and analytics instance that later
 * calls use. InitRemoteConfig then loads XML defaults and starts an asynchronous fetch. On
 * success, every config key is pushed to native code, followed by a completion call.
 * RecheckConfigDownload repeats the fetch until one succeeds, and the getters read whatever values
 * are active at the time.
 */
package com.ea.meltario.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashMap;
import java.util.Map;

public class FirebaseWrapper {
    public final static String TAG = "FirebaseWrapper";

    /**
     * Set by Init. It resolves the defaults resource and scopes the fetch listener, so
     * InitRemoteConfig fails if Init has not run.
     */
    private static Activity s_Activity;
    /**
     * Stays empty until CacheInstanceId's task succeeds, so early GetInstanceID calls return "".
     */
    private static String s_InstanceId = "";

    private static FirebaseRemoteConfig s_FirebaseRemoteConfig;
    private static FirebaseAnalytics m_FirebaseAnalytics;
    /**
     * Becomes true only after a successful fetch and is never reset, so retries stop after the
     * first success.
     */
    private static boolean s_LatestConfigApplied;

    /**
     * Returns at once, and the ID arrives later in the listener. A failed task leaves the cached
     * value unchanged.
     */
    public static void CacheInstanceId() {
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    s_InstanceId = task.getResult();
                    Log.i(TAG, "FIREBASE IID TOKEN: " + task.getResult());
                }
            }
        });
    }

    public static void DumpConfig() {
        // Needs InitRemoteConfig to have set s_FirebaseRemoteConfig, otherwise this dereferences
        // null.
        Map<String, FirebaseRemoteConfigValue> remoteConfig = s_FirebaseRemoteConfig.getAll();

        // Each key is reported once with at most one of the two values filled. Any source other
        // than remote or default sends both as empty strings.
        for(Map.Entry<String, FirebaseRemoteConfigValue> entry : remoteConfig.entrySet()) {
            String defaultValue = "";
            String remoteValue = "";
            FirebaseRemoteConfigValue item = entry.getValue();
            if(item.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE){
                remoteValue = item.asString();
            }
            else if(item.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT) {
                defaultValue = item.asString();
            }

            nativedumpKeyValue(entry.getKey(), defaultValue, remoteValue);
        }

        // Sent after the loop, so native code knows that every key has been reported.
        nativeonConfigAvailable();
    }

    public static void EnableAnalytics(boolean enable) {
        Log.d(TAG, "EnableAnalytics(): " + enable);
        m_FirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
    }

    private static void FetchAndActivateConfig(final boolean isDebug) {
        Log.d(TAG, "FetchAndActivateConfig");
        s_FirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(s_Activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // False means the fetched values were already active, but the fetch
                            // still counts as applied.
                            boolean updated = task.getResult();
                            s_LatestConfigApplied = true;
                            Log.d(TAG, "Firebase Config Fetched and Applied: " + updated);

                            // Only needed in debug mode to access individual/app instance ID
                            if (isDebug) {
                                CacheInstanceId();
                            }

                            DumpConfig();
                        } else {
                            // The flag stays false and no dump is sent, so a later
                            // RecheckConfigDownload retries.
                            Log.d(TAG, "Firebase Config fetchAndActivate Failed");
                        }
                    }
                });
    }

    /**
     * These getters return Remote Config's static defaults (false, 0.0, "") for unknown keys.
     */
    public static boolean GetBoolValue(String key) {
        return s_FirebaseRemoteConfig.getBoolean(key);
    }

    public static String GetInstanceID() {
        return s_InstanceId;
    }

    public static double GetNumberValue(String key) {
        return s_FirebaseRemoteConfig.getDouble(key);
    }

    public static String GetStringValue(String key) {
        return s_FirebaseRemoteConfig.getString(key);
    }

    public static void Init(Activity activity) {
        Log.d(TAG, "Init()");

        s_Activity = activity;

        // Analytics collection starts disabled until EnableAnalytics is called
        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // Analytics collection stays off until EnableAnalytics(true) is called.
        m_FirebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }

    public static void InitRemoteConfig(String firebase_defaults_resource_name, boolean isDebug) {
        Log.d(TAG, "InitRemoteConfig");
        s_FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        if (isDebug) {
            Log.d(TAG, "Is Debug");
            // A 10-second minimum fetch interval lets debug builds fetch fresh values instead of
            // reusing cached ones.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(10L)
                    .build();
            s_FirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        }

        // Returns 0 when the package has no xml resource with this name.
        int resource_id = s_Activity.getResources().getIdentifier(firebase_defaults_resource_name, "xml", s_Activity.getPackageName());
        s_FirebaseRemoteConfig.setDefaultsAsync(resource_id);
        s_FirebaseRemoteConfig.g();

        FetchAndActivateConfig(isDebug);
    }

    public static void LogEvent(String eventName, HashMap<String, String> params) {
        Log.d(TAG, "LogEvent(): " + eventName);
        Bundle bundle = new Bundle();

        for(Map.Entry<String, String> entry : params.entrySet()) {
            // Keys containing "_TO_LONG" are cut at its first occurrence and their value is parsed
            // as a long. For example, "score_TO_LONG" with "10" puts long 10 under "score". A
            // non-numeric value throws, and the event is then not logged.
            if(entry.getKey().contains("_TO_LONG") == true) {
                String propOut = entry.getKey().substring(0, entry.getKey().indexOf("_TO_LONG"));
                Long value = Long.parseLong(entry.getValue());
                bundle.putLong(propOut, value);
            }
            else {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }

        m_FirebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void RecheckConfigDownload() {
        Log.d(TAG, "RecheckConfigDownload");
        if (s_LatestConfigApplied == false) {
            // Retries pass false, so a retry never caches the instance ID.
            FetchAndActivateConfig(false);
        }
    }

    public static void SetUserID(String userID) {
        Log.d(TAG, "SetUserID(): " + userID);
        m_FirebaseAnalytics.setUserId(userID);
    }

    public static void Shutdown() {
        // Only logs a message; no static state is cleared.
        Log.d(TAG, "Shutdown()");
    }

    /**
     * Called once per config key with at most one of the two values non-empty.
     */
    private static native void nativedumpKeyValue(String key, String defaultValue, String remoteValue);
    private static native void nativeonConfigAvailable();
}
