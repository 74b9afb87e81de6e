/*
 * Wraps an SDK ResultCallback so it can also serve as an OkHttp Callback, and moves every outcome
 * onto the SDK callback handler before the wrapped callback sees it. Direct SDK calls, onFailure
 * with an Error or onSuccess with a body, are simply reposted. OkHttp results are first turned
 * into an Error or the body string. HttpClient's request methods and refreshToken wrap their
 * callbacks in one of these, so caller callbacks never run on OkHttp's threads.
 */
package es.zaltaren.sdk.communication.remote.http;

import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class ResultCallbackAdapter implements ApiCallbacks.ResultCallback, Callback {
    final ApiCallbacks.ResultCallback callback;

    ResultCallbackAdapter(ApiCallbacks.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(final Error error) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        };
        ZaltarenSdkInternal.callbackHandler().post(runnable);
    }

    @Override
    public void onSuccess(Object response) {
        // The success value must be a String, such as the body from onResponse or the empty string
        // from a token fetch.
        String resultBody = (String) response;
        final Runnable runnable = new SuccessRunnable(resultBody);

        ZaltarenSdkInternal.callbackHandler().post(runnable);
    }

    @Override
    public void onFailure(final Call call, final IOException e) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onFailure(ErrorFactory.fromException(e));
            }
        };
        ZaltarenSdkInternal.callbackHandler().post(runnable);
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        // Status codes outside 200 to 299 become an error carrying the code, the request URL, its
        // method and the status message.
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

        String body;
        try {
            // string() reads the whole body into memory; the response is closed afterwards to
            // release the connection.
            body = response.body().string();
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

        final String bodyString = body;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(bodyString);
            }
        };
        ZaltarenSdkInternal.callbackHandler().post(runnable);
    }



    /**
     * Does the same job as the anonymous runnables in onResponse, holding the body until the
     * callback handler runs it.
     */
    private class SuccessRunnable implements Runnable {
        private final String resultBody;
        SuccessRunnable(String resultBody) {
            this.resultBody = resultBody;
        }

        public void run() {
            callback.onSuccess(resultBody);
        }
    }
}
