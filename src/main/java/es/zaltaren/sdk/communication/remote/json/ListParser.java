/*
 * Turns JSON array text into a list by giving each element to the element parser and skipping
 * elements that parse to null.
 */
package es.zaltaren.sdk.communication.remote.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses a JSON array with an element parser. No text (null or empty) is an empty list.
 */
public class ListParser<T> implements JsonParser<List<T>> {
    private final JsonParser<? extends T> elementParser;

    public ListParser(JsonParser<? extends T> elementParser) {
        this.elementParser = elementParser;
    }

    @Override
    public List<T> parse(String data) throws JSONException {
        List<T> result = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            return result;
        }
        JSONArray array = new JSONArray(data);
        for (int i = 0; i < array.length(); i++) {
            // Each element is passed back as text through toString: a string element arrives
            // without quotes, and a JSON null arrives as the text "null".
            T element = elementParser.parse(array.get(i).toString());
            if (element != null) {
                result.add(element);
            }
        }
        return result;
    }
}
