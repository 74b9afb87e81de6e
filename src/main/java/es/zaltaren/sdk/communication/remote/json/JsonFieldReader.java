package es.zaltaren.sdk.communication.remote.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a field as text; a nested array or object comes back as its JSON text, to be parsed
 * again.
 */
public final class JsonFieldReader {
    private JsonFieldReader() {
    }

    /** The field as text; throws when the field is missing. */
    public static String getString(JSONObject json, String key) throws JSONException {
        return json.get(key).toString();
    }

    /** The field as text, or the default when it is missing or null. */
    public static String getString(JSONObject json, String key, String defaultValue) {
        if (json.isNull(key)) {
            return defaultValue;
        }
        return json.opt(key).toString();
    }

    public static String readString(JSONObject json, String key) throws JSONException {
        return getString(json, key);
    }

    public static String readString(JSONObject json, String key, String defaultValue) {
        return getString(json, key, defaultValue);
    }
}
