package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.remote.common.CacheManager;
import es.zaltaren.sdk.communication.remote.http.ApiCallbacks;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.http.HttpClient;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.util.Collections;

/**
 * The cartography fetcher with what the in-phone positioning engine needs: the layout of a
 * building's transmitters (its beacons and access points with their floors and positions).
 */
public class CommunicationClient extends CartographyFetcher {

    public CommunicationClient(HttpClient httpClient, CacheManager cache, android.os.Handler callbackHandler) {
        super(httpClient, cache, callbackHandler);
    }

    /**
     * The layout as the server's JSON document.
     */
    public void fetchTransmitters(String buildingId, final Handler<String> handler) {
        httpClient.get(Endpoint.getBaseUrl() + "api/v1/buildings/" + buildingId + "/transmitters.json",
                authProvider.getHeaders(), Collections.<String, String>emptyMap(), new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handler.onSuccess(String.valueOf(result));
                    }

                    @Override
                    public void onFailure(Error error) {
                        handler.onFailure(error);
                    }
                });
    }
}
