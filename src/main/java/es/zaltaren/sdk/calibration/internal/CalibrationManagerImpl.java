/*
 * Implements the calibration workflow. start opens a CalibrationSession around a request, add
 * records further points converted from geographic to building-local Cartesian coordinates, stop
 * or removeLast end recording and return a report, and save writes the session's protobuf to a
 * file. All session state lives in currentCalibration, which start creates and cancel discards.
 * The synchronized methods guard that state, and ensureStarted makes most of them throw until
 * start has run. Remote operations (enabling, disabling, fetching and deleting calibrations and
 * scans) go through the SDK's shared CartographyFetcher, while uploads go through
 * CalibrationUploader.
 */
package es.zaltaren.sdk.calibration.internal;

import android.net.wifi.ScanResult;

import es.zaltaren.sdk.calibration.CalibrationListener;
import es.zaltaren.sdk.calibration.CalibrationManager;
import es.zaltaren.sdk.calibration.CalibrationRequest;
import es.zaltaren.sdk.communication.remote.CartographyFetcher;
import es.zaltaren.sdk.communication.remote.PostRequest;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;
import es.zaltaren.sdk.configuration.internal.NetworkConfigAdapter;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.util.BuildingCustomFieldsUtils;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.calibration.CalibrationReport;
import es.zaltaren.sdk.model.calibration.LocalCalibration;
import es.zaltaren.sdk.model.calibration.RemoteCalibration;
import es.zaltaren.sdk.model.calibration.ScansType;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.calibration.internal.CalibrationScans;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.internal.BeaconFilterUtils;
import es.zaltaren.sdk.utils.internal.handler.CallbackHandler;
import es.zaltaren.sdk.v1.proto.model.CalibrationProto;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalibrationManagerImpl implements CalibrationManager {

    private static final String TAG = CalibrationManagerImpl.class.getSimpleName();
    private final long deviceId;
    private String deviceModel;

    /**
     * Set by cancelOngoingCalibrationForWifiThrottling. No method of this class clears it, so once
     * set, add aborts the session whenever the virtual MAC is active.
     */
    boolean wifiThrottled = false;

    private ScanSource scanSource;
    private TimedCache<org.altbeacon.beacon.Beacon> beaconCache;
    private TimedCache<ScanResult> wifiScanCache;
    private CalibrationFiles calibrationFiles;
    private CalibrationUploader uploader;
    private CalibrationSaver calibrationSaver;
    private PhoneInHandDetector sensorHub;
    private ScanSettings scanSettings;
    /**
     * Request from the latest start call. toCartesian reads its building, so it depends on start
     * having run.
     */
    private CalibrationRequest request;
    /**
     * Null before start and after cancel. While it is null, ensureStarted throws
     * IllegalStateException.
     */
    private CalibrationSession currentCalibration;

    CalibrationManagerImpl(
            long deviceId,
            String deviceModel,
            ScanSource scanSource,
            TimedCache<org.altbeacon.beacon.Beacon> beaconCache,
            TimedCache<ScanResult> wifiScanCache,
            CalibrationFiles calibrationFiles,
            CalibrationUploader uploader,
            CalibrationSaver calibrationSaver,
            PhoneInHandDetector sensorHub,
            ScanSettings scanSettings
    ) {
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.scanSource = scanSource;
        this.beaconCache = beaconCache;
        this.wifiScanCache = wifiScanCache;
        this.calibrationFiles = calibrationFiles;
        this.uploader = uploader;
        this.calibrationSaver = calibrationSaver;
        this.sensorHub = sensorHub;
        this.scanSettings = scanSettings;
    }


    @Override
    public void enableCalibrations(
            final Building building,
            final List<RemoteCalibration> calibrations,
            final Handler<Object> handler
    ) {
        // Enabling first re-reads the building's calibrations, then sends the complete set of used
        // identifiers rather than only the changes. The update is stamped with the newest
        // updatedAt among the fetched list.
        fetchCalibrations(building, new CallbackHandler<List<RemoteCalibration>>(handler) {
            @Override
            public void onSuccess(List<RemoteCalibration> fetchedCalibrations) {
                // With no calibrations on the server there is nothing to update, so handler
                // succeeds with null and no update request is sent.
                if (fetchedCalibrations.isEmpty()) {
                    handler.onSuccess(null);
                    return;
                }
                Date updatedAt = latestUpdatedAt(fetchedCalibrations);
                List<String> identifiers = usedIdentifiers(fetchedCalibrations, calibrations, Collections.<RemoteCalibration>emptyList());
                ZaltarenSdkInternal.getCartographyFetcher().updateCalibrations(building.getIdentifier(), updatedAt.getTime(), identifiers, handler);
            }
        });
    }

    @Override
    public void disableCalibrations(final Building building, final List<RemoteCalibration> calibrations, final Handler<Object> handler) {
        // Mirror of enableCalibrations: the given calibrations go into the removal list instead of
        // the additions.
        fetchCalibrations(building, new CallbackHandler<List<RemoteCalibration>>(handler) {
            @Override
            public void onSuccess(List<RemoteCalibration> fetchedCalibrations) {
                if (fetchedCalibrations.isEmpty()) {
                    handler.onSuccess(null);
                    return;
                }
                Date updatedAt = latestUpdatedAt(fetchedCalibrations);
                List<String> identifiers = usedIdentifiers(fetchedCalibrations, Collections.<RemoteCalibration>emptyList(), calibrations);
                ZaltarenSdkInternal.getCartographyFetcher().updateCalibrations(building.getIdentifier(), updatedAt.getTime(), identifiers, handler);
            }
        });
    }

    /**
     * Returns the newest getUpdatedAt value, starting from Date(0), so an empty list yields
     * Date(0). Both callers return before reaching it on an empty list. Example: dates at 100 ms
     * and 250 ms give 250 ms.
     */
    static Date latestUpdatedAt(List<RemoteCalibration> fetchedCalibrations) {
        Date latest = new Date(0);
        for (RemoteCalibration calibration : fetchedCalibrations) {
            Date calibrationUpdateDate = calibration.getUpdatedAt();
            if (calibrationUpdateDate.after(latest)) {
                latest = calibrationUpdateDate;
            }
        }
        return latest;
    }

    /**
     * Computes the identifiers in use after the change: those already marked used, plus the ones
     * to enable, minus the ones to disable. Removal runs last, so an identifier in both lists ends
     * up excluded. Example: fetched A(used), B(unused), C(used), enable [B], disable [C] gives {A,
     * B}. The result comes from a HashSet, so it has no duplicates and no defined order.
     */
    static List<String> usedIdentifiers(
            List<RemoteCalibration> fetchedCalibrations,
            List<RemoteCalibration> calibrationsToEnable,
            List<RemoteCalibration> calibrationsToDisable
    ) {
        Set<String> updatedCalibrations = new HashSet<>();
        for (RemoteCalibration calibration : fetchedCalibrations) {
            if (calibration.isUsed()) {
                updatedCalibrations.add(calibration.getIdentifier());
            }
        }
        for (RemoteCalibration calibration : calibrationsToEnable) {
            updatedCalibrations.add(calibration.getIdentifier());
        }
        for (RemoteCalibration calibration : calibrationsToDisable) {
            updatedCalibrations.remove(calibration.getIdentifier());
        }
        return new ArrayList<>(updatedCalibrations);
    }

    @Override
    public void fetchCalibrations(Building building, Handler<List<RemoteCalibration>> handler) {
        CartographyFetcher cartographyFetcher = ZaltarenSdkInternal.getCartographyFetcher();
        String buildingIdentifier = building.getIdentifier();
        // Every fetch uses the SERVER_FIRST cache strategy, including the ones enableCalibrations
        // and disableCalibrations make before building their update.
        cartographyFetcher.fetchCalibrations(buildingIdentifier, NetworkConfigAdapter.fromNetworkOptions(new NetworkOptionsImpl.Builder()
                        .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build()), handler);
    }

    @Override
    public void fetchActiveWifiScans(Floor floor, Handler<List<CalibrationScans>> handler) {
        // A null floor or handler makes this a no-op: nothing is fetched and no callback runs. The
        // five scan fetchers below follow the same rule and differ only in active versus all scans
        // and in scan type.
        if (floor != null && handler != null) {
            ZaltarenSdkInternal.getCartographyFetcher().fetchActiveScans(floor, ScansType.WIFI, handler);
        }
    }

    @Override
    public void fetchWifiScans(Floor floor, Handler<List<CalibrationScans>> handler) {
        if (floor != null && handler != null) {
            ZaltarenSdkInternal.getCartographyFetcher().fetchScans(floor, ScansType.WIFI, handler);
        }
    }

    @Override
    public void fetchActiveBleScans(Floor floor, Handler<List<CalibrationScans>> handler) {
        if (floor != null && handler != null) {
            ZaltarenSdkInternal.getCartographyFetcher().fetchActiveScans(floor, ScansType.BLE, handler);
        }
    }

    @Override
    public void fetchBleScans(Floor floor, Handler<List<CalibrationScans>> handler) {
        if (floor != null && handler != null) {
            ZaltarenSdkInternal.getCartographyFetcher().fetchScans(floor, ScansType.BLE, handler);
        }
    }

    @Override
    public void fetchActiveGtScans(Floor floor, Handler<List<CalibrationScans>> handler) {
        if (floor != null && handler != null) {
            ZaltarenSdkInternal.getCartographyFetcher().fetchActiveScans(floor, ScansType.GT, handler);
        }
    }

    @Override
    public void fetchGtScans(Floor floor, Handler<List<CalibrationScans>> handler) {
        if (floor != null && handler != null) {
            ZaltarenSdkInternal.getCartographyFetcher().fetchScans(floor, ScansType.GT, handler);
        }
    }

    /**
     * Builds a converter from the current request's building dimensions, center and rotation on
     * every call, so each point uses the building from the latest start.
     */
    private CartesianCoordinate toCartesian(Coordinate coordinate) {
        Building building = this.request.getBuilding();
        CoordinateConverter coordinateConverter =
                new CoordinateConverter(building.getDimensions(), building.getCenter(), building.getRotation());
        return coordinateConverter.toCartesianCoordinate(coordinate);
    }

    @Override
    public synchronized void start(CalibrationRequest request, Coordinate initialPosition, CalibrationListener listener) {
        this.request = request;
        CalibrationService.start(this.scanSource.context, request);
        // Copies the request with beacon filters read from the building's custom fields.
        // finalRequest configures scanSettings here, while the service and the session receive the
        // request as given.
        CalibrationRequest finalRequest = CalibrationRequest.newBuilder(request).
                beaconFilters(BuildingCustomFieldsUtils.getBeaconFiltersFromCustomFields(request.getBuilding())).
                build();
        List<org.altbeacon.beacon.Region> beaconFilters = BeaconFilterUtils.convert(finalRequest.getBeaconFilters());
        // scanSettings comes from ScanSettings.getInstance in the factory, so these filters are
        // written into that shared instance.
        scanSettings.beaconFilters = beaconFilters;
        // Enable virtual mac if needed.
        ScanSettings.setVirtualMacEnabled(
                BuildingCustomFieldsUtils.isWifiVirtualMacSupportEnabled(finalRequest.getBuilding())
        );
        // The session gets a fresh point list but reuses the two caches this manager was built
        // with, which is why they are cleared below.
        currentCalibration = new CalibrationSession(
                deviceId,
                new ArrayList<CalibrationPoint>(),
                deviceModel,
                request,
                beaconCache,
                wifiScanCache,
                this
        );
        // Registers the session with the phone-in-hand detector. stop, and through it cancel and
        // removeLast, unregisters it again.
        sensorHub.register(currentCalibration);
        // Resets per-session state so timing, last error, last position and cached scans from an
        // earlier session do not carry into this one.
        currentCalibration.calibrating = true;
        currentCalibration.listener = listener;
        currentCalibration.startTime = 0;
        currentCalibration.lastError = null;
        currentCalibration.lastX = 0.0f;
        currentCalibration.lastY = 0.0f;
        currentCalibration.beaconCache.clear();
        currentCalibration.wifiCache.clear();

        // The initial position becomes the first point, in the same Cartesian frame as later add
        // calls.
        currentCalibration.addPoint(toCartesian(initialPosition));
    }

    @Override
    public synchronized void cancel() {
        // Throws IllegalStateException if no session exists, so a second cancel in a row throws.
        ensureStarted();
        stop();
        // After stop ends scanning, the listener and scan handler are detached and the session is
        // dropped. Calls guarded by ensureStarted then throw until start runs again.
        currentCalibration.listener = null;
        currentCalibration.scanHandler = null;
        currentCalibration = null;
    }

    @Override
    public synchronized void cancelOngoingCalibrationForWifiThrottling() {
        // The flag is set even when no session exists, so it also affects add in sessions started
        // later on this instance.
        wifiThrottled = true;
        if (currentCalibration != null) {
            currentCalibration.abort();
        }
    }

    @Override
    public synchronized boolean add(Coordinate coordinate) {
        ensureStarted();
        // While throttled, an active virtual MAC aborts the whole session and the point is not
        // added. Without virtual MAC, points are still accepted.
        if (wifiThrottled) {
            ScanSettings.getInstance();
            if (ScanSettings.isVirtualMacActive()) {
                currentCalibration.abort();
                return false;
            }
        }
        // Returns addPoint's result after converting the coordinate with the current request's
        // building.
        return currentCalibration.addPoint(toCartesian(coordinate));
    }

    @Override
    public synchronized CalibrationReport undoPoint() {
        // Undo and redo work only on a stopped session and return null otherwise. They move
        // pointCount, not the points list, so the report covers fewer or more of the recorded
        // points.
        if (currentCalibration != null && !currentCalibration.calibrating) {
            // pointCount never drops below 2 here: from 3 it goes to 2, from 2 it stays at 2, and
            // the report is rebuilt either way.
            if (currentCalibration.pointCount > 2) {
                currentCalibration.pointCount--;
            }
            return currentCalibration.buildReport();
        }
        return null;
    }

    @Override
    public synchronized CalibrationReport redoPoint() {
        if (currentCalibration != null && !currentCalibration.calibrating) {
            // Capped at the number of recorded points. For example, with 5 points and pointCount 4
            // it goes to 5 and then stays there.
            if (currentCalibration.pointCount < currentCalibration.points.size()) {
                currentCalibration.pointCount++;
            }
            return currentCalibration.buildReport();
        }
        return null;
    }

    @Override
    public synchronized boolean isCalibrating() {
        // False before start, after cancel, and after stop or removeLast, both of which clear
        // calibrating.
        return currentCalibration != null && currentCalibration.calibrating;
    }

    @Override
    public synchronized CalibrationReport stop() {
        ensureStarted();
        sensorHub.unregister(currentCalibration);
        CalibrationService.stop(this.scanSource.context);
        currentCalibration.calibrating = false;
        return currentCalibration.buildReport();
    }

    @Override
    public synchronized CalibrationReport removeLast() {
        ensureStarted();
        // Drops the last point if there is one, then resets pointCount to the remaining count,
        // which discards any undo/redo offset.
        if (!currentCalibration.points.isEmpty()) {
            currentCalibration.calibrating = false;
            currentCalibration.points.remove(currentCalibration.points.size() - 1);
        }
        currentCalibration.pointCount = currentCalibration.points.size();
        CalibrationProto.Calibration.Builder builder = currentCalibration.calibrationBuilder;
        if (builder.getScansCount() > 0) {
            if (currentCalibration.calibrating) {
                currentCalibration.calibrating = false;
            }
            // Removes the last recorded ground truth scan.
            for (int index = builder.getScansCount() - 1; index >= 0; index--) {
                // Scans from the end so only the most recent GT scan is removed. For example,
                // types [GT, WIFI, GT, BLE] remove index 2 and keep the first GT.
                if (CalibrationProto.Scan.Type.forNumber(builder.getScans(index).getTypeValue()) == CalibrationProto.Scan.Type.GT) {
                    builder.removeScans(index);
                    break;
                }
            }
        }
        // stop then unregisters the session, stops the service and builds the report from the
        // trimmed data.
        return stop();
    }

    @Override
    public synchronized LocalCalibration save() throws IOException {
        ensureStarted();
        // Validity is checked before anything is trimmed or written, so an invalid session throws
        // without touching any file.
        if (!currentCalibration.isValid()) {
            throw new IllegalStateException("No valid calibration, check the report before save");
        }

        // The last point is dropped before writing and pointCount follows it, so the saved session
        // holds one point fewer than was recorded.
        currentCalibration.points.remove(currentCalibration.points.size() - 1);
        currentCalibration.pointCount = currentCalibration.points.size();

        CalibrationProto.Calibration.Builder builder = currentCalibration.calibrationBuilder;
        // Device metadata, sensor metadata and the save time go into the builder, and
        // MetadataWriter.write then runs on the same builder before it is built.
        builder.setDeviceMetadata(currentCalibration.deviceMetadata.data);
        builder.setSensorMetadata(currentCalibration.sensorMetadata.data);
        builder.setTimestamp(System.currentTimeMillis());
        MetadataWriter.write(builder);
        String filename = currentCalibration.calibration.getFilename();
        File directory = calibrationSaver.files.directory;
        // The file goes in the saver's directory, named with the calibration's filename plus
        // CalibrationFiles.EXTENSION, the same suffix upload filters on.
        File file = new File(directory, filename + CalibrationFiles.EXTENSION);
        FileOutputStream outputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            dataOutputStream = new DataOutputStream(outputStream);
            // writeDelimitedTo prefixes the message with its length as a varint, so the file must
            // be read back with a matching delimited parse.
            builder.build().writeDelimitedTo(dataOutputStream);
            currentCalibration.calibration.createFile(calibrationSaver.files.directory);
        } finally {
            // Close errors are printed and swallowed, so both streams get a close attempt and any
            // exception from the try block still propagates.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return currentCalibration.calibration;
    }

    @Override
    public void upload(List<LocalCalibration> calibrationFiles, Handler<List<LocalCalibration>> handler) {
        List<LocalCalibration> calibrationsToUpload = new ArrayList<>();
        for (LocalCalibration localCalibration : calibrationFiles) {
            if (localCalibration.getFilename().endsWith(CalibrationFiles.EXTENSION)) {
                calibrationsToUpload.add(localCalibration);
            }
        }

        if (!calibrationsToUpload.isEmpty()) {
            uploader.uploadByFloor(calibrationsToUpload, handler);
        }
    }

    @Override
    public void delete(List<LocalCalibration> localCalibrations) {
        // Deletes only files that exist. delete's boolean result is ignored, so a failed deletion
        // goes unreported.
        for (LocalCalibration calibrationFile : localCalibrations) {
            File file = calibrationFile.getFile();
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void delete(Building building, List<RemoteCalibration> remoteCalibrations, Handler<Object> handler) {
        // An empty list returns at once without calling handler.
        if (remoteCalibrations.isEmpty()) return;
        CartographyFetcher cartographyFetcher = ZaltarenSdkInternal.getCartographyFetcher();

        String buildingIdentifier = building.getIdentifier();
        try {
            PostRequest<Object> request = new PostRequest<>(
                    cartographyFetcher.httpClient, Endpoint.DELETE_CALIBRATIONS
            );
            // The body carries building_id and the calibration_ids array, and the building
            // identifier is also passed as the request's URL parameter.
            JSONObject json = new JSONObject();
            json.put("building_id", buildingIdentifier);
            JSONArray calibrationsArray = new JSONArray();
            for (RemoteCalibration calibration : remoteCalibrations) {
                calibrationsArray.put(calibration.getIdentifier());
            }
            json.put("calibration_ids", calibrationsArray);
            request.post(json.toString(), new String[]{buildingIdentifier}, handler);
        } catch (JSONException e) {
            // A JSON build error is reported through handler instead of being thrown.
            handler.onFailure(ErrorFactory.fromException(e));
        }
    }

    @Override
    public List<LocalCalibration> getSavedCalibrations() {
        // Lists the calibration directory through CalibrationFileFilter and wraps each match in a
        // LocalCalibration. The order is whatever File.listFiles returns, which Java does not
        // guarantee.
        File[] files = this.calibrationFiles.directory.listFiles(new CalibrationFileFilter(this.calibrationFiles));
        List<LocalCalibration> calibrations = new ArrayList<>();
        for (File file : files) calibrations.add(new LocalCalibration(file));

        return calibrations;
    }

    /**
     * Returns the current calibration.
     *
     * @return the {@link LocalCalibration} being recorded
     * @throws IllegalStateException if start was not invoked or the calibration was cancelled.
     */
    @Override
    public LocalCalibration getCurrentCalibration() {
        ensureStarted();
        return currentCalibration.calibration;
    }

    /**
     * Guard used by most operations: throws IllegalStateException when no session exists, that is,
     * before start or after cancel.
     */
    private void ensureStarted() {
        if (currentCalibration == null) {
            throw new IllegalStateException("You must invoke start before invoke any operation. If cancel is " +
                    "invoked then the calibration is no longer valid, so most of the operations over the calibration " +
                    "will dispatch an IllegalArgumentException, check JavaDoc");
        }
    }
}
