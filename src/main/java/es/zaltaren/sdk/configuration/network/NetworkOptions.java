package es.zaltaren.sdk.configuration.network;

/**
 * How a request uses the network and the local cache.
 */
public interface NetworkOptions {

    enum CacheStrategy {
        /** Ask the server; use the cached answer only when the server can't be reached. */
        SERVER_FIRST,
        /** Use the cached answer when there is one; ask the server otherwise. */
        CACHE_FIRST
    }

    CacheStrategy getCacheStrategy();

    boolean isCacheEnabled();

    boolean isPreloadImages();
}
