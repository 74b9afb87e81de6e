package app.zaltaren.map;

import android.content.Context;

import app.map.callback.ResultCallback;
import app.map.util.MapUtils;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.utils.Handler;

/**
 *
 * Esta clase se encarga de consumir la API y traer los pisos y POIs de un edificio.
 * Está pensado para evitar el onSuccess si el objeto ya fue liberado.
 *
 */

public class BuildingInfoFetcher {

    /**
     * A non-null callback marks a request in flight. cancel and release both null it, so a result
     * that arrives later is dropped, also when a new fetch has started since.
     */
    protected BuildingInfoCallback callback;

    public void cancel() {
        this.callback = null;
    }

    public void release() {
        this.callback = null;
    }

    /**
     * While a request is in flight this call does nothing, and the new callback is never called.
     */
    public void fetchBuildingInfo(Context context, final Building building, final BuildingInfoCallback callback) {
        if (isBusy()) return;
        this.callback = callback;
        MapUtils.fetchWithConnectionCheck(context, new ResultCallback<Void>() {
            @Override
            public void onError(int requestId, String error) {
                if (BuildingInfoFetcher.this.callback == callback) {
                    // The callback is read and released before it is invoked, so it can start a
                    // new fetch on this same object.
                    BuildingInfoCallback pendingCallback = BuildingInfoFetcher.this.callback;
                    release();
                    pendingCallback.onFailed();
                }
            }

            @Override
            public void onSuccess(Void result) {
                ZaltarenSdk.communicationManager().fetchBuildingInfo(building, new Handler<BuildingInfo>() {
                    @Override
                    public void onSuccess(BuildingInfo buildingInfo) {
                        if (BuildingInfoFetcher.this.callback == callback) {
                            BuildingInfoCallback pendingCallback = BuildingInfoFetcher.this.callback;
                            release();
                            pendingCallback.onLoaded(buildingInfo);
                        }
                    }

                    @Override
                    public void onFailure(es.zaltaren.sdk.error.Error error) {
                        if (BuildingInfoFetcher.this.callback == callback) {
                            BuildingInfoCallback pendingCallback = BuildingInfoFetcher.this.callback;
                            release();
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

    public interface BuildingInfoCallback {
        void onFailed();

        void onLoaded(BuildingInfo buildingInfo);

        void onError(String error);
    }

}
