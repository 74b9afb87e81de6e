/*
 * Sends a string body as an HTTP POST to an endpoint path built from ordered parameter values,
 * then turns the response into a typed value for a Handler. The method, path and body go to
 * HttpClient.postJson, which checks credentials, builds the request and enqueues it. The anonymous
 * callback here receives the response text and applies the optional parser. With the public
 * two-argument constructor no parser is set, so a successful post always reports null to the
 * handler.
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

public class PostRequest<T> {
    static final String TAG = PostRequest.class.getSimpleName();

    public final HttpClient client;
    public Endpoint.PathBuilder pathBuilder;
    JsonParser<? extends T> parser;

    public PostRequest(HttpClient client, Endpoint.PathBuilder pathBuilder) {
        this(client, pathBuilder, null);
    }

    PostRequest(HttpClient client, Endpoint.PathBuilder pathBuilder, JsonParser<T> parser) {
        this.client = client;
        this.pathBuilder = pathBuilder;
        this.parser = parser;
    }

    /**
     * Posts a JSON to the given endpoint.
     * @param body body payload to send as the request.
     * @param paramValues are in order of the arguments required by the endpoint.
     * @param handler Handler notified with the parsed response; may be null.
     */
    public final void post(final String body,
                           final String[] paramValues, final Handler<? super T> handler) {
        // Values are positional, so paramValues must follow the order the path builder expects.
        final String endpoint = pathBuilder.build(paramValues);
        client.postJson("POST", endpoint, body, new ApiCallbacks.ResultCallback() {
            @Override
            public void onFailure(Error error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }

            @Override
            public void onSuccess(Object response) {
                String result = (String) response;
                if (handler != null) {
                    try {
                        if (parser != null) {
                            T value = parser.parse(result);
                            handler.onSuccess(value);
                        } else {
                            handler.onSuccess(null);
                        }
                    } catch (JSONException e) {
                        // A body the parser rejects is reported to the handler as a failure rather
                        // than thrown back into the HTTP layer.
                        handler.onFailure(ErrorFactory.fromJsonException(e));
                    }
                }
            }
        });
    }
}
