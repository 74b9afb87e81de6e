package es.zaltaren.sdk.communication.remote.json;

import org.json.JSONException;

/**
 * Turns a server's JSON text into a model. An implementation overrides one of the two methods;
 * each one answers through the other.
 */
public interface JsonParser<T> {

    @SuppressWarnings("unchecked")
    default T parse(String data) throws JSONException {
        return (T) parseJson(data);
    }

    default Object parseJson(String data) throws JSONException {
        return parse(data);
    }
}
