/*
 * Builds a CommunicationConfig from a loosely typed map: it starts from the
 * NetworkOptionsImpl.Builder defaults and overrides only the entries that are present with an
 * accepted type.
 */
package es.zaltaren.sdk.configuration.internal;

import es.zaltaren.sdk.communication.CommunicationConfig;
import es.zaltaren.sdk.communication.CommunicationConfigImpl;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;

import java.util.Map;

/**
 * Reads the options map of the deprecated calls: "cacheStrategy" (a CacheStrategy or its name),
 * "cacheEnabled" and "preloadImages" (booleans).
 */
public final class ConfigMapper {
    private ConfigMapper() {
    }

    public static CommunicationConfig fromMap(Map<String, Object> map) {
        NetworkOptionsImpl.Builder builder = new NetworkOptionsImpl.Builder();
        // A null map gives the defaults: CACHE_FIRST, with cache and image preloading on.
        if (map != null) {
            Object strategy = map.get("cacheStrategy");
            if (strategy != null) {
                // A name must match a constant exactly: "SERVER_FIRST" works, while "server_first"
                // makes valueOf throw IllegalArgumentException.
                builder.setCacheStrategy(strategy instanceof NetworkOptions.CacheStrategy
                        ? (NetworkOptions.CacheStrategy) strategy
                        : NetworkOptions.CacheStrategy.valueOf(strategy.toString()));
            }
            // Values that are not Boolean, such as the string "false", are ignored, so the default
            // true stays.
            if (map.get("cacheEnabled") instanceof Boolean) {
                builder.setCacheEnabled((Boolean) map.get("cacheEnabled"));
            }
            if (map.get("preloadImages") instanceof Boolean) {
                builder.setPreloadImages((Boolean) map.get("preloadImages"));
            }
        }
        return new CommunicationConfigImpl(builder.build());
    }
}
