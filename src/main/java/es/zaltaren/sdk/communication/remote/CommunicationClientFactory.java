package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.configuration.ZaltarenSdkConfiguration;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;

public final class CommunicationClientFactory {
    private CommunicationClientFactory() {
    }

    /**
     * A client on the SDK's HTTP session and cache, answering on the SDK's callback thread.
     */
    public static CommunicationClient create(ZaltarenSdkConfiguration config) {
        CartographyFetcher fetcher = ZaltarenSdkInternal.getCartographyFetcher();
        return new CommunicationClient(fetcher.httpClient, fetcher.cache, fetcher.callbackHandler);
    }
}
