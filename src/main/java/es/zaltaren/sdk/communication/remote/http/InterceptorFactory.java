/*
 * Builds an OkHttp interceptor that times each call, from just before proceeding until the
 * response arrives. It logs the method, URL, status and milliseconds at debug level under one tag.
 */
package es.zaltaren.sdk.communication.remote.http;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes the interceptor that logs each request with its answer's status and duration.
 */
final class InterceptorFactory {
    private static final String TAG = "ZaltarenHttp";

    private InterceptorFactory() {
    }

    static Interceptor create() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                long start = System.nanoTime();
                Response response = chain.proceed(request);
                Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " in "
                        + (System.nanoTime() - start) / 1000000 + " ms");
                return response;
            }
        };
    }
}
