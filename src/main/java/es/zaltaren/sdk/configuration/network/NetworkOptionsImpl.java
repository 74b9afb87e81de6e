/*
 * Immutable NetworkOptions made only through its Builder, which starts at CACHE_FIRST with cache
 * and image preloading on and copies its values into the instance when build is called.
 */
package es.zaltaren.sdk.configuration.network;

public final class NetworkOptionsImpl implements NetworkOptions {
    private final CacheStrategy cacheStrategy;
    private final boolean cacheEnabled;
    private final boolean preloadImages;

    /**
     * The values are copied, so changing the builder afterwards leaves instances already built
     * unchanged.
     */
    private NetworkOptionsImpl(Builder builder) {
        cacheStrategy = builder.cacheStrategy;
        cacheEnabled = builder.cacheEnabled;
        preloadImages = builder.preloadImages;
    }

    @Override
    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    @Override
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    @Override
    public boolean isPreloadImages() {
        return preloadImages;
    }

    public static final class Builder {
        /**
         * These defaults apply to each setting that is not set explicitly.
         */
        private CacheStrategy cacheStrategy = CacheStrategy.CACHE_FIRST;
        private boolean cacheEnabled = true;
        private boolean preloadImages = true;

        public Builder setCacheStrategy(CacheStrategy cacheStrategy) {
            // A null strategy is stored as given.
            this.cacheStrategy = cacheStrategy;
            return this;
        }

        public Builder setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        public Builder setPreloadImages(Boolean preloadImages) {
            // The Boolean is unboxed here, so passing null throws NullPointerException.
            this.preloadImages = preloadImages;
            return this;
        }

        public NetworkOptionsImpl build() {
            return new NetworkOptionsImpl(this);
        }
    }
}
