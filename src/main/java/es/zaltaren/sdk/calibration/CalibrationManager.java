/*
 * Declares the calibration API in three groups: a live session (start, adding, undoing and redoing
 * points, stop or cancel, isCalibrating), the calibration files on the device (save, the current
 * and saved ones, delete), and server operations on a building or floor. Session methods answer at
 * once with a CalibrationReport or a boolean, while every server operation reports through a
 * Handler instead of a return value.
 */
package es.zaltaren.sdk.calibration;

import es.zaltaren.sdk.model.calibration.CalibrationReport;
import es.zaltaren.sdk.model.calibration.LocalCalibration;
import es.zaltaren.sdk.model.calibration.RemoteCalibration;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.calibration.internal.CalibrationScans;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.utils.Handler;

import java.io.IOException;
import java.util.List;

/**
 * Records calibrations of a floor (a walk through points while the radios and sensors are
 * scanned), keeps them as files on the device, uploads them and manages the ones on the server.
 */
public interface CalibrationManager {

    /**
     * Takes the position measured from along with a request from CalibrationRequest.Builder, whose
     * build guarantees that a building and a floor are set.
     */
    void start(CalibrationRequest request, Coordinate initialPosition, CalibrationListener listener);

    boolean add(Coordinate coordinate);

    CalibrationReport undoPoint();

    CalibrationReport redoPoint();

    CalibrationReport removeLast();

    CalibrationReport stop();

    void cancel();

    void cancelOngoingCalibrationForWifiThrottling();

    boolean isCalibrating();

    /**
     * Can fail with IOException, because saving writes the calibration to a file.
     */
    LocalCalibration save() throws IOException;

    LocalCalibration getCurrentCalibration();

    List<LocalCalibration> getSavedCalibrations();

    void delete(List<LocalCalibration> localCalibrations);

    void upload(List<LocalCalibration> calibrationFiles, Handler<List<LocalCalibration>> handler);

    void fetchCalibrations(Building building, Handler<List<RemoteCalibration>> handler);

    void enableCalibrations(Building building, List<RemoteCalibration> calibrations, Handler<Object> handler);

    void disableCalibrations(Building building, List<RemoteCalibration> calibrations, Handler<Object> handler);

    void delete(Building building, List<RemoteCalibration> remoteCalibrations, Handler<Object> handler);

    void fetchActiveWifiScans(Floor floor, Handler<List<CalibrationScans>> handler);

    void fetchWifiScans(Floor floor, Handler<List<CalibrationScans>> handler);

    void fetchActiveBleScans(Floor floor, Handler<List<CalibrationScans>> handler);

    void fetchBleScans(Floor floor, Handler<List<CalibrationScans>> handler);

    void fetchActiveGtScans(Floor floor, Handler<List<CalibrationScans>> handler);

    void fetchGtScans(Floor floor, Handler<List<CalibrationScans>> handler);
}
