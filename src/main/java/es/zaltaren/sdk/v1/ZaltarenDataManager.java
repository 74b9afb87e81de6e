/*
 * Makes sure a building's AP models are in the local store and reports each run to a
 * ZaltarenModelTask callback through one shared manager. A run always begins with onAddedToQueue.
 * If no download is forced and a stored model matches the building, it ends at once with onFinish.
 * Otherwise it goes onStarted, a zero-progress DOWNLOADING_MODELS step, then the download, whose
 * result ends with a full step and onFinish, or with onError.
 */
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.configuration.network.internal.NetworkConfig;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.db.ModelAp;
import es.zaltaren.sdk.model.location.internal.BuildingLocationInfo;
import es.zaltaren.sdk.utils.Handler;

import kotlin.Unit;

/**
 * Retrieves the positioning models of buildings into the SDK's database.
 */
public final class ZaltarenDataManager {
    /**
     * Created eagerly with the class, so every caller gets this same object.
     */
    private static final ZaltarenDataManager instance = new ZaltarenDataManager();

    private ZaltarenDataManager() {
    }

    public static ZaltarenDataManager getZaltarenDataManager() {
        return instance;
    }

    /**
     * Downloads the building's AP models, unless they are stored already and no download is
     * forced. Call it off the main thread: it reads the database.
     */
    public void retrieveModelForBuilding(BuildingLocationInfo info, boolean forceDownload, NetworkConfig config,
            final ZaltarenModelTask.ModelOfBuildingTaskCallback callback) {
        final String id = info.buildingId;
        callback.onAddedToQueue(id);
        if (!forceDownload) {
            // Scans every stored AP row; the first row for this building ends the run, so one row
            // is enough to count the building as stored.
            for (ModelAp ap : ZaltarenSdkInternal.modelApsDao().getAll()) {
                if (id.equals(ap.buildingId)) {
                    callback.onFinish(id);
                    return;
                }
            }
        }
        callback.onStarted(id);
        callback.onStep(id, ZaltarenModelTask.ProcessingSteps.DOWNLOADING_MODELS, 0f);
        ZaltarenSdkInternal.getCommunicationClient().downloadModels(info, config, new Handler<Unit>() {
            @Override
            public void onSuccess(Unit unit) {
                callback.onStep(id, ZaltarenModelTask.ProcessingSteps.DOWNLOADING_MODELS, 1f);
                callback.onFinish(id);
            }

            @Override
            public void onFailure(Error error) {
                callback.onError(id, ZaltarenModelTask.ModelOfBuildingTaskCallback.ErrorType.DOWNLOAD_FAILED);
            }
        });
    }
}
