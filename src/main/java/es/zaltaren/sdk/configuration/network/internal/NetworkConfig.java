/*
 * Immutable holder of a cache strategy and two flags; NetworkConfigAdapter fills it from
 * NetworkOptions, and readers get the values back unchanged.
 */
package es.zaltaren.sdk.configuration.network.internal;

import es.zaltaren.sdk.configuration.network.NetworkOptions;

/**
 * The network options as the request machinery reads them.
 */
public final class NetworkConfig {
    private final NetworkOptions.CacheStrategy cacheStrategy;
    private final boolean cacheEnabled;
    private final boolean preloadImages;

    public NetworkConfig(NetworkOptions.CacheStrategy cacheStrategy, boolean cacheEnabled, boolean preloadImages) {
        // A null strategy is stored as given; nothing here replaces it with a default.
        this.cacheStrategy = cacheStrategy;
        this.cacheEnabled = cacheEnabled;
        this.preloadImages = preloadImages;
    }

    public NetworkOptions.CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isPreloadImages() {
        return preloadImages;
    }
}
