/*
 * Fetches a building's geofences and its transmitter layout, using the HTTP client, cache and
 * callback thread inherited from CartographyFetcher. fetchCartography splits the comma-joined ids
 * and sends one geofence request per id through the dispatcher. It merges the parsed lists and
 * reports to the caller once, after the last success. fetchTransmitters skips the dispatcher,
 * calls the HTTP client directly and hands back the raw body as text.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.remote.common.CacheManager;
import es.zaltaren.sdk.communication.remote.http.ApiCallbacks;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.http.HttpClient;
import es.zaltaren.sdk.communication.remote.handling.RequestPolicy;
import es.zaltaren.sdk.communication.remote.parser.geofence.GeofenceParsers;
import es.zaltaren.sdk.configuration.network.internal.NetworkConfig;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.internal.handler.CallbackHandler;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cartography fetcher with what the in-phone positioning engine needs: the layout of a
 * building's transmitters (its beacons and access points with their floors and positions).
 */
public class CommunicationClient extends CartographyFetcher {

    /**
     * Passes the HTTP client, cache and callback thread handler to CartographyFetcher; the
     * session, authProvider, dispatcher and executor used below are inherited members.
     */
    public CommunicationClient(HttpClient httpClient, CacheManager cache, android.os.Handler callbackHandler) {
        super(httpClient, cache, callbackHandler);
    }

    /**
     * The geofences of the buildings whose ids each element joins with commas, in one list of
     * CartographyModel, in geographic coordinates.
     */
    public void fetchCartography(String[] buildingIds, NetworkConfig config, final Handler<Object> handler) {
        // Flattens the comma-joined elements into single ids and drops empty pieces, so {"a,,b",
        // "c"} gives [a, b, c].
        final List<String> ids = new ArrayList<>();
        for (String joined : buildingIds) {
            for (String id : joined.split(",")) {
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        }
        final List<Object> geofences = new ArrayList<>();
        // With no ids there is nothing to fetch, so the empty list is delivered at once; otherwise
        // the countdown below would never reach zero and the handler would never be called.
        if (ids.isEmpty()) {
            handler.onSuccess(geofences);
            return;
        }
        // A one-element array lets the anonymous callbacks decrement a shared count; it starts at
        // the number of ids, e.g. 3 for a, b, c.
        final int[] pending = {ids.size()};
        for (String id : ids) {
            // The default RequestPolicy allows an answer from the cache when the server fails for
            // this id.
            ApiRequest request = new ApiRequest<>(session, Endpoint.INTERNAL_GEOFENCES, Endpoint.INTERNAL_GEOFENCES.build(id),
                    authProvider.getHeaders(), new RequestPolicy(), new GeofenceParsers.GeofencesParser(), "fetchInternalGeofences");
            dispatcher.dispatch(config, new CallbackHandler<List<Object>>(handler) {
                @Override
                public void onSuccess(List<Object> models) {
                    // Each success appends that building's geofences, so the merged list follows
                    // the order in which answers arrive, not the order of the ids.
                    geofences.addAll(models);
                    // With a pre-decrement, only the success that brings the count to zero
                    // delivers the whole list, and it does so exactly once.
                    if (--pending[0] == 0) {
                        handler.onSuccess(geofences);
                    }
                }
            }, request, new String[]{id}, executor);
        }
    }

    /**
     * The layout as the server's JSON document.
     */
    public void fetchTransmitters(String buildingId, final Handler<String> handler) {
        // The URL is built by hand under the base URL, e.g. building 7 gives base +
        // api/v1/buildings/7/transmitters.json, and an empty parameter map is sent.
        httpClient.get(Endpoint.getBaseUrl() + "api/v1/buildings/" + buildingId + "/transmitters.json",
                authProvider.getHeaders(), Collections.<String, String>emptyMap(), new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // String.valueOf turns whatever object the HTTP layer returns into text,
                        // and turns a null result into the text "null".
                        handler.onSuccess(String.valueOf(result));
                    }

                    @Override
                    public void onFailure(Error error) {
                        // Errors from the HTTP layer reach the caller unchanged.
                        handler.onFailure(error);
                    }
                });
    }
}
