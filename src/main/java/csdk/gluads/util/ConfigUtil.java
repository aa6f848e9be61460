/*
 * Reads typed values out of a configuration tree of nested maps, addressing entries by
 * dot-separated key paths. Every typed getter goes through getObject, which walks one map level
 * per path segment. The getter then returns its default when nothing is found, converts compatible
 * forms such as numbers or numeric and "true"/"false" strings, or throws IllegalArgumentException
 * for any other type. The config helpers first reach the SDK subtree of a root map and then a
 * section inside it. The variant helpers try a key suffixed with "Tablet" or "Phone" before the
 * plain key. The class keeps no state.
 */
package csdk.gluads.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

public class ConfigUtil {

    @Nullable public static Map<String, Object> configComponents(@NonNull Map<String, Object> rootConfig) {
        // If the SDK subtree is absent, configSdk returns null and getMap on a null object returns
        // null, so a missing level anywhere gives null rather than an exception.
        return getMap(configSdk(rootConfig), "components");
    }

    @Nullable public static Map<String, Object> configDisabled(@NonNull Map<String, Object> rootConfig) {
        return getMap(configSdk(rootConfig), "disabled");
    }

    @Nullable public static Map<String, Object> configSdk(@NonNull Map<String, Object> rootConfig) {
        // The key is split on its dot, so this reads rootConfig's "csdk" map and then its "gluAds"
        // entry, not a key literally named "csdk.gluAds".
        return getMap(rootConfig, "csdk.gluAds");
    }

    public static boolean getBoolean(@Nullable Object object, @NonNull String keyPath) {
        // A missing value reads as false.
        return getBoolean(object, keyPath, false);
    }

    public static boolean getBoolean(@Nullable Object object, @NonNull String keyPath, boolean defaultValue) {
        Object value = getObject(object, keyPath);
        if (value == null) {
            return defaultValue;
        }
        else if (value instanceof Boolean) {
            return (Boolean) value;
        }
        else if (value instanceof String) {
            String stringValue = (String) value;
            // Only the exact lowercase strings match: "TRUE", "1" or "yes" fall through to the
            // exception below.
            if (TextUtils.equals(stringValue, "true")) {
                return true;
            }
            else if (TextUtils.equals(stringValue, "false")) {
                return false;
            }
            else {
                throw new IllegalArgumentException("Can't convert string to boolean value: " + stringValue + ".");
            }
        }
        else throw new IllegalArgumentException("Unsupported type for boolean value: " + value.getClass());
    }

    public static Map<String, Object> getConfigMapVariant(Map<String, Object> config, String key, boolean isTablet, Map<String, Object> defaultValue) {
        // The suffix goes onto the last path segment: key "a.b" on a tablet looks up "a.bTablet".
        // A variant that exists but is not a map throws instead of falling back.
        Map<String, Object> value = getMap(config, key + (isTablet ? "Tablet" : "Phone"), null);
        if (value != null) {
            return value;
        }
        else {
            // Reached only when the variant is absent or null; the plain key is then used, and
            // defaultValue applies only if that is missing too.
            return getMap(config, key, defaultValue);
        }
    }

    @Nullable public static String getCustomCrossPromoQueries(@NonNull Object object) {
        // Because getString is used, a number or boolean stored under this key comes back as its
        // text form.
        return getString(object, "customDataCrossPromo", null);
    }

    public static double getDouble(@Nullable Object object, @NonNull String keyPath) {
        return getDouble(object, keyPath, 0);
    }

    public static double getDouble(@Nullable Object object, @NonNull String keyPath, double defaultValue) {
        Object value = getObject(object, keyPath);
        if (value == null) {
            return defaultValue;
        }
        else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        else if (value instanceof String) {
            // A string that is not a valid number throws NumberFormatException.
            return Double.parseDouble((String) value);
        }
        else throw new IllegalArgumentException("Unsupported type for double value: " + value.getClass());
    }

    public static int getInteger(@Nullable Object object, @NonNull String keyPath) {
        return getInteger(object, keyPath, 0);
    }

    public static int getInteger(@Nullable Object object, @NonNull String keyPath, int defaultValue) {
        Object value = getObject(object, keyPath);
        if (value == null) {
            return defaultValue;
        }
        else if (value instanceof Number) {
            // intValue truncates and narrows: 3.9 gives 3, and a long outside the int range wraps.
            // Integer.parseInt("3.9") below throws instead.
            return ((Number) value).intValue();
        }
        else if (value instanceof String) {
            return Integer.parseInt((String) value);
        }
        else throw new IllegalArgumentException("Unsupported type for int value: " + value.getClass());
    }

    /**
     * The boxed default lets a caller pass null to tell "absent" from any real number; a primitive
     * int argument resolves to the overload above instead.
     */
    public static Integer getInteger(@Nullable Object object, @NonNull String keyPath, Integer defaultValue) {
        Object value = getObject(object, keyPath);
        if (value == null) {
            return defaultValue;
        }
        else if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        else if (value instanceof String) {
            return Integer.parseInt((String) value);
        }
        else throw new IllegalArgumentException("Unsupported type for int value: " + value.getClass());
    }

    public static int getIntegerVariant(Map<String, Object> config, String key, boolean isTablet, int defaultValue) {
        // -1 marks "variant not set"; any result of 0 or less, including an explicit 0, is treated
        // the same way.
        int value = getInteger(config, key + (isTablet ? "Tablet" : "Phone"), -1);
        if (value > 0) {
            return value;
        }
        else {
            // Example: with "countTablet" = 0 and "count" = 3, a tablet call returns 3 because the
            // variant failed the value > 0 test.
            return getInteger(config, key, defaultValue);
        }
    }

    public static List<Object> getList(@Nullable Object object, @NonNull String keyPath) {
        return getList(object, keyPath, null);
    }

    @Nullable public static List<Object> getList(@Nullable Object object, @NonNull String keyPath, @Nullable List<Object> defaultValue) {
        Object value = getObject(object, keyPath);
        if (value == null) {
            return defaultValue;
        }
        else if (value instanceof List) {
            // The cast is unchecked: element types are not verified, so callers must handle
            // whatever the list holds.
            return (List) value;
        }
        else throw new IllegalArgumentException("Unsupported type for list value: " + value.getClass());
    }

    public static long getLong(@Nullable Object object, @NonNull String keyPath) {
        return getLong(object, keyPath, 0l);
    }

    public static long getLong(@Nullable Object object, @NonNull String keyPath, long defaultValue) {
        Object value = getObject(object, keyPath);
        if (value == null) {
            return defaultValue;
        }
        else if (value instanceof Number) {
            // Fractional numbers are truncated; a string goes through Long.parseLong and must be
            // an integer.
            return ((Number) value).longValue();
        }
        else if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        else throw new IllegalArgumentException("Unsupported type for long value: " + value.getClass());
    }

    @Nullable public static Map<String, Object> getMap(@Nullable Object object, @NonNull String keyPath) {
        return getMap(object, keyPath, null);
    }

    @Nullable public static Map<String, Object> getMap(@Nullable Object object, @NonNull String keyPath, @Nullable Map<String, Object> defaultValue) {
        Object value = getObject(object, keyPath);
        if (value == null) {
            return defaultValue;
        }
        else if (value instanceof Map) {
            // Unchecked cast: key and value types of the returned map are not verified.
            return (Map) value;
        }
        else throw new IllegalArgumentException("Unsupported type for map value: " + value.getClass());
    }

    /**
     * null when not found
     */
    public static Object getObject(@Nullable Object object, @NonNull String keyPath) {
        // Passing null as default makes every typed getter see null for a missing entry and apply
        // its own default.
        return getObject(object, keyPath, null);
    }

    /**
     * Walks the dot-separated key path through nested maps.
     */
    @Nullable public static Object getObject(@Nullable Object object, @NonNull String keyPath, @Nullable Object defaultValue) {
        // defaultValue is returned only when the start object or an intermediate level is null; a
        // missing final key yields null.
        if (object != null) {
            for (String key : splitPath(keyPath)) {
                // A null here means the previous segment was missing, so the rest of the path
                // cannot be walked.
                if (object == null) {
                    return defaultValue;
                }
                else object = ((Map) object).get(key);
            }
        }
        else return defaultValue;
        // Any intermediate value that is not a Map throws ClassCastException in the cast above
        // rather than returning a default.
        return object;
    }

    @Nullable public static String getString(@Nullable Object object, @NonNull String keyPath) {
        return getString(object, keyPath, null);
    }

    @Nullable public static String getString(@Nullable Object object, @NonNull String keyPath, @Nullable String defaultValue) {
        Object value = getObject(object, keyPath);
        if (value == null) {
            return defaultValue;
        }
        else if (value instanceof String) {
            return (String) value;
        }
        else if ((value instanceof Number) || (value instanceof Boolean)) {
            // Numbers and booleans use toString: Long 5 gives "5", Double 2.0 gives "2.0", true
            // gives "true".
            return value.toString();
        }
        else throw new IllegalArgumentException("Unsupported type for string value: " + value.getClass());
    }

    @NonNull public static Object setCustomCrossPromoQueries(@NonNull String customCrossPromoQueries, @NonNull Map gluAdsMap) {
        // Mutates the caller's map in place and returns that same map, not a copy.
        gluAdsMap.put("customDataCrossPromo", customCrossPromoQueries);
        return gluAdsMap;
    }

    public static boolean shouldSendImpressionData(Map<String, Object> config) {
        // The result is inverted: an absent or false "impressionData" gives true, and true gives
        // false.
        return !getBoolean(config, "impressionData", false);
    }

    @NonNull private static String[] splitPath(@NonNull String keyPath) {
        // split takes a regex, so the dot is escaped; an unescaped "." would match every
        // character. String.split drops trailing empty segments, so "a.b." walks only "a" and "b".
        return keyPath.split("\\.");
    }
}
