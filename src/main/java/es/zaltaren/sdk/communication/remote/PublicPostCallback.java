/*
 * Does the same work as PostCallback, but the class and its constructor are public, so code
 * outside this package can wrap a PostRequest and a Handler into a ResultCallback. Failures pass
 * through unchanged. A success body is parsed with the request's current parser, or reported as
 * null when there is none, and a parse error becomes a failure.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;
import es.zaltaren.sdk.communication.remote.http.ApiCallbacks;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import org.json.JSONException;

// Almost the same as PostCallback
public final class PublicPostCallback implements ApiCallbacks.ResultCallback {
    final Handler handler;
    final PostRequest request;

    public PublicPostCallback(PostRequest request, Handler handler) {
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
        // The response must be a String for this cast to succeed.
        String result = (String) response;
        if (handler != null) {
            try {
                if(request.parser != null) {
                    Object value = request.parser.parse(result);
                    handler.onSuccess(value);
                }else{
                    handler.onSuccess(null);
                }
            } catch (JSONException e) {
                handler.onFailure(ErrorFactory.fromJsonException(e));
            }
        }
    }
}
