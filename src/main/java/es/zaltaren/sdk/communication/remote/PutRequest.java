/*
 * Sends a string body as an HTTP PUT to a path built from ordered parameter values and reports a
 * typed, parsed result to a Handler. It reuses HttpClient.postJson with "PUT" as the method, so
 * the body goes out with the JSON media type just as a POST would. Unlike PostRequest, every field
 * is private, the class is package-private, and the parser may produce any subtype of T.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;
import es.zaltaren.sdk.communication.remote.http.ApiCallbacks;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.http.HttpClient;
import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import org.json.JSONException;

class PutRequest<T> {
    private static final String TAG = PutRequest.class.getSimpleName();

    private final HttpClient client;
    private Endpoint.PathBuilder pathBuilder;
    private JsonParser<? extends T> parser;

    PutRequest(HttpClient client, Endpoint.PathBuilder pathBuilder, JsonParser<? extends T> parser) {
        this.client = client;
        this.pathBuilder = pathBuilder;
        this.parser = parser;
    }

    /**
     * Puts a JSON to the given endpoint.
     * @param paramValues are in order of the arguments required by the endpoint.
     * @param body The payload as a String.
     * @param handler Handler notified with the parsed payload; may be null.
     */
    final void put(final String body,
                   final String[] paramValues, final Handler<? super T> handler) {
        String endpoint = pathBuilder.build(paramValues);
        // Missing credentials or an invalid URL reach this callback on the calling thread before
        // anything is sent; network outcomes arrive later.
        client.postJson("PUT", endpoint, body, new ApiCallbacks.ResultCallback() {
            @Override
            public void onFailure(Error error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }

            @Override
            public void onSuccess(Object result) {
                if (handler != null) {
                    try {
                        if (parser != null) {
                            // The cast requires the response to be a String; without a parser the
                            // handler receives null instead.
                            T value = parser.parse((String) result);
                            handler.onSuccess(value);
                        } else {
                            handler.onSuccess(null);
                        }
                    } catch (JSONException e) {
                        handler.onFailure(ErrorFactory.fromJsonException(e));
                    }
                }
            }
        });
    }
}
