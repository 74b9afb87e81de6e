/*
 * Holds one NetworkOptions, taken from a CommunicationConfig or from the builder defaults, and
 * copies its three values into a new NetworkConfig each time one is asked for. The static helpers
 * and the instance conversions all end in fromNetworkOptions, and toRequestConfig wraps other
 * options in a fresh adapter.
 */
package es.zaltaren.sdk.configuration.internal;

import es.zaltaren.sdk.communication.CommunicationConfig;
import es.zaltaren.sdk.communication.CommunicationConfigImpl;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.configuration.network.internal.NetworkConfig;

/**
 * Turns the public network options of a call into the request machinery's config; without
 * options, the defaults.
 */
public class NetworkConfigAdapter implements RequestConfig {
    /**
     * Never null after construction.
     */
    private final NetworkOptions options;

    public NetworkConfigAdapter() {
        this(new CommunicationConfigImpl());
    }

    public NetworkConfigAdapter(CommunicationConfig config) {
        // A null config and a config without options both fall back to CACHE_FIRST with cache and
        // image preloading on.
        NetworkOptions given = config == null ? null : config.getNetworkOptions();
        options = given == null ? new NetworkOptionsImpl.Builder().build() : given;
    }

    @Override
    public NetworkConfig getNetworkConfig() {
        return fromNetworkOptions(options);
    }

    /**
     * The options must be non-null, since their getters are called directly.
     */
    public static NetworkConfig fromNetworkOptions(NetworkOptions options) {
        return new NetworkConfig(options.getCacheStrategy(), options.isCacheEnabled(), options.isPreloadImages());
    }

    public static NetworkConfig fromOptions(NetworkOptions options) {
        return fromNetworkOptions(options);
    }

    /**
     * Goes through the no-argument constructor, so it yields the same values a call without
     * options gets.
     */
    public static NetworkConfig defaultConfig() {
        return new NetworkConfigAdapter().getNetworkConfig();
    }

    public RequestConfig toRequestConfig(NetworkOptions options) {
        // If the wrapped config reports no options, the new adapter uses the defaults.
        return new NetworkConfigAdapter(new CommunicationConfigImpl(options));
    }

    public NetworkConfig toNetworkConfig(NetworkOptions options) {
        return fromNetworkOptions(options);
    }

    public NetworkConfig build() {
        return getNetworkConfig();
    }
}
