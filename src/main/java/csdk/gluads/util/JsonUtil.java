/*
 * Converts between JSON text and plain Java values: maps, lists, strings, numbers, booleans and
 * null. The public parse entry point streams through android.util.JsonReader in the Api11 helpers,
 * which recurse through objects and arrays, turn integral numbers into Long and other numbers into
 * Double, and build maps with Common.createMap. Api1 parses with org.json instead and normalizes
 * the result through toMap. The toMap overloads reshape Bundles and org.json trees into the same
 * map and list shapes. toJson writes any value through a JSONStringer via value(), which
 * dispatches on runtime type and recurses into maps, iterables, arrays and throwables.
 */
package csdk.gluads.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonUtil {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class Api11 {
        /**
         * Consumes the array's brackets as well as its elements; each element may itself be an
         * object or array, parsed recursively through parseJsonValue.
         */
        public static List<Object> parseJsonArray(JsonReader reader) throws JSONException, IOException {
            ArrayList<Object> list = new ArrayList<>();
            reader.beginArray();
            while (reader.peek() != JsonToken.END_ARRAY) {
                list.add(parseJsonValue(reader));
            }
            reader.endArray();
            return list;
        }

        public static Map<String, Object> parseJsonObject(JsonReader reader) throws JSONException, IOException {
            Map<String, Object> map = Common.createMap();
            JsonToken token;
            reader.beginObject();
            // Reads name and value pairs until the closing brace; a repeated name replaces the
            // earlier value through Map.put.
            while (true) {
                token = reader.peek();
                if (token == JsonToken.END_OBJECT) {
                    break;
                }
                if (token == JsonToken.NAME) {
                    map.put(reader.nextName(), parseJsonValue(reader));
                }
                else throw new JSONException("Expected } or name but found " + token);
            }
            reader.endObject();
            return map;
        }

        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            JsonReader reader = null;
            try {
                reader = new JsonReader(new StringReader(json));
                // Lenient mode accepts non-standard input such as unquoted names or single-quoted
                // strings.
                reader.setLenient(true);
                return parseJsonObject(reader);
            }
            catch (IOException ex) {
                // The IOException is handed to Common.propagate and whatever that returns is
                // thrown.
                throw Common.propagate(ex);
            }
            finally {
                // The reader is null only if its constructor threw, so there is nothing to close
                // then.
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException ex) {
                        throw Common.propagate(ex);
                    }
                }
            }
        }

        public static Object parseJsonValue(JsonReader reader) throws JSONException, IOException {
            // Peeking chooses the branch without consuming the token; each branch then consumes
            // exactly one complete value.
            JsonToken token = reader.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(reader);
            }
            else if (token == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(reader);
            }
            else if (token == JsonToken.BOOLEAN) {
                return reader.nextBoolean();
            }
            else if (token == JsonToken.NULL) {
                // The null token still has to be consumed so the reader moves past it.
                reader.nextNull();
                return null;
            }
            else if (token == JsonToken.NUMBER) {
                // Numbers are read as text so the Java type can be chosen: "42" gives Long 42,
                // while "4.2" and "1e3" give Double 4.2 and 1000.0. An integer too large for a
                // long makes Long.parseLong throw NumberFormatException.
                String number = reader.nextString();
                if (number.contains(".") || number.contains("e") || number.contains("E")) {
                    return Double.parseDouble(number);
                }
                else return Long.parseLong(number);
            }
            else if (token == JsonToken.STRING) {
                return reader.nextString();
            }
            else throw new JSONException("Unexpected token " + token);
        }
    }

    public static class Api1 {
        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            // Number types here are whatever org.json produces, which can differ from the Long or
            // Double chosen by the Api11 parser.
            return toMap(new JSONObject(json));
        }
    }

    public static void optKeyValue(JSONStringer stringer, String key, Object value) throws JSONException {
        // A null value omits the key entirely instead of writing a JSON null.
        if (value != null) {
            stringer.key(key);
            value(stringer, value);
        }
    }

    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        // Always uses the streaming parser; Api1 is not reached from this entry point.
        return Api11.parseJsonObject(json);
    }

    @SuppressWarnings("unchecked")
    private static void serializeArray(JSONStringer stringer, Object value) throws JSONException {
        // Reflection covers primitive arrays too: an int[] of {1, 2} is written as [1,2].
        int length = Array.getLength(value);
        stringer.array();
        for (int i = 0; i < length; i += 1) {
            value(stringer, Array.get(value, i));
        }
        stringer.endArray();
    }

    private static void serializeDefaultObject(JSONStringer stringer, Object value) throws JSONException {
        // Fallback shape for any other type: {"str": value.toString()}.
        stringer.object();
        optKeyValue(stringer, "str", value.toString());
        stringer.endObject();
    }

    @SuppressWarnings("unchecked")
    private static void serializeIterable(JSONStringer stringer, Iterable<?> value) throws JSONException {
        stringer.array();
        for (Object item : value) {
            value(stringer, item);
        }
        stringer.endArray();
    }

    @SuppressWarnings("unchecked")
    private static void serializeMap(JSONStringer stringer, Map<?, ?> value) throws JSONException {
        // A single key that is not a CharSequence switches the whole map to the flattened form.
        for (Object key : value.keySet()) {
            if (!(key instanceof CharSequence)) {
                serializeMapWithNonStringKeys(stringer, value);
                return;
            }
        }
        stringer.object();
        Iterator<? extends Map.Entry<?, ?>> iterator = value.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<?, ?> entry = iterator.next();
            // JSON object keys must be strings, so each CharSequence key is written through
            // toString.
            stringer.key(entry.getKey().toString());
            value(stringer, entry.getValue());
        }
        stringer.endObject();
    }

    @SuppressWarnings("unchecked")
    private static void serializeMapWithNonStringKeys(JSONStringer stringer, Map<?, ?> value) throws JSONException {
        stringer.object();
        // Output shape: {"cls":"flatmap","v":[[key,value],...]}; a map of 1 to "a" becomes
        // {"cls":"flatmap","v":[[1,"a"]]}.
        optKeyValue(stringer, "cls", "flatmap");
        stringer.key("v").array();
        Iterator<? extends Map.Entry<?, ?>> iterator = value.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<?, ?> entry = iterator.next();
            stringer.array();
            value(stringer, entry.getKey());
            value(stringer, entry.getValue());
            stringer.endArray();
        }
        stringer.endArray();
        stringer.endObject();
    }

    private static void serializeThrowable(JSONStringer stringer, Throwable value) throws JSONException {
        // Writes {"cls": simple class name, "m": message}; a null message drops "m". An
        // IOException("x") becomes {"cls":"IOException","m":"x"}.
        stringer.object();
        optKeyValue(stringer, "cls", value.getClass().getSimpleName());
        optKeyValue(stringer, "m", value.getMessage());
        stringer.endObject();
    }

    public static String toJson(Object object) {
        JSONStringer stringer = new JSONStringer();
        try {
            value(stringer, object);
        }
        catch (JSONException ex) {
            // A JSONException is handed to Common.propagate, and its result is thrown as an
            // unchecked failure.
            throw Common.propagate(ex);
        }
        return stringer.toString();
    }

    /**
     * equivalent to (Map<String, Object>) toSimpleJavaTypes(bundle);
     */
    public static Map<String, Object> toMap(Bundle bundle) {
        // A null bundle gives null.
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    /**
     * equivalent to (Map<String, Object>) toSimpleJavaTypes(jsonObject);
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) {
        return (Map<String, Object>) toSimpleJavaTypes(jsonObject);
    }

    @SuppressWarnings(value = { "unchecked", "null" })
    private static Object toSimpleJavaTypes(Object object) {
        // Check order matters: String, Number and Boolean pass through unchanged, while other
        // CharSequence types and Character are turned into String.
        if (object == null) {
            return object;
        }
        else if ((object instanceof String) || (object instanceof Number) || (object instanceof Boolean)) {
            return object;
        }
        else if ((object instanceof CharSequence) || (object instanceof Character)) {
            return object.toString();
        }
        else if (object instanceof Iterable<?>) {
            List<Object> list = new ArrayList<>();
            Iterable<Object> iterable = (Iterable<Object>) object;
            // Each element is converted recursively, so nested Bundles or JSON values inside a
            // collection are normalized too.
            for (Object objectInner : iterable) {
                list.add(toSimpleJavaTypes(objectInner));
            }
            return list;
        }
        else if (object.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            // Arrays, including primitive ones, become lists through reflection: a long[] of {1,
            // 2} becomes a list of Long 1 and 2.
            for (int i = 0, length = Array.getLength(object); i < length; i += 1) {
                list.add(toSimpleJavaTypes(Array.get(object, i)));
            }
            return list;
        }
        else if (object instanceof Bundle) {
            Bundle bundle = (Bundle) object;
            Map<String, Object> map = Common.createMap();
            for (String key : bundle.keySet()) {
                // Bundle values are converted recursively; values of other types hit the exception
                // at the end.
                map.put(key, toSimpleJavaTypes(bundle.get(key)));
            }
            return map;
        }
        else if (object instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) object;
            for (int i = 0, length = array.length(); i < length; i += 1) {
                // opt returns the raw element, so nested JSON values and JSONObject.NULL are
                // handled by the recursive call.
                list.add(toSimpleJavaTypes(array.opt(i)));
            }
            return list;
        }
        else if (object instanceof JSONObject) {
            Map<String, Object> map = Common.createMap();
            JSONObject jsonObject = (JSONObject) object;
            for (Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
                // keys() yields the object's names, which are strings.
                String key = (String) iterator.next();
                map.put(key, toSimpleJavaTypes(jsonObject.opt(key)));
            }
            return map;
        }
        else if (object == JSONObject.NULL) {
            // org.json stores an explicit JSON null as the JSONObject.NULL sentinel, which is
            // mapped back to Java null here.
            return null;
        }
        else {
            // Any other type, such as an arbitrary object, is rejected with
            // IllegalArgumentException.
            throw new IllegalArgumentException(String.format("Unsupported type %s", object.getClass()));
        }
    }

    @SuppressWarnings("unchecked")
    public static void value(JSONStringer stringer, Object value) throws JSONException {
        if (value == null) {
            stringer.value(value);
        }
        else if (value instanceof ISerializableJsonObject) {
            // The braces are written here, so write() only has to emit keys and values.
            stringer.object();
            ((ISerializableJsonObject) value).write(stringer);
            stringer.endObject();
        }
        else if ((value instanceof Number) || (value instanceof Boolean)) {
            stringer.value(value);
        }
        else if ((value instanceof CharSequence) || (value instanceof Character)) {
            stringer.value(value);
        }
        else if (value instanceof Map) {
            serializeMap(stringer, (Map<?, ?>) value);
        }
        else if (value instanceof Iterable) {
            serializeIterable(stringer, (Iterable<?>) value);
        }
        else if (value.getClass().isArray()) {
            serializeArray(stringer, value);
        }
        else if (value instanceof Throwable) {
            serializeThrowable(stringer, (Throwable) value);
        }
        else {
            serializeDefaultObject(stringer, value);
        }
    }

}
