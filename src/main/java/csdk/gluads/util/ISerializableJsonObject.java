/*
 * The caller opens and closes the object, so an implementation emits only keys and their values; a
 * failed write surfaces as JSONException.
 */
package csdk.gluads.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Writes its own key/value pairs into a JSON object the caller has opened.
 */
public interface ISerializableJsonObject {
    void write(JSONStringer writer) throws JSONException;
}
