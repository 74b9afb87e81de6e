/*
 * Uploads saved calibration files to the server, one multipart request per floor. uploadByFloor
 * groups the given calibrations by floor and calls uploadFloorFiles for each, flagging every
 * request but the last as having more data to follow. uploadFloorFiles posts the files with
 * building, floor and more-data parameters. On success or a 422 response it moves the files to
 * calibrations/uploaded, and on timeout it reposts the same batch through the Android Handler
 * after retryDelayMs.
 */
package es.zaltaren.sdk.calibration.internal;

import android.os.Handler;

import es.zaltaren.sdk.communication.remote.CartographyFetcher;
import es.zaltaren.sdk.communication.remote.PostRequest;
import es.zaltaren.sdk.communication.remote.PublicPostCallback;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;
import es.zaltaren.sdk.model.calibration.LocalCalibration;
import es.zaltaren.sdk.utils.internal.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CalibrationUploader {

    private String tag = CalibrationUploader.class.getSimpleName();
    private CartographyFetcher client;
    Handler handler;
    /**
     * Wait before a timed-out floor upload is retried: 10 * 1000 = 10000 ms.
     */
    int retryDelayMs = 10 * 1000;

    CalibrationUploader(CartographyFetcher client, Handler handler) {
        this.client = client;
        this.handler = handler;
    }

    /**
     * files and calibrations describe the same floor's data: files are sent in the request, while
     * calibrations are moved after success and handed back to callback.
     */
    void uploadFloorFiles(
            final int buildingId,
            final int floorId,
            final boolean moreData,
            final List<File> files,
            final List<LocalCalibration> calibrations,
            final es.zaltaren.sdk.utils.Handler<List<LocalCalibration>> callback
    ) {
        es.zaltaren.sdk.utils.Handler<byte[]> uploadCallback = new es.zaltaren.sdk.utils.Handler<byte[]>() {
            @Override
            public void onSuccess(byte[] object) {
                moveToUploaded();
                callback.onSuccess(calibrations);
            }

            private void moveToUploaded() {
                for (LocalCalibration calibration : calibrations) { // A file that cannot be moved is deleted.
                    try {
                        FileUtils.moveFile(calibration.getFile(), "calibrations/uploaded");
                    } catch (IOException e) {
                        calibration.getFile().delete();
                    }
                }
            }

            @Override
            public void onFailure(es.zaltaren.sdk.error.Error error) {
                try {
                    // On timeout the same arguments are reposted after retryDelayMs and callback
                    // also gets onFailure at once, so a later retry can still end in onSuccess for
                    // the same batch. Retries keep being scheduled for as long as timeouts
                    // continue.
                    if (error.getCode() == ErrorFactory.TIMEOUT) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                uploadFloorFiles(buildingId, floorId, moreData, files, calibrations, callback);
                            }
                        }, retryDelayMs);
                        callback.onFailure(error);
                    } else if (error.getCode() == 422) {
                        moveToUploaded(); // Rejected files are moved to the 'uploaded' folder as well.
                        callback.onSuccess(calibrations);
                    } else {
                        callback.onFailure(error);
                    }
                } catch (Exception e) {
                    callback.onFailure(error);
                }
            }
        };
        Endpoint.Route route = Endpoint.UPLOAD_CALIBRATIONS;
        route.getPath();
        Map<String, String> params = new HashMap<>();
        params.put("building_id", String.valueOf(buildingId));
        params.put("floor_id", String.valueOf(floorId));
        params.put("more_data", String.valueOf(moreData));
        PostRequest<byte[]> request = new PostRequest<>(this.client.httpClient, route);
        String[] urlParams = {String.valueOf(buildingId)};
        // The building ID fills the route's path parameters. The form parameters repeat it next to
        // the floor and the more-data flag, and the files are sent under the field name file[].
        String url = request.pathBuilder.build(urlParams);
        request.client.uploadFiles(url, params, "file[]", files, new PublicPostCallback(request, uploadCallback));
    }

    /**
     * With an empty list no floor is found and callback is never invoked. Otherwise it is invoked
     * once per floor request.
     */
    void uploadByFloor(List<LocalCalibration> calibrationFiles, es.zaltaren.sdk.utils.Handler<List<LocalCalibration>> callback) {

        // Generate the different floorIdentifiers:
        List<Integer> floorIdentifiers = new ArrayList<>();
        // Each floor ID appears once, in the order first seen, so unsorted input still sends one
        // request per floor. Example: floors 3, 5, 3 give [3, 5].
        int lastFloorId = -1;
        for (LocalCalibration localCalibration : calibrationFiles) {
            int newFloorId = localCalibration.getFloorId();
            if (!floorIdentifiers.contains(newFloorId)) {
                floorIdentifiers.add(newFloorId);
            }
            lastFloorId = newFloorId;
        }

        int index = 0;
        for (int floorId : floorIdentifiers) {
            index++;
            List<LocalCalibration> calibrationFileList = new ArrayList<>();
            List<File> fileList = new ArrayList<>();

            for (LocalCalibration localCalibration : calibrationFiles) {
                if (localCalibration.getFloorId() == floorId) {
                    calibrationFileList.add(localCalibration);
                    fileList.add(localCalibration.getFile());
                }
            }

            // Every floor is sent under the building of the first calibration. A non-numeric
            // identifier makes Integer.valueOf throw NumberFormatException.
            String buildingIdentifier = calibrationFiles.get(0).getBuildingIdentifier();
            int buildingId = Integer.valueOf(buildingIdentifier);
            // moreData is true for every floor but the last. For floors [3, 5], floor 3 has index
            // 1 != 2 (true) and floor 5 has 2 == 2 (false).
            uploadFloorFiles(buildingId, floorId, index != floorIdentifiers.size(), fileList, calibrationFileList, callback);
        }
    }
}
