/*
 * Carries the NetworkOptions of one call; without arguments it takes those built by an empty
 * NetworkOptionsImpl.Builder.
 */
package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;

public class CommunicationConfigImpl implements CommunicationConfig {
    private final NetworkOptions networkOptions;

    public CommunicationConfigImpl() {
        this(new NetworkOptionsImpl.Builder().build());
    }

    /**
     * Keeps the options as given, null included, and getNetworkOptions returns that same
     * reference.
     */
    public CommunicationConfigImpl(NetworkOptions networkOptions) {
        this.networkOptions = networkOptions;
    }

    @Override
    public NetworkOptions getNetworkOptions() {
        return networkOptions;
    }
}
