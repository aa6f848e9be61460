/*
 * Converts between JSON text, JSONStringer output, Android Bundles, org.json objects and plain
 * Java maps and lists. Reading goes through the nested Api11 parser, which walks a lenient
 * JsonReader recursively and builds HashMaps, ArrayLists, Strings, Booleans, Longs and Doubles.
 * toSimpleJavaTypes does the same kind of tree walk for Bundles, org.json values, iterables and
 * arrays. Writing has two paths: addValue and putAll copy a tree into a JSONStringer as it is,
 * while the writeSanitized methods drop null, empty-string and empty-container entries from maps
 * and write booleans as 1 or 0. Every method is static and no state is shared between calls.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CollectionUtil {

  // ------------------------------------------------------------
  // Public Static Methods
  // ------------------------------------------------------------
  public static void addAll(final JSONStringer writer, final Collection<?> value) throws JSONException {
    // Writes each element as a bare value, so the caller must already have opened an array on the
    // writer; addValue does that itself for List values.
    for (final Object element : value) {
      addValue(writer, element);
    }
  }

  public static void addValue(final JSONStringer writer, final Object value) throws JSONException {
    // Maps become objects and Lists become arrays, recursing through putAll and addAll. Any other
    // type, including a Set or a Java array, goes straight to writer.value. The unchecked cast
    // assumes the map keys are strings.
    if (value instanceof Map) {
      writer.object();
      putAll(writer, (Map<String, ?>) value);
      writer.endObject();
    } else if (value instanceof List) {
      writer.array();
      addAll(writer, (List) value);
      writer.endArray();
    } else {
      writer.value(value);
    }
  }

  public static <T, V> Map<T, V> createMap() {
    // Every map this class creates comes from here, so parsed and converted maps are HashMaps with
    // no key order.
    return new HashMap<T, V>();
  }

  public static boolean isEmpty(final List<?> value) {
    // Only the size counts here, so a list holding only nulls or empty strings is not empty; the
    // map overload, by contrast, looks inside the values.
    return value.isEmpty();
  }

  public static Map<String, Object> parseJsonObject(final String value) throws JSONException {
    // Parsing goes through the JsonReader path in Api11 rather than through Api1, so numbers come
    // back as Long or Double and the input is read leniently.
    return Api11.parseJsonObject(value);
  }

  public static void putAll(final Map<String, Object> map, final Map<String, ?> value) {
    // A null source is ignored, and keys already in map are overwritten by the source's entries.
    if (value != null) {
      map.putAll(value);
    }
  }

  public static void putIf(final Map<String, Object> map,
                           final boolean condition,
                           final String key,
                           final Object value) {
    if (condition) {
      map.put(key, value);
    }
  }

  public static void putIfNotEmpty(final JSONStringer writer, final String key, final String value) throws JSONException {
    // Skips both null and empty values, so no key is written for them.
    if (!TextUtils.isEmpty(value)) {
      writer.key(key).value(value);
    }
  }

  public static void putIfNotEmpty(final Map<String, ? super String> map,
                                   final String key,
                                   final String value) {
    if (!TextUtils.isEmpty(value)) {
      map.put(key, value);
    }
  }

  public static void putIfNotNull(final JSONStringer writer, final String key, final Object value) throws JSONException {
    // The key is written only together with its value, so a null value leaves the writer unchanged
    // instead of leaving a key without a value.
    if (value != null) {
      writer.key(key);
      CollectionUtil.addValue(writer, value);
    }
  }

  public static void putIfNotNull(final Map<String, Object> map,
                                  final String key,
                                  final Object value) {
    if (value != null) {
      map.put(key, value);
    }
  }

  public static <T, V> Map<T, V> shallowClone(final Map<T, V> value) {
    // Copies the entries into a new HashMap while the value objects stay shared with the source. A
    // null source yields an empty map rather than null.
    final Map<T, V> result = CollectionUtil.createMap();
    if (value != null) {
      result.putAll(value);
    }
    return result;
  }

  /**
   * The cast holds because a Bundle converts to a Map, and a null bundle returns null. Nested
   * Bundles, arrays and iterables inside it become maps and lists.
   */
  public static Map<String, Object> toMap(final Bundle bundle) {
    // bundle could contain more than one level
    return (Map<String, Object>) CollectionUtil.toSimpleJavaTypes(bundle);
  }

  /**
   * A JSONObject converts to a Map, and nested JSONObject.NULL values become null entries.
   */
  public static Map<String, Object> toMap(final JSONObject value) {
    // json object could contain more than one level
    return (Map<String, Object>) CollectionUtil.toSimpleJavaTypes(value);
  }

  public static void writeSanitizedList(final JSONStringer writer, final List<?> value) throws JSONException {
    // Unlike writeSanitizedMap, this never drops list elements: null, empty strings and empty
    // nested maps or lists are all written, though a nested map still has its own entries
    // filtered.
    writer.array();
    for (final Object element : value) {
      if (element instanceof Map<?, ?>) {
        CollectionUtil.writeSanitizedMap(writer, (Map<String, ?>) element);
      } else if (element instanceof List<?>) {
        CollectionUtil.writeSanitizedList(writer, (List<?>) element);
      } else {
        CollectionUtil.writeSanitizedValue(writer, element);
      }
    }
    writer.endArray();
  }

  public static void writeSanitizedMap(final JSONStringer writer, final Map<String, ?> value) throws JSONException {
    writer.object();
    // Each entry is checked before its key is written, because a JSONStringer cannot take a key
    // back. For example, {"a":"","b":{"c":null},"d":true} writes {"d":1}.
    for (final Map.Entry<String, ?> entry : value.entrySet()) {
      final Object entryValue = entry.getValue();
      if (entryValue == null) {
        // Do nothing!
      } else if (entryValue instanceof String) {
        final String stringValue = (String) entryValue;
        if (stringValue.length() > 0) {
          writer.key(entry.getKey()).value(stringValue);
        }
      } else if (entryValue instanceof Map<?, ?>) {
        final Map<String, ?> mapValue = (Map<String, ?>) entryValue;
        // Uses the deep isEmpty, so a nested map whose values are all null, empty strings or empty
        // containers is dropped together with its key.
        if (!CollectionUtil.isEmpty(mapValue)) {
          writer.key(entry.getKey());
          CollectionUtil.writeSanitizedMap(writer, mapValue);
        }
      } else if (entryValue instanceof List<?>) {
        final List<?> listValue = (List<?>) entryValue;
        // Lists use the shallow size check, so a list holding only nulls is kept.
        if (!CollectionUtil.isEmpty(listValue)) {
          writer.key(entry.getKey());
          CollectionUtil.writeSanitizedList(writer, listValue);
        }
      } else {
        writer.key(entry.getKey());
        CollectionUtil.writeSanitizedValue(writer, entryValue);
      }

    }
    writer.endObject();
  }

  // ------------------------------------------------------------
  // Static Methods
  // ------------------------------------------------------------
  private static void writeSanitizedValue(final JSONStringer writer, final Object value) throws JSONException {
    // Booleans are written as 1 or 0.
    if (value instanceof Boolean) {
      // The ternary yields a long, so the numeric overload of value is chosen rather than the
      // boolean one, and every other value, numbers included, is written unchanged.
      writer.value((Boolean) value ? 1L : 0L);
    } else {
      writer.value(value);
    }
  }

  public static <T, V> Map<T, V> createMap(final Object... args) {
    final Map<T, V> map = CollectionUtil.createMap();

    final int length = args.length;
    // Arguments are read as key, value pairs: createMap("a", 1, "b", 2) gives {a=1, b=2}. An odd
    // count makes args[i + 1] run past the end and throw ArrayIndexOutOfBoundsException, and a
    // repeated key keeps its last value.
    for (int i = 0; i < length; i += 2) {
      final Object key = args[i];
      final Object value = args[i + 1];
      map.put((T) key, (V) value);
    }

    return map;
  }

  public static boolean isEmpty(final Map<?, ?> value) {
    // A map counts as empty when it has no entries, or when every value is null, an empty string,
    // or a map or list that is itself empty by these rules. For example, {a=null, b={c=""}} is
    // empty, while {a=0} or {a=false} is not.
    if (value.isEmpty()) {
      return true;
    }

    for (final Object element : value.values()) {
      if (element == null) {
        continue;
      }

      if (element instanceof Map) {
        if (!CollectionUtil.isEmpty((Map<?, ?>) element)) {
          return false;
        }
      } else if (element instanceof List) {
        if (!CollectionUtil.isEmpty((List<?>) element)) {
          return false;
        }
      } else if ((element instanceof String) && (((String) element).length() <= 0)) {
        continue;
      } else {
        return false;
      }
    }

    return true;
  }

  public static void putAll(final JSONStringer writer, final Map<String, ?> value) throws JSONException {
    // Writes key, value pairs without surrounding braces, so the caller must already have called
    // writer.object().
    for (final Map.Entry<String, ?> entry : value.entrySet()) {
      writer.key(entry.getKey());
      CollectionUtil.addValue(writer, entry.getValue());
    }
  }

  /**
   * Recurses through containers, keeping String, Number, Boolean and null as they are and turning
   * other CharSequences and Characters into Strings. Any Iterable or Java array, primitive arrays
   * included through reflection, becomes an ArrayList; Bundles and JSONObjects become HashMaps;
   * JSONArrays become lists. The Iterable test comes before the Bundle and org.json tests, so the
   * order of branches matters for a type that matches more than one.
   */
  private static Object toSimpleJavaTypes(final Object value) {
    if ((value == null)
        || (value instanceof String)
        || (value instanceof Number)
        || (value instanceof Boolean)) {
      return value;
    } else if ((value instanceof CharSequence)
        || (value instanceof Character)) {
      return value.toString();
    } else if (value instanceof Iterable) {
      final List<Object> result = new ArrayList<Object>();

      for (final Object element : (Iterable<?>) value) {
        result.add(CollectionUtil.toSimpleJavaTypes(element));
      }

      return result;
    } else if (value.getClass().isArray()) {
      final List<Object> result = new ArrayList<Object>();

      for (int i = 0, count = Array.getLength(value); i < count; i++) {
        result.add(CollectionUtil.toSimpleJavaTypes(Array.get(value, i)));
      }

      return result;
    } else if (value instanceof Bundle) {
      final Bundle bundle = (Bundle) value;
      final Map<String, Object> result = CollectionUtil.createMap();

      for (final String key : bundle.keySet()) {
        result.put(key, CollectionUtil.toSimpleJavaTypes(bundle.get(key)));
      }

      return result;
    } else if (value instanceof JSONArray) {
      final JSONArray array = (JSONArray) value;
      final List<Object> result = new ArrayList<Object>();

      for (int i = 0, count = array.length(); i < count; i++) {
        result.add(CollectionUtil.toSimpleJavaTypes(array.opt(i)));
      }

      return result;
    } else if (value instanceof JSONObject) {
      final JSONObject object = (JSONObject) value;
      final Map<String, Object> result = CollectionUtil.createMap();

      for (final Iterator<String> i = object.keys(); i.hasNext(); ) {
        final String key = i.next();
        result.put(key, CollectionUtil.toSimpleJavaTypes(object.opt(key)));
      }

      return result;
    } else if (value == JSONObject.NULL) {
      return null;
    } else {
      // Any other type, such as an arbitrary object stored in a Bundle, fails the whole
      // conversion.
      throw new IllegalArgumentException(String.format("Unsupported type %s", value.getClass()));
    }
  }

  // ------------------------------------------------------------
  // Nested Classes
  // ------------------------------------------------------------
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class Api11 {
    /**
     * Expects the reader to be positioned at '['. Each element is parsed recursively until the
     * matching ']' is peeked.
     */
    public static List<Object> parseJsonArray(final JsonReader reader) throws JSONException, IOException {
      final List<Object> list = new ArrayList<Object>();

      reader.beginArray();
      while (reader.peek() != JsonToken.END_ARRAY) {
        list.add(CollectionUtil.Api11.parseJsonValue(reader));
      }
      reader.endArray();

      return list;
    }

    public static Map<String, Object> parseJsonObject(final String value) throws JSONException {
      try {
        final JsonReader reader = new JsonReader(new StringReader(value));
        // Lenient mode makes the reader accept input that strict JSON rejects, such as unquoted
        // names or single-quoted strings. Only the first top-level object is read, and nothing
        // checks for text after its closing brace.
        reader.setLenient(true);
        return CollectionUtil.Api11.parseJsonObject(reader);
      } catch (final IOException e) {
        // Syntax errors from JsonReader arrive as IOException and are rethrown unchecked through
        // propagate.
        throw Common.propagate(e);
      }
    }

    public static Object parseJsonValue(final JsonReader reader) throws JSONException, IOException {
      final JsonToken token = reader.peek();

      if (token == JsonToken.BEGIN_OBJECT) {
        return CollectionUtil.Api11.parseJsonObject(reader);
      } else if (token == JsonToken.BEGIN_ARRAY) {
        return CollectionUtil.Api11.parseJsonArray(reader);
      } else if (token == JsonToken.BOOLEAN) {
        return reader.nextBoolean();
      } else if (token == JsonToken.NULL) {
        reader.nextNull();
        return null;
      } else if (token == JsonToken.NUMBER) {
        // Numbers are read as text so that the type can be chosen from the characters: "42"
        // becomes 42L, while "4.2" and "1e3" become 4.2 and 1000.0. A whole number outside the
        // long range, such as 9223372036854775808, throws NumberFormatException.
        final String value = reader.nextString();
        if (value.contains(".") || value.contains("e") || value.contains("E")) {
          return Double.parseDouble(value);
        } else {
          return Long.parseLong(value);
        }
      } else if (token == JsonToken.STRING) {
        return reader.nextString();
      } else {
        // Only tokens that start a value are handled here; a NAME, END_OBJECT, END_ARRAY or
        // END_DOCUMENT token at this point is a structural error.
        throw new JSONException("Unexpected token " + token);
      }
    }

    public static Map<String, Object> parseJsonObject(final JsonReader reader) throws JSONException, IOException {
      final Map<String, Object> result = CollectionUtil.createMap();

      reader.beginObject();
      // The loop stops at '}' and otherwise reads a name followed by its value. A repeated name
      // keeps its last value because put overwrites.
      while (true) {
        final JsonToken token = reader.peek();
        if (token == JsonToken.END_OBJECT) {
          break;
        } else if (token == JsonToken.NAME) {
          final String key = reader.nextName();
          final Object value = CollectionUtil.Api11.parseJsonValue(reader);
          result.put(key, value);
        } else {
          throw new JSONException("Expected } or name but found " + token);
        }
      }
      reader.endObject();

      return result;
    }
  }

  public static class Api1 {
    public static Map<String, Object> parseJsonObject(final String value) throws JSONException {
      // Builds an org.json tree first and then converts it through toMap, so nested arrays become
      // lists, JSONObject.NULL becomes null, and number types are whatever JSONObject produced.
      final JSONObject json = new JSONObject(value);
      return CollectionUtil.toMap(json);
    }
  }
}
