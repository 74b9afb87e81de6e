package es.zaltaren.sdk.communication.remote.http;

import android.util.Base64;

import es.zaltaren.sdk.communication.remote.TokenHolder;
import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;

import es.zaltaren.sdk.communication.remote.parsing.auth.jwt.JwtPayloadParser;
import es.zaltaren.sdk.communication.remote.parsing.auth.token.TokenResponseParser;
import es.zaltaren.sdk.model.auth.token.AuthToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;

/**
 * Holds the credentials and the current bearer token, and supplies the authenticator and
 * interceptor that HttpClient installs.
 */
@SuppressWarnings("SynchronizeOnNonFinalField")
public class AuthSession {

    @SuppressWarnings("unused") private static final String TAG = AuthSession.class.getSimpleName();

    private enum AuthType {
        NONE, USERPASS, APIKEY, TOKEN;
    }

    /** When set, the auth header is added to every request. */
    private static boolean forceAuthHeader = false;

    /**
     * tokenType says where the bearer header comes from. authType keeps the credential kind so
     * token requests pick the right login endpoint.
     */
    private AuthType tokenType, authType;
    public String identifier;
    private String credentials = "";
    private String bearerHeader = "";

    public TokenHolder tokenHolder;
    AuthToken token;

    private OkHttpClient httpClient;

    AuthSession() {
        // Starts with no credentials, so hasCredentials is false until a setter runs.
        tokenType = authType = AuthType.NONE;
        initClient();
    }

    /**
     * Keeps token and tokenHolder in step: both are set from the same token or both are cleared.
     */
    private void storeToken(AuthToken token){
        if(token != null) {
            this.token = token;
            tokenHolder = new TokenHolder(token.primaryClaim, token.secondaryClaim);
        }else {
            this.token = null;
            tokenHolder = null;
        }
    }

    /**
     * Splits a JSON Web Token and extracts the Payload segment.
     */
    private synchronized AuthToken decodeJwt(String jwt) throws UnsupportedEncodingException, JSONException {
        // A JWT with fewer than two dot-separated parts throws here, and setBearerToken catches
        // that.
        String[] parts = jwt.split("\\.");
        byte[] decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String payLoad = new String(decodedBytes, "UTF-8");
        return JwtPayloadParser.parse(payLoad);
    }

    /**
     * Unlike HttpClient.createClient, neither authenticator nor authInterceptor is added. Token
     * requests therefore carry only the Basic credentials header and are not retried by the
     * authenticator.
     */
    private void initClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new DefaultHeadersInterceptor());
        builder.addInterceptor(InterceptorFactory.create());
        httpClient = builder.build();
    }

    /**
     * Updates the token with a blocking request; should be called only in background threads.
     *
     * @return True if the token has been updated successfully.
     */
    private synchronized boolean getTokenSync() throws IOException {
        // Network errors propagate as IOException. A non-successful status or an unparsable body
        // returns false.
        if (!hasCredentials()) {
            return false;
        }

        // Send a special request to the token creation API.
        final Request tokenRequest = buildTokenRequest();

        final Response response = httpClient.newCall(tokenRequest).execute();

        if (HttpStatus.isSuccessful(response.code())) {
            // Extract the JSON.
            try {
                setBearerToken(TokenResponseParser.parse(response.body().string()));
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        response.close();
        return false;
    }

    private Request buildTokenRequest() {
        // Any credential kind other than USERPASS uses the API key login.
        String tokenUrl = (authType == AuthType.USERPASS)
                ? Endpoint.USERPASS_LOGIN.url()
                : Endpoint.APIKEY_LOGIN.url();
        Request.Builder request = new Request.Builder();
        // The login call sends an empty body; the credentials travel only in the header.
        request.post(RequestBody.create(null, ""));
        request.header("Authorization", credentials);
        request.url(tokenUrl);
        return request.build();
    }

    /**
     * Clears all authentication data.
     */
    public final synchronized void clear() {
        // Token state is cleared together with the credentials, so a token cannot outlive the
        // credentials that fetched it.
        tokenType = authType = AuthType.NONE;
        identifier = "";
        credentials = "";
        bearerHeader = "";
        tokenHolder = null;
        token = null;
    }

    /**
     * Fetches a token asynchronously.
     * @param callback Callback to be executed on success or failure
     */
    final synchronized void fetchToken(final ApiCallbacks.ResultCallback callback) {
        // This failure is reported synchronously, on the caller's thread.
        if (!hasCredentials()) {
            callback.onFailure(ErrorFactory.fromMessage("No credentials set"));
            return;
        }

        // Send a special request to the token creation API.
        final Request tokenRequest = buildTokenRequest();

        httpClient.newCall(tokenRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(ErrorFactory.fromException(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Standard auth error.
                if (response.code() == 401) {
                    // A 401 is reported with the response message only. Other failures also carry
                    // the status and request details.
                    response.close();
                    callback.onFailure(ErrorFactory.fromMessage(response.message()));
                    // Other unsuccessful status codes.
                } else if (!HttpStatus.isSuccessful(response.code())) {
                    Request request = response.request();
                    response.close();
                    callback.onFailure(ErrorFactory.fromHttpStatus(response.code(), request.url().url().toString(), request.method()));
                } else {
                    // Extract the JSON
                    try {
                        // On success the callback gets an empty string, not the token.
                        setBearerToken(TokenResponseParser.parse(response.body().string()));
                        // Operation succeeded!
                        callback.onSuccess("");
                    } catch (IOException e) {
                        callback.onFailure(ErrorFactory.fromIOException(e));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(ErrorFactory.fromJsonException(e));
                    }
                }
            }
        });
    }

    /**
     * Expects a raw JSON Web Token, e.g. 'abc.cde.xyz'.
     */
    final synchronized void setBearerToken(String bearerToken) {
        // decodeJwt runs before any field changes, so a malformed token leaves the previous token,
        // type and header as they were.
        try {
            if (bearerToken != null) {
                storeToken(decodeJwt(bearerToken));
                tokenType = AuthType.TOKEN;
                bearerHeader = "Bearer " + bearerToken;
            } else {
                storeToken(null);
                // Clearing the token also sets tokenType to NONE, which makes hasCredentials false
                // even while credentials are still stored.
                tokenType = AuthType.NONE;
                bearerHeader = "";
            }
        } catch (UnsupportedEncodingException | JSONException | NullPointerException | IndexOutOfBoundsException | IllegalArgumentException e) {
            // A malformed token is ignored.
        }
    }

    /***
     * Sets the user's name along with its associated password.
     * @param user user's identifier
     * @param password user's password
     */
    public final synchronized void setUserPassword(String user, String password) {
        // clear() runs first so no token from earlier credentials survives.
        clear();
        tokenType = authType = AuthType.USERPASS;
        identifier = user;
        // Stored as a ready Basic Authorization value for buildTokenRequest.
        credentials = Credentials.basic(user, password);
    }

    /***
     * Set the provided api key along with its corresponding secret.
     * @param key api key
     * @param secret api secret
     */
    public final synchronized void setApiKey(String key, String secret) {
        clear();
        tokenType = authType = AuthType.APIKEY;
        identifier = key;
        credentials = Credentials.basic(key, secret);
    }

    public final synchronized void setLoggingEnabled(boolean enabled) {
        initClient();
    }

    public final boolean hasCredentials() {
        if (tokenType == AuthType.NONE) {
            return false;
        }
        if (identifier == null || identifier.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Retries unauthorized requests with the current or a fresh token.
     */
    Authenticator authenticator = new Authenticator() {

        // Shared by all requests. The count itself is kept on each request's tag.
        RetryCounter retryCounter = new RetryCounter();

        // Called when a request was rejected as unauthorized.
        @Override
        public synchronized Request authenticate(Route route, Response response) throws IOException {
            // Give up once this request has been retried too many times.
            if (RetryCounter.getRetryCount(response) >= retryCounter.maxRetries) {
                // With maxRetries 2, the first rejection reads 0 and retries with tag 1, the
                // second reads 1 and retries with tag 2, and the third reads 2 and gives up.
                return null;
            }

            int responseCount = RetryCounter.getRetryCount(response);

            // Mark this request as a retry.
            Request request = response.request().newBuilder()
                    .tag(responseCount + 1)
                    .build();

            // Rebuild the response around the marked request.
            Response.Builder retryBuilder = response.newBuilder();
            retryBuilder.request(request);
            Response retryResponse = retryBuilder.build();

            // The request already carried the current token, so get a fresh one.
            if (bearerHeader.equals(retryResponse.request().header("Authorization"))) {
                return retryWithFreshToken(retryResponse);
            }

            // No credentials to retry with.
            if (!hasCredentials()) {
                return null;
            }

            // setBearerToken sets tokenType to TOKEN, so after any stored token this takes the
            // TOKEN branch and resends with the current header. The fetch branch is reached only
            // before a token is stored.
            switch (tokenType) {
                // A new token is good enough.
                case APIKEY:
                case USERPASS:
                    return retryWithFreshToken(retryResponse);

                // A token set directly is reused as is.
                case TOKEN:
                    return authorizeRequest(retryResponse);

                case NONE:
                default:
                    break;
            }

            return null;
        }

        // This is private because it calls a blocking getTokenSync() method.
        private Request retryWithFreshToken(Response response) throws IOException {
            // Blocks this OkHttp thread until the login call finishes. A failed fetch returns
            // null, which stops OkHttp from retrying.
            final boolean newTokenAcquired = getTokenSync();
            return newTokenAcquired ? authorizeRequest(response) : null;
        }

        // Adds the current bearer header to the request.
        private Request authorizeRequest(Response response) {
            return response.request()
                    .newBuilder()
                    .header("Authorization", bearerHeader)
                    .build();
        }

    };

    /***
     * Adds the bearer header to requests for the service's hosts, or to every request when forced.
     */
    Interceptor authInterceptor = new Interceptor() {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            final boolean mightBeServicePath = chain.request().url().host().contains(".acme.example");
            if (mightBeServicePath || forceAuthHeader) {
                // Before a token is set, bearerHeader is empty and the header goes out with an
                // empty value.
                builder.header("Authorization", bearerHeader);
            }

            return chain.proceed(builder.build());
        }
    };

    static final class RetryCounter {
        final int maxRetries = 2;

        static int getRetryCount(Response response) {
            // A missing tag counts as zero retries. Any non-null tag must be an Integer or the
            // cast fails.
            return response.request().tag() == null ? 0 : (Integer) response.request().tag();
        }
    }
}
