/*
 * Front end for the SDK's authenticated HTTP calls. request, get, postJson and uploadFiles check
 * that the AuthSession has credentials, build an OkHttp request and hand it to enqueue, which
 * first refreshes the token when it is missing or close to expiry. The OkHttp client shares the
 * session's authenticator and header interceptor, so 401 responses are retried through the session
 * and the bearer header is attached on the way out. Results reach callers through
 * ResultCallbackAdapter on the SDK callback handler; validation failures instead call the callback
 * directly on the calling thread.
 */
package es.zaltaren.sdk.communication.remote.http;

import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.auth.token.AuthToken;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@SuppressWarnings("SynchronizeOnNonFinalField")
public class HttpClient {

    @SuppressWarnings("unused") private static final String TAG = HttpClient.class.getSimpleName();
	private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    public final AuthSession authSession;
    private OkHttpClient okHttp;

    public boolean loggingEnabled;

    // ***** CONSTRUCTOR & FACTORY METHODS *********

    public HttpClient() {
        authSession = new AuthSession();
        okHttp = createClient();
    }

    // ********** HTTP REQUESTS **************

    public final void refreshToken(final ApiCallbacks.ResultCallback callback) {
        // fetchToken reports through the adapter, so the callback runs on the callback handler,
        // not the network thread.
        authSession.fetchToken(new ResultCallbackAdapter(callback));
    }

    /**
     * Send a JSON body (may be null) to the given path. A simple helper method for {@link #request}.
     * @param rawBody String to send; may be null.
     */
    public final void postJson(String method, String path, String rawBody, ApiCallbacks.ResultCallback callback) {
        // Send empty headers and params.
        request(method, path, rawBody, jsonMediaType.toString(),
                Collections.emptyMap(), Collections.emptyMap(), callback);
    }

    /**
     * A general API request method.
     */
    public final void request(String method, String path, String rawBody, String mimeType,
                        Map<String, String> headers, Map<String, String> query, final ApiCallbacks.ResultCallback callback) {
        // Checked before anything is built, so no request is enqueued without credentials; the
        // same guard opens get and uploadFiles.
        if (!authSession.hasCredentials()) {
            callback.onFailure(ErrorFactory.fromMessage("No credentials set"));
            return;
        }

        // Without a raw body, an empty one is sent.
        final RequestBody body;
        // A null body becomes an empty byte array with no content type, so methods such as POST
        // that require a body still get one.
        if (rawBody == null) {
            body = RequestBody.create(null, new byte[0]);
        } else {
            final MediaType mediaType = MediaType.parse(mimeType);
            if (mediaType == null) {
                // An unparsable mimeType is thrown to the caller instead of passing through the
                // callback.
                throw new IllegalArgumentException("contentType is invalid");
            }
            body = RequestBody.create(mediaType, rawBody);
        }
        final HttpUrl httpUrl = buildUrl(path, query);
        if (httpUrl == null) {
            reportInvalidUrl(path, callback);
            return;
        }
        final Request.Builder request = new Request.Builder();
        request.url(httpUrl);

        final Headers headerList = buildHeaders(headers);
        // headers() replaces the builder's header set; the default and Authorization headers are
        // added later by the client's interceptors.
        request.headers(headerList);
        request.method(method, body);

        enqueue(request.build(), new ResultCallbackAdapter(callback));
    }

    /**
     * Upload files to the given url
     */
	public final void uploadFiles(String url, Map<String, String> formFields,
                            String name, List<File> files,
                            final ApiCallbacks.ResultCallback callback) {
        if (!authSession.hasCredentials()) {
            callback.onFailure(ErrorFactory.fromMessage("No credentials set"));
            return;
        }

		final MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
		requestBodyBuilder.setType(MultipartBody.FORM);

        for (Map.Entry<String, String> entry : formFields.entrySet()) {
            requestBodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }

		for (File file : files) {
			// Every file becomes a text/plain part under the same field name, after all form
			// fields; the url is given to the builder as is rather than through buildUrl.
			requestBodyBuilder.addFormDataPart(name, file.getName(), RequestBody.create(MediaType.parse("text/plain"), file));
		}

        final Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(url);
		requestBuilder.post(requestBodyBuilder.build());

        enqueue(requestBuilder.build(), new ResultCallbackAdapter(callback));
	}

    /**
     * A general GET request method.
     * Send along any additional headers necessary.
     */
    public final void get(String path, Map<String, String> headers, Map<String, String> query, final ApiCallbacks.ResultCallback callback) {
        if (!authSession.hasCredentials()) {
            callback.onFailure(ErrorFactory.fromMessage("No credentials set"));
            return;
        }

        final HttpUrl httpUrl = buildUrl(path, query);
        if (httpUrl == null) {
            reportInvalidUrl(path, callback);
            return;
        }

        final Request.Builder request = new Request.Builder();
        request.headers(buildHeaders(headers));
        request.url(httpUrl);

        enqueue(request.build(), new ResultCallbackAdapter(callback));
    }

    // *************** INTERNAL ****************

    /**
     * Enqueue an API request, refreshing the token first if it is about to expire.
     */
    public final void enqueue(final Request request, final Callback callback) {
        final long now = new Date().getTime() / 1000;
        if (isTokenExpired(now)) {
            refreshToken(new ApiCallbacks.ResultCallback() {
                @Override
                public void onFailure(Error error) {
                    // The refresh error reaches the request callback as an IOException on a fresh,
                    // never-executed Call, so it looks like a network failure carrying the refresh
                    // error's message.
                    callback.onFailure(okHttp.newCall(request), new IOException(error.getMessage()));
                }

                @Override
                public void onSuccess(Object resultBody) {
                    // Runs once the refreshed token is stored, so the auth interceptor attaches
                    // the new bearer header.
                    okHttp.newCall(request).enqueue(callback);
                }
            });
        } else {
            okHttp.newCall(request).enqueue(callback);
        }
    }

    /**
     * Builds the HTTP client with timeouts, authentication and default headers.
     */
    private OkHttpClient createClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        final int TIMEOUT_SECS = 20;
        builder.connectTimeout(TIMEOUT_SECS, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(40, TimeUnit.SECONDS);
        // The authenticator is consulted on 401 responses and retries through the session, up to
        // its retry limit.
        builder.authenticator(authSession.authenticator);
        builder.addInterceptor(new DefaultHeadersInterceptor());
        // Interceptors run in the order added, so the default headers are set before the session's
        // Authorization header.
        builder.addInterceptor(authSession.authInterceptor);
        builder.addInterceptor(InterceptorFactory.create());
        return okHttp = builder.build();
    }

    /**
     * Builds the headers.
     */
    public static Headers buildHeaders(Map<String, String> headers) {
        Headers.Builder okHeaders = new Headers.Builder();
        for (Map.Entry<String, String> item : headers.entrySet()) {
            // add keeps duplicates, so every map entry becomes its own header line; an empty map
            // yields no headers.
            okHeaders.add(item.getKey(), item.getValue());
        }
        return okHeaders.build();
    }

    /**
     * Builds an ok url.
     */
    public static HttpUrl buildUrl(String path, Map<String, String> query) {
        // parse returns null for anything that is not a well-formed http or https URL, which
        // callers report through reportInvalidUrl.
        HttpUrl httpUrl = HttpUrl.parse(path);
        if (httpUrl == null) {
            return null;
        }

        HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
        for (Map.Entry<String, String> item : query.entrySet()) {
            httpUrlBuilder.addQueryParameter(item.getKey(), item.getValue());
        }
        return httpUrlBuilder.build();
    }

    public static void reportInvalidUrl(String url, ApiCallbacks callback) {
        String message = url + " is not a valid url";
        callback.onFailure(ErrorFactory.fromException(new IllegalStateException(message)));
    }

    /**
     * Check the local token and make sure it is not about to expire.
     *
     * @return false if a token has been set and is not about to expire.
     */
    private synchronized boolean isTokenExpired(long now) {
        final AuthToken token = this.authSession.token;
        if (token == null) {
            return true;
        }

        // Times are in seconds with a ten-second margin. For expiration 1000, now 990 gives 990 <
        // 990, false, so the token is kept; now 991 gives 990 < 991, true, so enqueue refreshes
        // first. A missing token always counts as expired.
        return (token.expiration - 10) < now;
    }

    public final synchronized void setLoggingEnabled(boolean enable) {
        if (enable) {
            // Both branches rebuild the client and differ only in the flag they record; the
            // session then rebuilds its own token client as well.
            okHttp = createClient();
            loggingEnabled = true;
        } else {
            okHttp = createClient();
            loggingEnabled = false;
        }
        authSession.setLoggingEnabled(enable);
    }

}
