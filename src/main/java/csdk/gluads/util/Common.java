/*
 * Static helpers shared across the ad layer: map creation and lookup, base64-encoded JSON user
 * ids, device identifiers, argument checks, exception rethrowing, posting work to the main thread,
 * and storing maps as JSON in SharedPreferences. createMap backs the maps these helpers build with
 * a HashMap. One main-looper Handler, created at class load, serves both posting methods.
 */
package csdk.gluads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class Common {

    /**
     * Every value must be a String or null; any other type throws ClassCastException. A null
     * config gives an empty map.
     */
    @NonNull
    public static Map<String, String> mapSSFromConfig(@Nullable Map<String, Object> config) {
        Map<String, String> result = createMap();
        if (config != null) {
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                result.put(entry.getKey(), (String) entry.getValue());
            }
        }

        return result;
    }


    /**
     * Looper.getMainLooper works from any thread, so this handler always posts to the main thread,
     * whichever thread first loads the class.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Based on nanoTime, so it only measures elapsed time and is not a wall-clock value;
     * 2,500,000,000 ns gives 2500 ms.
     */
    public static long msTimestamp() {
        return System.nanoTime() / 1000000L;
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Round trip through getMapFromUserID and getUserIDFromMap; an undecodable id comes back as
     * the encoding of an empty map.
     */
    public static String removeRevIDAndSessionIDFromUserID(String userID) {
        Map<String, Object> user = getMapFromUserID(userID);
        user.remove("revId");
        user.remove("sessionId");

        return getUserIDFromMap(user);
    }

    /**
     * Expects base64 of a UTF-8 JSON object; any decoding or parsing error yields an empty map
     * rather than an exception.
     */
    public static Map<String, Object> getMapFromUserID(String userID) {
        Map<String, Object> result = Common.createMap();
        try {
            byte[] decoded = Base64.decode(userID, Base64.DEFAULT);
            String json = new String(decoded, "UTF-8");
            result = JsonUtil.parseJsonObject(json);
        } catch (Exception e) {
            // Undecodable user id: fall back to an empty map.
        }

        return result;
    }

    public static String getUserIDFromMap(Map<String, Object> user) {
        String json = JsonUtil.toJson(user);
        byte[] bytes = json.getBytes(Charset.forName("UTF-8"));
        // Standard alphabet, as getMapFromUserID decodes it, with no line breaks, so the result
        // fits in a single header field.
        return Base64.encodeToString(bytes, Base64.NO_WRAP).trim();
    }

    // Admob

    public static String getAdMobTestDeviceID(Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Uppercased with a fixed locale, so case mapping does not vary with the device language.
        return md5(androidId).toUpperCase(Locale.US);
    }

    private static String md5(String s) {
        String result = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());

            // Signum 1 keeps the digest positive, and %032X pads leading zeros, so a digest
            // starting with a zero byte still gives 32 hex characters.
            BigInteger bigInt = new BigInteger(1, digest.digest());

            result = String.format("%032X", bigInt);

        } catch (NoSuchAlgorithmException e) {
            result = "";
        }

        return result;
    }

    public static String getGAID(Context context) {
        try {
            // Any exception from the lookup returns an empty string instead of propagating.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return "";
        }
    }

    public static <T> T or(T self, T defaultValue) {
        return self != null ? self : defaultValue;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> shallowClone(final Map<K, V> self) {
        if (self == null) {
            return null;
        }

        Map<K, V> table = createMap();
        table.putAll(self);

        return table;
    }

    public static <K, V> V get(final Map<K, V> self, K key) {
        return get(self, key, null);
    }

    /**
     * A key present with a null value returns null, not the default; the default is used only for
     * a null map, a null key or an absent key. For {a=null}, get(m, "a", "x") is null and get(m,
     * "b", "x") is "x".
     */
    public static <K, V> V get(final Map<K, V> self, K key, V defaultValue) {
        if (self != null && key != null) {
            V value = self.get(key);
            if (value != null || self.containsKey(key)) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Only "" becomes null; null and non-empty strings pass through.
     */
    public static String emptyToNull(String self) {
        if (self == null || self.length() > 0) {
            return self;
        } else {
            return null;
        }
    }

    public static void require(boolean predicate) {
        if (!predicate) {
            throw new IllegalArgumentException();
        }
    }

    public static void require(boolean predicate, String reason) {
        if (!predicate) {
            throw reason != null ? new IllegalArgumentException(reason) : new IllegalArgumentException();
        }
    }

    /**
     * Never returns normally: errors and runtime exceptions are rethrown as they are, and checked
     * ones are wrapped. The return type lets callers write throw propagate(e).
     */
    public static RuntimeException propagate(final Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        } else if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        } else {
            throw new RuntimeException(throwable);
        }
    }

    public static <T> T call(Callable<T> provider) {
        try {
            return provider.call();
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    public static void runOnUIThread(Runnable runnable) {
        require(runnable != null, "runnable == null");
        // post returns false when the main looper is exiting; that case becomes an exception
        // instead of silently dropping the work.
        if (!mainHandler.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void runOnUIThreadDelayed(Runnable runnable, long delayMillis) {
        require(runnable != null, "runnable == null");
        if (!mainHandler.postDelayed(runnable, delayMillis)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static Map<String, Object> loadMap(final SharedPreferences self, String key) {
        // A missing key reads as "", and any parse exception leaves the empty HashMap in place.
        String jsonString = self.getString(key, "");
        Map<String, Object> data = new HashMap<>();
        try {
            data = JsonUtil.parseJsonObject(jsonString);
        } catch (Exception e) {
            // Missing or malformed JSON: fall back to an empty map.
        }
        return data;
    }

    static public void saveMap(final SharedPreferences self, String key, Map<String, Object> data) {
        SharedPreferences.Editor editor = self.edit();
        String jsonString = JsonUtil.toJson(data);
        editor.putString(key, jsonString);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }

}
