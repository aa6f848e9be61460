/*
 * Sends log lines and string custom keys to Firebase Crashlytics through reflection, discarding
 * any exception so a failing call never reaches the caller.
 */
package csdk.gluads.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class GluAdsCrashlytics {

    public static void logMessage(String message) {
        try {
            // getInstance is static, so it is invoked with a null receiver.
            Object crashlytics = FirebaseCrashlytics.class.getMethod("getInstance").invoke(null);
            if (crashlytics != null)
                FirebaseCrashlytics.class.getMethod("log", new Class[] {String.class}).invoke(crashlytics, message);
        } catch (Exception ex) {}
    }

    public static void setCustomKeyString(String key, String value) {
        try {
            Object crashlytics = FirebaseCrashlytics.class.getMethod("getInstance").invoke(null);
            if (crashlytics != null)
                FirebaseCrashlytics.class.getMethod("setCustomKey", new Class[]{String.class, String.class}).invoke(crashlytics, key, value);
        } catch (Exception ex) {}
    }

}
