/*
 * Supplies the NetworkConfig that a request uses; NetworkConfigAdapter implements it.
 */
package es.zaltaren.sdk.configuration.internal;

import es.zaltaren.sdk.configuration.network.internal.NetworkConfig;

public interface RequestConfig {
    NetworkConfig getNetworkConfig();
}
