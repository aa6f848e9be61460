/*
 * Immutable value pairing a custom action name with optional extra data, delivered through
 * IAdvertisingListener and serialized to JSON by write, which emits both fields through
 * JsonUtil.optKeyValue.
 */
package csdk.gluads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.util.ISerializableJsonObject;
import csdk.gluads.util.JsonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Object defining received custom action.
 * @see IAdvertisingListener
 */
public class CustomAction implements ISerializableJsonObject {

    /**
     * Action to be triggered.
     */
    @NonNull
    public final String action;

    /**
     * Additional data for given action.
     */
    @Nullable
    public final Map<String, Object> extra;

    public CustomAction(String action, Map<String, Object> extra) {
        this.action = action;
        this.extra = extra;
    }

    /**
     * Writes only key/value pairs and never opens or closes an object, so the caller must already
     * have started a JSON object on the writer.
     */
    @Override
    public void write(JSONStringer writer) throws JSONException {
        JsonUtil.optKeyValue(writer, "action", action);
        JsonUtil.optKeyValue(writer, "extra", extra);
    }
}
