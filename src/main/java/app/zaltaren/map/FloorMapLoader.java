/*
 * Loads the map bitmap of one floor through the SDK and returns it, paired with that floor, as a
 * FloorImage, or else returns an error message. No connectivity check is made first. The callback
 * field marks the load in flight, and cancel, release or delivery clears it.
 */
package app.zaltaren.map;

import android.graphics.Bitmap;

import app.map.model.FloorImage;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.utils.Handler;

/**
 *
 * Esta clase se encarga de obtener el mapa de un piso a través del SDK.
 * Está pensada para evitar el onSuccess si el objeto ya fue liberado.
 *
 */

public class FloorMapLoader {

    /**
     * Typed as ErrorCallback so onFailure needs no cast; load only ever stores a FloorMapCallback
     * here, which is what lets the cast in onSuccess hold.
     */
    private ErrorCallback callback;

    public void cancel() {
        this.callback = null;
    }

    public void release() {
        this.callback = null;
    }

    public void load(final Floor floor, final FloorMapCallback callback) {
        if (isBusy()) return;
        this.callback = callback;
        ZaltarenSdk.communicationManager().fetchMapFromFloor(floor, new Handler<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // Comparing with this load's own callback, rather than only testing for non-null,
                // drops a late bitmap after cancel even when another load has started since.
                if (FloorMapLoader.this.callback == callback) {
                    FloorImage floorImage = new FloorImage(floor, bitmap);
                    FloorMapCallback pendingCallback = (FloorMapCallback) FloorMapLoader.this.callback;
                    release();
                    pendingCallback.onLoaded(floorImage);
                }
            }

            @Override
            public void onFailure(es.zaltaren.sdk.error.Error error) {
                if (FloorMapLoader.this.callback == callback) {
                    ErrorCallback pendingCallback = FloorMapLoader.this.callback;
                    release();
                    pendingCallback.onError(error.getMessage());
                }
            }
        });
    }

    public boolean isBusy() {
        return this.callback != null;
    }

    public interface ErrorCallback {
        void onError(String message);
    }

    public interface FloorMapCallback extends ErrorCallback {
        void onLoaded(FloorImage floorImage);
    }

}
