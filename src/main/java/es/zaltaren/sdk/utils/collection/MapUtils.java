package es.zaltaren.sdk.utils.collection;

import java.util.HashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /** The same entries with keys and values as strings; null values stay null. */
    public static Map<String, String> convert(Map<?, ?> map) {
        Map<String, String> result = new HashMap<>();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object value = entry.getValue();
                result.put(String.valueOf(entry.getKey()), value == null ? null : value.toString());
            }
        }
        return result;
    }
}
