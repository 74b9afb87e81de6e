package es.zaltaren.sdk.communication.remote.http;

import es.zaltaren.sdk.error.Error;

/**
 * Outcomes of the HTTP layer: a text body or a binary one, or an error.
 */
public interface ApiCallbacks {
    void onFailure(Error error);

    interface ResultCallback extends ApiCallbacks {
        void onSuccess(Object result);
    }

    interface BytesCallback extends ApiCallbacks {
        void onSuccess(byte[] bytes);
    }
}
