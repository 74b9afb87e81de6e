package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.configuration.network.NetworkOptions;

/**
 * Options of one communication call.
 */
public interface CommunicationConfig {
    NetworkOptions getNetworkOptions();
}
