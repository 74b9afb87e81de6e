/*
 * Decides whether a request's body comes from the cache or the server, then parses it into the
 * caller's handler. dispatch derives a cache key from the request name and parameters and may
 * return early on a cached entry; otherwise it asks the request session's HTTP client. A server
 * body is stored only when it parses, and a failed call may fall back to the stored entry. deliver
 * is the single point where text becomes a model or a parsing error, and its result decides
 * whether the server body is cached.
 */
package es.zaltaren.sdk.communication.remote;

import android.text.TextUtils;

import es.zaltaren.sdk.communication.remote.common.CacheManager;
import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;
import es.zaltaren.sdk.communication.remote.http.ApiCallbacks;
import es.zaltaren.sdk.configuration.internal.NetworkConfigAdapter;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.internal.NetworkConfig;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.util.Collections;
import java.util.concurrent.Executor;

import org.json.JSONException;

/**
 * Runs a request as its network config says: from the cache first (CACHE_FIRST) or from the
 * server, storing each server answer while caching is on and falling back to the stored one
 * when the server fails. The body is parsed on the executor.
 */
class RequestDispatcher {
    private final CacheManager cache;

    RequestDispatcher(CacheManager cache) {
        this.cache = cache;
    }

    <T> void dispatch(NetworkConfig config, final Handler handler, final ApiRequest<T> request,
            String[] params, final Executor executor) {
        // A null config means the adapter's default settings.
        final NetworkConfig networkConfig = config == null ? NetworkConfigAdapter.defaultConfig() : config;
        // The key is the name, a colon and the comma-joined params, e.g.
        // "fetchInternalGeofences:42"; requests with the same name and params share one entry.
        final String key = request.name + ":" + TextUtils.join(",", params);
        // The cache is read before the network only with caching on and CACHE_FIRST; any other
        // strategy goes to the server first.
        if (networkConfig.isCacheEnabled()
                && networkConfig.getCacheStrategy() == NetworkOptions.CacheStrategy.CACHE_FIRST) {
            final String cached = cache.get(key);
            if (cached != null) {
                // Cached bodies are parsed on the executor, just like server bodies.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        deliver(cached, request, handler);
                    }
                });
                // On a hit the network is never contacted.
                return;
            }
        }
        request.session.httpClient.get(request.url, request.headers, Collections.<String, String>emptyMap(),
                new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onSuccess(final Object result) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The body is cached only after it parses, so a malformed answer
                                // never replaces a stored one; the result is cast to String, so
                                // the HTTP client must deliver text here.
                                if (deliver((String) result, request, handler) && networkConfig.isCacheEnabled()) {
                                    cache.put(key, (String) result);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Error error) {
                        // Falling back needs both caching on and a policy that allows it; the
                        // stored body is then parsed as if it were fresh.
                        final String cached = networkConfig.isCacheEnabled() && request.policy.cacheFallback
                                ? cache.get(key) : null;
                        if (cached == null) {
                            // Without a stored body, the HTTP error goes straight to the handler
                            // on the callback's own thread, not on the executor.
                            handler.onFailure(error);
                            return;
                        }
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                deliver(cached, request, handler);
                            }
                        });
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private static <T> boolean deliver(String body, ApiRequest<T> request, Handler handler) {
        T value;
        try {
            // Only JSONException is turned into a handler error; other exceptions from the parser
            // propagate out of deliver.
            value = request.parser.parse(body);
        } catch (JSONException e) {
            handler.onFailure(ErrorFactory.fromJsonException(e));
            // false tells the server path not to cache this body.
            return false;
        }
        handler.onSuccess(value);
        return true;
    }
}
