/*
 * Bridges an OkHttp call to a BytesCallback. Every outcome is wrapped in a Runnable and posted to
 * the SDK callback handler, so the callback never runs on OkHttp's thread: a transport error, a
 * non-success status, a failed body read, or the body bytes. A success loads the whole body into
 * memory as one byte array.
 */
package es.zaltaren.sdk.communication.remote.http;

import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class BytesResponseHandler implements Callback {
    private final ApiCallbacks.BytesCallback callback;

    public BytesResponseHandler(ApiCallbacks.BytesCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(final Call call, final IOException exception) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onFailure(ErrorFactory.fromException(exception));
            }
        };

        ZaltarenSdkInternal.callbackHandler().post(runnable);
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        // isSuccessful covers status codes 200 to 299; anything else becomes an error built from
        // the code, request URL, method and status message.
        if (!response.isSuccessful()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ErrorFactory.fromHttpResponse(response.code(),
                            call.request().url().toString(),
                            call.request().method(),
                            response.message()));
                }
            };

            // Code and message stay readable once the unread body is closed.
            response.close();
            ZaltarenSdkInternal.callbackHandler().post(runnable);
            return;
        }

        byte[] bytes;
        try {
            // The body is read in full before the response is closed, since a closed body cannot
            // be read again.
            bytes = response.body().bytes();
            response.close();
        } catch (IOException e) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ErrorFactory.fromException(e));
                }
            };

            ZaltarenSdkInternal.callbackHandler().post(runnable);
            return;
        }

        // The bytes are captured for the runnable, which runs on the callback handler after this
        // method has returned.
        final byte[] finalBytes = bytes;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(finalBytes);
            }
        };

        ZaltarenSdkInternal.callbackHandler().post(runnable);
    }
}
