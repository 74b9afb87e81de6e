/*
 * Fetches the building list through the SDK once MapUtils.fetchWithConnectionCheck has succeeded,
 * and hands it to one BuildingListCallback. The callback field is the only state: fetchBuildings
 * sets it, and cancel, release or a delivered answer clears it. Each answer is passed on only
 * while a callback is still set.
 */
package app.zaltaren.map;

import android.content.Context;

import app.map.callback.ResultCallback;
import app.map.util.MapUtils;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BuildingListFetcher {

    /**
     * Non-null while a request is in flight; isBusy reads only this field.
     */
    private BuildingListCallback callback;

    public void cancel() {
        this.callback = null;
    }

    public void release() {
        this.callback = null;
    }

    public void fetchBuildings(Context context, BuildingListCallback callback) {
        // A call made while busy returns without starting a request and never invokes the callback
        // it was given.
        if (isBusy()) return;
        this.callback = callback;
        MapUtils.fetchWithConnectionCheck(context, new ResultCallback<Void>() {
            @Override
            public void onError(int requestId, String error) {
                if (isBusy()) {
                    // The callback is read into a local and released before it is invoked, so code
                    // inside onFailed, onLoaded or onError can start a new fetch without being
                    // rejected as busy.
                    BuildingListCallback pendingCallback = BuildingListFetcher.this.callback;
                    BuildingListFetcher.this.release();
                    pendingCallback.onFailed();
                }
            }

            @Override
            public void onSuccess(Void result) {
                ZaltarenSdk.communicationManager().fetchBuildings(new Handler<Collection<Building>>() {
                    @Override
                    public void onSuccess(Collection<Building> buildingCollection) {
                        if (isBusy()) {
                            // The SDK collection is copied into an ArrayList so the callback
                            // receives a List.
                            List<Building> buildings = new ArrayList<Building>();
                            buildings.addAll(buildingCollection);
                            BuildingListCallback pendingCallback = BuildingListFetcher.this.callback;
                            BuildingListFetcher.this.release();
                            pendingCallback.onLoaded(buildings);
                        }
                    }

                    @Override
                    public void onFailure(es.zaltaren.sdk.error.Error error) {
                        if (isBusy()) {
                            BuildingListCallback pendingCallback = BuildingListFetcher.this.callback;
                            BuildingListFetcher.this.release();
                            pendingCallback.onError(error.getMessage());
                        }
                    }
                });
            }
        });
    }

    public boolean isBusy() {
        return this.callback != null;
    }

    public interface BuildingListCallback {
        void onFailed();

        void onLoaded(List<Building> buildings);

        void onError(String error);
    }

}
