/*
 * Static helpers: one background executor; application info and local broadcasts, which both read
 * the context from ApplicationEnvironment; and two null-tolerant string checks.
 */
package com.ea.nimble;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small helpers shared by the framework.
 */
public class Utility {
    /** One worker thread, so work posted by one caller runs in the order it was posted. */
    private static final ExecutorService s_worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NimbleWorker");
        // A daemon thread does not keep the JVM from exiting, and tasks still queued at that point
        // never run.
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnWorkerThread(Runnable runnable) {
        // Returns at once; the task runs later on NimbleWorker, after any tasks queued before it.
        s_worker.execute(runnable);
    }

    /**
     * The application's info with the given PackageManager flags, or null when it cannot be read
     * (no application context yet, or the package is unknown).
     */
    public static ApplicationInfo getApplicationInfo(int flags) {
        try {
            Context context = ApplicationEnvironment.getComponent().getApplicationContext();
            // flags go to PackageManager as given, for example GET_META_DATA to include the
            // manifest's meta-data.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), flags);
        } catch (Exception e) {
            Log.Helper.LOGE(Utility.class, "getApplicationInfo(): " + e);
            return null;
        }
    }

    public static boolean validString(String string) {
        // False for null and for an empty string; a string of spaces counts as valid.
        return string != null && !string.isEmpty();
    }

    public static String safeString(String string) {
        // Maps null to an empty string and leaves any other string unchanged.
        return string == null ? "" : string;
    }

    /** Broadcasts within this process only. */
    public static void sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            // Without extras, the intent goes out with its action alone.
            intent.putExtras(extras);
        }
        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        // Only receivers registered with LocalBroadcastManager in this process receive it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
