/*
 * Reads and writes string values in the central-services key-value store by reflection, so the
 * plugin also runs when that library is absent. Public Key values are translated to the store's
 * string names through a fixed map. The private overloads then look up the store's static get or
 * set method on every call. A missing class or method is only logged, and reads then return null.
 */
package com.nordanix.plugins.gluanalytics.kvstore;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class StringStore {
    public enum Key {
        ANALYTICS_ID,
        ANALYTICS_APP_NAME,
        ANALYTICS_ENV,
        REV_ID,
        SESSION_ID,
        LOCATION_IP_ADDRESS,
        LOCATION_ISO_CODE
    }

    private static final String gcsClassName = "csdk.glucentralservices.kvstore.StringStore";

    private static final String getMethodName = "get";
    private static final String setMethodName = "set";

    private static final Map<Key, String> keys = new HashMap<Key, String>() {
        {
            this.put(Key.ANALYTICS_ID, "AnalyticsID");
            this.put(Key.ANALYTICS_APP_NAME, "AnalyticsAppName");
            this.put(Key.ANALYTICS_ENV, "AnalyticsEnvironment");
            this.put(Key.REV_ID, "RevID");
            this.put(Key.SESSION_ID, "SessionID");
            this.put(Key.LOCATION_IP_ADDRESS, "LocationIPAddress");
            this.put(Key.LOCATION_ISO_CODE, "LocationISOCode");
        }
    };

    // All seven Key values are in the map, so this branch is reached only for a null key, which
    // logs "Invalid Key: null".
    public static String get(final Key key) {
        if (!keys.containsKey(key)) {
            log("Invalid Key: " + key);
            return null;
        }
        return get(keys.get(key));
    }

    public static void set(Key key, String value) {
        if (!keys.containsKey(key)) {
            log("Invalid Key: " + key);
            return;
        }
        set(keys.get(key), value);
    }

    private static String get(String key) {
        try {
            Class<?> aClass = Class.forName(gcsClassName);
            Method getMethod = aClass.getMethod(getMethodName, String.class);
            // Invoked with a null receiver, so the store's get method must be static; its result
            // is cast to String.
            return (String) getMethod.invoke(null, key);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            log("Can't find GCS");
        } catch (Exception e) {
            // Any other failure, such as an exception thrown inside the store, is printed, and the
            // read returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets the value of key from GCS's KVStore. If it's not found return the default value
     *
     * @param key          The key
     * @param defaultValue The default value to return if the key is not found
     * @return The value or the default value
     */
    public static String getOrDefault(Key key, String defaultValue) {
        final String result = get(key);
        // An empty stored string counts as missing: with defaultValue "x", both a null and a ""
        // result give "x".
        return (result == null || result.isEmpty()) ? defaultValue : result;
    }

    private static void set(String key, String value) {
        try {
            Class<?> aClass = Class.forName(gcsClassName);
            Method setMethod = aClass.getMethod(setMethodName, String.class, String.class);
            setMethod.invoke(null, key, value);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            log("Can't find GCS");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Writes the reserved "*init" key with this plugin's name through the same reflective set;
    // destroy does the same with "*destroy".
    public static void init() {
        set("*init", "gluanalytics");
    }

    public static void destroy() {
        set("*destroy", "gluanalytics");
    }

    private static void log(String message) {
        Log.d(StringStore.class.getSimpleName(), message);
    }
}
