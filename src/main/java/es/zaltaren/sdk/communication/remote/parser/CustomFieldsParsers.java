package es.zaltaren.sdk.communication.remote.parser;

import es.zaltaren.sdk.communication.remote.json.JsonParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomFieldsParsers {

    /**
     * Custom fields come as an object, or as the text of one. Values are kept as text (a nested
     * array stays its JSON text); no text is an empty map.
     */
    public static final class CustomFieldsParser implements JsonParser<Map<String, String>> {
        @Override
        public Map<String, String> parse(String data) throws JSONException {
            Map<String, String> fields = new HashMap<>();
            if (data == null || data.isEmpty()) {
                return fields;
            }
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fields.put(key, json.isNull(key) ? null : json.get(key).toString());
            }
            return fields;
        }
    }
}
