/*
 * Reads typed values from the application's manifest meta-data. Each two-argument getter fetches
 * ApplicationInfo with GET_META_DATA and returns the bundle value for the key or the given
 * default. When neither the info nor the bundle is available, it logs an error and returns the
 * default. The one-argument overloads use false, 0.0, 0 and "" as defaults. configValueExists only
 * reports whether the key is present and logs nothing.
 */
package com.ea.nimble;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class NimbleApplicationConfiguration {
    // -------------------------
    // Constants
    // -------------------------
    private static final String LOG_TITLE = "AppConfig";

    // -------------------------
    // Public methods
    // -------------------------
    public static boolean getConfigValueAsBoolean(String key) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);
        return getConfigValueAsBoolean(key, false);
    }

    public static boolean getConfigValueAsBoolean(String key, boolean defaultValue) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);
        ApplicationInfo applicationInfo = Utility.getApplicationInfo(PackageManager.GET_META_DATA);
        if (applicationInfo != null){
            Bundle metadata = applicationInfo.metaData;
            if (metadata != null) {
                // Bundle.getBoolean returns defaultValue when the key is absent or holds another
                // type; neither case is logged.
                return metadata.getBoolean(key, defaultValue);
            }
        }
        // This error is logged only when the meta-data bundle itself is unavailable, not when a
        // key is merely missing.
        Log.Helper.LOGES(LOG_TITLE, "Config value of key '%s' cannot be retrieved.", key);
        return defaultValue;
    }

    public static double getConfigValueAsDouble(String key) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);
        return getConfigValueAsDouble(key, 0.0);
    }

    public static double getConfigValueAsDouble(String key, double defaultValue) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);
        ApplicationInfo applicationInfo = Utility.getApplicationInfo(PackageManager.GET_META_DATA);
        if (applicationInfo != null){
            Bundle metadata = applicationInfo.metaData;
            if (metadata != null) {
                // A decimal manifest value is kept as a Float.
                Object value = metadata.get(key);
                // The manifest value 1.5 comes back as a Float and is widened; 0.1 widens to about
                // 0.10000000149. A whole number such as 3 is stored as an Integer, so getDouble
                // returns defaultValue.
                return value instanceof Float ? (Float) value : metadata.getDouble(key, defaultValue);
            }
        }
        Log.Helper.LOGES(LOG_TITLE, "Config value of key '%s' cannot be retrieved.", key);
        return defaultValue;
    }
    
    public static int getConfigValueAsInt(String key) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);
        return getConfigValueAsInt(key, 0);
    }
    
    public static int getConfigValueAsInt(String key, int defaultValue) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);
    	ApplicationInfo applicationInfo = Utility.getApplicationInfo(PackageManager.GET_META_DATA);
    	if (applicationInfo != null){
	    	Bundle metadata = applicationInfo.metaData;
	        if (metadata != null) {
	        	// Bundle.getInt returns defaultValue when the key is absent or holds a non-integer
	        	// value.
	        	return metadata.getInt(key, defaultValue);
	        }
    	}
        Log.Helper.LOGES(LOG_TITLE, "Config value of key '%s' cannot be retrieved.", key);
        return defaultValue;
    }

    public static String getConfigValueAsString(String key) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);
    	return getConfigValueAsString(key, "");
    }
    
    public static String getConfigValueAsString(String key, String defaultValue) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);
        ApplicationInfo applicationInfo = Utility.getApplicationInfo(PackageManager.GET_META_DATA);
        if (applicationInfo != null){
        	Bundle metadata = applicationInfo.metaData;
            if (metadata != null) {
            	// The default is returned when the key is absent or its value is null or not a
            	// String.
            	return metadata.getString(key, defaultValue);
            }
        }
        Log.Helper.LOGES(LOG_TITLE, "Config value of key '%s' cannot be retrieved.", key);
        return defaultValue;
    }
    
    public static boolean configValueExists(String key) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);
        ApplicationInfo applicationInfo = Utility.getApplicationInfo(PackageManager.GET_META_DATA);
        if (applicationInfo != null){
        	Bundle metadata = applicationInfo.metaData;
            if (metadata != null) {
            	// containsKey is true even when the key maps to null, so an existing key does not
            	// guarantee that a getter returns a non-default value.
            	return metadata.containsKey(key);
            }
        }
        return false;
    }
    
}
