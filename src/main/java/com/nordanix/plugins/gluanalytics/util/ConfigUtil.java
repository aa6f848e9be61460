/*
 * Reads typed settings from a tree of nested maps using dot-separated key paths such as
 * "ads.banner.enabled". getObject walks the path. Each typed getter calls it with a null default,
 * applies its own default when the result is null, and converts strings or numbers to the
 * requested type, throwing IllegalArgumentException for any other type. The short overloads only
 * supply fixed defaults: false, 0.0, 0 or null.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

public class ConfigUtil {
  public static boolean getBoolean(@Nullable Object config, @NonNull String keyPath) {
    return getBoolean(config, keyPath, false);
  }

  public static double getDouble(@Nullable Object config, @NonNull String keyPath) {
    return getDouble(config, keyPath, 0.0D);
  }

  public static List<Object> getList(@Nullable Object config, @NonNull String keyPath) {
    return getList(config, keyPath, null);
  }

  public static long getLong(@Nullable Object config, @NonNull String keyPath) {
    return getLong(config, keyPath, 0L);
  }

  @Nullable
  public static Map<String, Object> getMap(@Nullable Object config, @NonNull String keyPath) {
    return getMap(config, keyPath, null);
  }

  public static Boolean getNullableBoolean(@Nullable Object config,
                                           @NonNull String keyPath,
                                           Boolean defaultValue) {
    // Same rules as getBoolean, but the default may be null, so a caller can tell a missing key
    // apart from an explicit false.
    Object v = getObject(config, keyPath, null);

    if (v == null) {
      return defaultValue;
    }

    if (v instanceof Boolean) {
      return (Boolean) v;
    }

    if (v instanceof String) {
      String sv = (String) v;

      // Only the exact lowercase strings match, so "True" or "1" reaches the throw below.
      if (TextUtils.equals(sv, "true")) {
        return true;
      }

      if (TextUtils.equals(sv, "false")) {
        return false;
      }

      throw new IllegalArgumentException("Can't convert string to boolean value: " + sv + ".");
    }

    throw new IllegalArgumentException("Unsupported type for boolean value: " + v.getClass());
  }

  public static Long getNullableLong(@Nullable Object config,
                                     @NonNull String keyPath,
                                     Long defaultValue) {
    Object v = getObject(config, keyPath, null);

    if (v == null) {
      return defaultValue;
    }

    if (v instanceof Number) {
      // longValue truncates numbers toward zero, so 3.9 becomes 3.
      return ((Number) v).longValue();
    }

    if (v instanceof String) {
      // Strings must be whole decimal numbers; "3.9" throws NumberFormatException.
      return Long.parseLong((String) v);
    }

    throw new IllegalArgumentException("Unsupported type for long value: " + v.getClass());
  }

  public static Object getObject(@Nullable Object config, @NonNull String keyPath) {
    return getObject(config, keyPath, null);
  }

  @Nullable
  public static String getString(@Nullable Object config, @NonNull String keyPath) {
    return getString(config, keyPath, null);
  }

  @NonNull
  private static String[] splitPath(@NonNull String keyPath) {
    // split takes a regex, so the dot is escaped; "a.b.c" gives [a, b, c]. A key that itself
    // contains a dot cannot be reached, and trailing empty segments are dropped, so "a." reads
    // just a.
    return keyPath.split("\\.");
  }

  public static boolean getBoolean(@Nullable Object config,
                                   @NonNull String keyPath,
                                   boolean defaultValue) {
    Object v = getObject(config, keyPath, null);

    if (v == null) {
      return defaultValue;
    }

    if (v instanceof Boolean) {
      return (Boolean) v;
    }

    if (v instanceof String) {
      String sv = (String) v;

      // As in getNullableBoolean, only "true" and "false" are accepted, and a missing key or null
      // config gives defaultValue.
      if (TextUtils.equals(sv, "true")) {
        return true;
      }

      if (TextUtils.equals(sv, "false")) {
        return false;
      }

      throw new IllegalArgumentException("Can't convert string to boolean value: " + sv + ".");
    }

    throw new IllegalArgumentException("Unsupported type for boolean value: " + v.getClass());
  }

  public static double getDouble(@Nullable Object config,
                                 @NonNull String keyPath,
                                 double defaultValue) {
    Object v = getObject(config, keyPath, null);

    if (v == null) {
      return defaultValue;
    }

    if (v instanceof Number) {
      return ((Number) v).doubleValue();
    }

    if (v instanceof String) {
      // Strings go through Double.parseDouble, so "1e3" gives 1000.0 and a non-numeric string
      // throws NumberFormatException.
      return Double.parseDouble((String) v);
    }

    throw new IllegalArgumentException("Unsupported type for double value: " + v.getClass());
  }

  @Nullable
  public static List<Object> getList(@Nullable Object config,
                                     @NonNull String keyPath,
                                     @Nullable List<Object> defaultValue) {
    Object v = getObject(config, keyPath, null);

    if (v == null) {
      return defaultValue;
    }

    if (v instanceof List) {
      // The cast is unchecked, and the stored list itself is returned rather than a copy.
      return (List<Object>) v;
    }

    throw new IllegalArgumentException("Unsupported type for list value: " + v.getClass());
  }

  public static long getLong(@Nullable Object config,
                             @NonNull String keyPath,
                             long defaultValue) {
    Object v = getObject(config, keyPath, null);

    if (v == null) {
      return defaultValue;
    }

    if (v instanceof Number) {
      // Same conversion as getNullableLong, so a double value such as 2.7 gives 2.
      return ((Number) v).longValue();
    }

    if (v instanceof String) {
      return Long.parseLong((String) v);
    }

    throw new IllegalArgumentException("Unsupported type for long value: " + v.getClass());
  }

  @Nullable
  public static Map<String, Object> getMap(@Nullable Object config,
                                           @NonNull String keyPath,
                                           @Nullable Map<String, Object> defaultValue) {
    Object v = getObject(config, keyPath, null);

    if (v == null) {
      return defaultValue;
    }

    if (v instanceof Map) {
      // The cast is unchecked, and the stored map itself is returned, so changes to it show in the
      // config.
      return (Map<String, Object>) v;
    }

    throw new IllegalArgumentException("Unsupported type for map value: " + v.getClass());
  }

  @Nullable
  public static Object getObject(@Nullable Object config,
                                 @NonNull String keyPath,
                                 @Nullable Object defaultValue) {
    Object o = config;

    if (o != null) {
      // Each segment must index into a Map, and an intermediate value of any other type fails the
      // cast with ClassCastException. With {a={b=5}}, "a.b" returns 5, while "x.y" finds no x,
      // meets null on the next segment and returns defaultValue.
      String[] keys = splitPath(keyPath);

      for (String key : keys) {
        if (o != null) {
          Map<String, Object> map = (Map<String, Object>) o;
          o = map.get(key);
        } else {
          return defaultValue;
        }
      }

      // When only the last segment is missing, o is null and null is returned rather than
      // defaultValue. The typed getters pass null as the default and check for null themselves, so
      // they behave the same either way.
      return o;
    }

    return defaultValue;
  }

  @Nullable
  public static String getString(@Nullable Object config,
                                 @NonNull String keyPath,
                                 @Nullable String defaultValue) {
    Object v = getObject(config, keyPath, null);

    if (v == null) {
      return defaultValue;
    }

    if (v instanceof String) {
      return (String) v;
    }

    // Numbers and Booleans become text through toString, e.g. 5L gives "5" and true gives "true",
    // while maps and lists are rejected.
    if (v instanceof Number || v instanceof Boolean) {
      return v.toString();
    }

    throw new IllegalArgumentException("Unsupported type for string value: " + v.getClass());
  }
}
