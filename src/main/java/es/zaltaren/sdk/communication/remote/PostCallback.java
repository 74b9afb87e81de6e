/*
 * Turns a raw ResultCallback outcome into a Handler call. Failures pass straight through. A
 * success body is parsed with the request's parser, or reported as null when the request has none.
 * The parser is read from the request when the response arrives, not when this callback is built.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;
import es.zaltaren.sdk.communication.remote.http.ApiCallbacks;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import org.json.JSONException;

final class PostCallback implements ApiCallbacks.ResultCallback {
    final Handler handler;
    final PostRequest request;

    PostCallback(PostRequest request, Handler handler) {
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void onFailure(Error error) {
        if (handler != null) {
            handler.onFailure(error);
        }
    }

    @Override
    public void onSuccess(Object response) {
        // The response must be a String, or this cast fails before the handler is even checked.
        String result = (String) response;
        if (handler != null) {
            try {
                if (request.parser != null) {
                    Object value = request.parser.parse(result);
                    handler.onSuccess(value);
                } else {
                    handler.onSuccess(null);
                }
            } catch (JSONException e) {
                handler.onFailure(ErrorFactory.fromJsonException(e));
            }
        }
    }
}
