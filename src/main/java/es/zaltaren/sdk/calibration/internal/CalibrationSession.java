/*
 * Records one calibration. addPoint marks points on the floor, and the hub's sample callbacks file
 * each Wi-Fi, BLE, magnetic, inertial or pressure reading under the newest point and as a scan in
 * the calibration protobuf, widening the sensor metadata as types of data appear. The reading
 * callbacks take the manager's monitor, so they never interleave with the manager's session calls,
 * and the listener is reached only through posts to scanHandler.
 */
package es.zaltaren.sdk.calibration.internal;

import android.hardware.Sensor;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.calibration.CalibrationListener;
import es.zaltaren.sdk.calibration.CalibrationRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.error.impl.ErrorImpl;
import es.zaltaren.sdk.location.internal.sensing.data.AccelerometerData;
import es.zaltaren.sdk.location.internal.sensing.data.GyroscopeData;
import es.zaltaren.sdk.location.internal.sensing.data.MagnetometerData;
import es.zaltaren.sdk.location.internal.sensing.data.PressureData;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensor.common.PoseSample;
import es.zaltaren.sdk.location.internal.sensor.data.GtScanData;
import es.zaltaren.sdk.location.internal.sensor.data.SensorScanData;
import es.zaltaren.sdk.location.internal.sensor.sample.AccelerationSample;
import es.zaltaren.sdk.location.internal.sensor.sample.GyroscopeSample;
import es.zaltaren.sdk.location.internal.sensor.sample.LightSample;
import es.zaltaren.sdk.location.internal.sensor.sample.MagnetometerSample;
import es.zaltaren.sdk.location.internal.sensor.sample.PressureSample;
import es.zaltaren.sdk.location.internal.sensor.sample.ProximitySample;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;
import es.zaltaren.sdk.model.calibration.CalibrationReport;
import es.zaltaren.sdk.model.calibration.LocalCalibration;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.v1.proto.model.CalibrationProto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

/**
 * One calibration being recorded: the points marked on the floor and, while calibrating, every
 * reading the sensor hub passes on, kept both per point and as the scans of the calibration file.
 * Readings run under the manager's lock, as the manager's session calls do.
 */
final class CalibrationSession implements PhoneInHandDetector.Listener {

    /** A metadata message of the file, completed as readings come. */
    static final class Metadata<T> {
        /**
         * A mutable slot, so an immutable proto message can be swapped for a rebuilt copy, as
         * sensorMetadata does.
         */
        T data;

        Metadata(T data) {
            this.data = data;
        }
    }

    /** Code of the error that ends a calibration aborted by the Wi-Fi throttling. */
    static final int ERROR_ABORTED = 5001;

    final long deviceId;
    /**
     * Kept in the order marked; current() files readings under the last entry.
     */
    final ArrayList<CalibrationPoint> points;
    final String deviceModel;
    final CalibrationRequest request;
    /**
     * Every ranged beacon and Wi-Fi result passes through these caches as it arrives.
     */
    final TimedCache<Beacon> beaconCache;
    final TimedCache<ScanResult> wifiCache;
    private final CalibrationManagerImpl manager;

    /**
     * While false, current() returns null and every reading is dropped; abort clears it.
     */
    boolean calibrating;
    CalibrationListener listener;
    /** Epoch ms of the first point, 0 before it. */
    long startTime;
    Error lastError;
    /**
     * The newest point's coordinates, narrowed to float for the proto.
     */
    float lastX;
    float lastY;
    /** Where the listener is called; null once the session is cancelled. */
    Handler scanHandler = new Handler(Looper.getMainLooper());
    /** The points that count: undo and redo move it, the points themselves stay. */
    int pointCount;

    /**
     * Collects the file's scans in arrival order: GT scans from points and the rest from readings.
     */
    final CalibrationProto.Calibration.Builder calibrationBuilder = CalibrationProto.Calibration.newBuilder();
    final Metadata<CalibrationProto.DeviceMetadata> deviceMetadata;
    /**
     * Starts with every flag false, and each flag can only be turned on.
     */
    final Metadata<CalibrationProto.SensorMetadata> sensorMetadata =
            new Metadata<>(CalibrationProto.SensorMetadata.getDefaultInstance());
    final LocalCalibration calibration;

    CalibrationSession(long deviceId, ArrayList<CalibrationPoint> points, String deviceModel,
            CalibrationRequest request, TimedCache<Beacon> beaconCache, TimedCache<ScanResult> wifiCache,
            CalibrationManagerImpl manager) {
        this.deviceId = deviceId;
        this.points = points;
        this.deviceModel = deviceModel;
        this.request = request;
        this.beaconCache = beaconCache;
        this.wifiCache = wifiCache;
        this.manager = manager;
        String buildingId = request.getBuilding().getIdentifier();
        String floorId = request.getFloor().getIdentifier();
        calibrationBuilder.setBuildingId(buildingId).setFloorId(floorId);
        deviceMetadata = new Metadata<>(CalibrationProto.DeviceMetadata.newBuilder()
                .setDeviceId(deviceId).setDeviceModel(deviceModel).build());
        // The file name joins the building id, floor id, device id and the creation time in ms
        // with underscores, e.g. b_f_42_ followed by the ms; the path is relative.
        calibration = new LocalCalibration(new File(buildingId + "_" + floorId + "_" + deviceId + "_"
                + System.currentTimeMillis()));
    }

    /** Marks where the user stands now; the readings that follow belong to this point. */
    boolean addPoint(CartesianCoordinate position) {
        // Outside a recording no point is added, and false tells the caller so.
        if (!calibrating) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        CalibrationPoint point = new CalibrationPoint();
        // Closing the previous point at the moment the new one opens leaves no gap between their
        // time spans. The new point's initial position is where the previous one was marked, or
        // its own position for the first point.
        if (!points.isEmpty()) {
            CalibrationPoint previous = points.get(points.size() - 1);
            previous.endTimeMs = now;
            point.initialPosition = previous.position;
        } else {
            point.initialPosition = position;
        }
        point.startTimeMs = now;
        point.position = position;
        // The marked position is the ground-truth reading, kept per point and as a GT scan, which
        // buildReport leaves out of its scan count.
        point.gtScans.add(new GtScanData(now, position));
        points.add(point);
        // pointCount is reset to the whole list, so after an add every stored point counts again.
        pointCount = points.size();
        lastX = (float) position.getX();
        lastY = (float) position.getY();
        calibrationBuilder.addScans(scan(CalibrationProto.Scan.Type.GT, now)
                .setX(lastX).setY(lastY).setFloor(request.getFloor().getIdentifier()));
        notifyUpdate();
        return true;
    }

    /** Ends the recording with an error, e.g. when the Wi-Fi scans are throttled. */
    void abort() {
        // Takes the manager's monitor like the reading callbacks, so no reading is filed while the
        // abort is half done.
        synchronized (manager) {
            calibrating = false;
            lastError = new ErrorImpl.Builder().domain(Error.Domain.CALIBRATION).code(ERROR_ABORTED)
                    .message("Calibration aborted: Wi-Fi scans are throttled").build();
            // The error and listener are copied to finals before posting, so the main-thread
            // callback sees them as they were at abort time even if the fields change later.
            final Error error = lastError;
            final CalibrationListener target = listener;
            if (scanHandler != null && target != null) {
                scanHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.onCalibrationError(error);
                    }
                });
            }
        }
    }

    boolean isValid() {
        // Valid only with no error and at least two counted points, e.g. a single point or an
        // aborted run of ten points is invalid.
        return lastError == null && pointCount >= 2;
    }

    CalibrationReport buildReport() {
        List<CartesianCoordinate> positions = new ArrayList<>();
        // Only the first pointCount points are listed, capped at the list size, so undone points
        // drop out of the report while staying in the list.
        for (int i = 0; i < pointCount && i < points.size(); i++) {
            positions.add(points.get(i).position);
        }
        int scans = 0;
        // The count covers every reading type but not the GT scans from points, e.g. 3 points with
        // 2 Wi-Fi scans and 1 BLE scan give 3.
        for (CalibrationProto.Scan scan : calibrationBuilder.getScansList()) {
            if (scan.getType() != CalibrationProto.Scan.Type.GT) {
                scans++;
            }
        }
        return new CalibrationReport(positions, scans, isValid());
    }

    private void notifyUpdate() {
        final CalibrationListener target = listener;
        if (scanHandler != null && target != null) {
            // The report is built on the calling thread under the lock, so the posted callback
            // gets a snapshot instead of reading live state on the main thread.
            final CalibrationReport report = buildReport();
            scanHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.onCalibrationUpdate(report);
                }
            });
        }
    }

    private static CalibrationProto.Scan.Builder scan(CalibrationProto.Scan.Type type, long timestamp) {
        return CalibrationProto.Scan.newBuilder().setType(type).setTimestamp(timestamp);
    }

    /** The point readings now belong to, or null when nothing is being recorded. */
    private CalibrationPoint current() {
        // Readings go to the newest stored point; before the first point or once recording stops,
        // this is null.
        return calibrating && !points.isEmpty() ? points.get(points.size() - 1) : null;
    }

    private void sensorMetadata(boolean wifi, boolean ble, boolean magnetometer, boolean barometer) {
        CalibrationProto.SensorMetadata data = sensorMetadata.data;
        // Each flag is ORed with its old value, so once a type has been seen the metadata keeps
        // saying so; e.g. a later call with all four false changes nothing.
        sensorMetadata.data = data.toBuilder().setHasWifi(data.getHasWifi() || wifi).setHasBle(data.getHasBle() || ble)
                .setHasMagnetometer(data.getHasMagnetometer() || magnetometer)
                .setHasBarometer(data.getHasBarometer() || barometer).build();
    }

    @Override
    public void onSample(WifiScanData sample) {
        synchronized (manager) {
            CalibrationPoint point = current();
            if (point == null) {
                return;
            }
            point.wifiScans.add(sample);
            CalibrationProto.Scan.Builder scan = scan(CalibrationProto.Scan.Type.WIFI, sample.getTimestamp());
            for (ScanResult result : sample.getScanResults()) {
                wifiCache.add(result);
                // A BSSID such as aa:bb:cc:dd:ee:ff loses its colons and is parsed as hex, giving
                // the 48-bit address as a long.
                scan.addReadings(CalibrationProto.Scan.Reading.newBuilder()
                        .setMac(Long.parseLong(result.BSSID.replace(":", ""), 16)).setRssi(result.level));
            }
            calibrationBuilder.addScans(scan);
            sensorMetadata(true, false, false, false);
            notifyUpdate();
        }
    }

    /**
     * Every ranged beacon is a BLE reading (by its address); those of the calibrated building's
     * beacon filters are also a BEACON reading (by major and minor).
     */
    @Override
    public void onSample(BleScanData sample) {
        synchronized (manager) {
            CalibrationPoint point = current();
            if (point == null) {
                return;
            }
            point.bleScans.add(sample);
            CalibrationProto.Scan.Builder ble = scan(CalibrationProto.Scan.Type.BLE, sample.getTimestamp());
            CalibrationProto.Scan.Builder beacons = scan(CalibrationProto.Scan.Type.BEACON, sample.getTimestamp());
            List<Beacon> filtered = new ArrayList<>();
            for (Beacon beacon : sample.getBeacons()) {
                beaconCache.add(beacon);
                // A beacon without a Bluetooth address gets no BLE reading but can still match a
                // filter below.
                if (beacon.getBluetoothAddress() != null) {
                    ble.addReadings(CalibrationProto.Scan.Reading.newBuilder()
                            .setMac(Long.parseLong(beacon.getBluetoothAddress().replace(":", ""), 16))
                            .setRssi(beacon.getRssi()));
                }
                for (Region region : ScanSettings.getInstance().beaconFilters) {
                    if (region.matchesBeacon(beacon)) {
                        filtered.add(beacon);
                        // The BEACON reading keys a beacon by its major shifted above a 16-bit
                        // minor, e.g. major 3 and minor 7 give 3 × 65536 + 7 = 196615.
                        beacons.addReadings(CalibrationProto.Scan.Reading.newBuilder()
                                .setMac(((long) beacon.getId2().toInt() << 16) | beacon.getId3().toInt())
                                .setRssi(beacon.getRssi()));
                        // A beacon matching several filters still gets a single BEACON reading.
                        break;
                    }
                }
            }
            // The BLE scan is written even with no readings, while the BEACON scan and the
            // per-point beacon list are added only when some beacon matched.
            calibrationBuilder.addScans(ble);
            if (!filtered.isEmpty()) {
                point.beaconScans.add(new BleScanData(sample.getTimestamp(), filtered));
                calibrationBuilder.addScans(beacons);
            }
            sensorMetadata(false, true, false, false);
            notifyUpdate();
        }
    }

    @Override
    public void onSample(MagnetometerSample sample) {
        synchronized (manager) {
            CalibrationPoint point = current();
            // Only MagnetometerData carries the values written here; other magnetometer samples
            // are ignored.
            if (point == null || !(sample instanceof MagnetometerData)) {
                return;
            }
            MagnetometerData data = (MagnetometerData) sample;
            point.magneticScans.add(data);
            CalibrationProto.Scan.Builder scan = scan(CalibrationProto.Scan.Type.MAGNETIC, data.timestamp)
                    .setSensorType(Sensor.TYPE_MAGNETIC_FIELD);
            for (float value : data.values) {
                scan.addValues(value);
            }
            // Unlike Wi-Fi and BLE readings, magnetic and sensor readings don't notify the
            // listener, so no report is rebuilt for each of these samples.
            calibrationBuilder.addScans(scan);
            sensorMetadata(false, false, true, false);
        }
    }

    @Override
    public void onSample(AccelerationSample sample) {
        // Accelerometer, gyroscope and pressure data are turned into one SensorScanData shape and
        // share recordSensor.
        if (sample instanceof AccelerometerData) {
            AccelerometerData data = (AccelerometerData) sample;
            recordSensor(new SensorScanData(data.timestamp, Sensor.TYPE_ACCELEROMETER, data.values));
        }
    }

    @Override
    public void onSample(GyroscopeSample sample) {
        if (sample instanceof GyroscopeData) {
            GyroscopeData data = (GyroscopeData) sample;
            // The gyroscope data carries its own sensor type, so the type written follows the
            // sample rather than a fixed constant.
            recordSensor(new SensorScanData(data.timestamp, data.type, data.values));
        }
    }

    @Override
    public void onSample(PressureSample sample) {
        if (sample instanceof PressureData) {
            PressureData data = (PressureData) sample;
            // Pressure is a single value, wrapped in a one-element array to match the other
            // sensors.
            recordSensor(new SensorScanData(data.timestamp, Sensor.TYPE_PRESSURE, new float[]{data.pressure}));
        }
    }

    private void recordSensor(SensorScanData data) {
        synchronized (manager) {
            CalibrationPoint point = current();
            if (point == null) {
                return;
            }
            point.sensorScans.add(data);
            CalibrationProto.Scan.Builder scan = scan(CalibrationProto.Scan.Type.SENSOR, data.timestamp)
                    .setSensorType(data.type);
            for (float value : data.values) {
                scan.addValues(value);
            }
            calibrationBuilder.addScans(scan);
            // Only pressure readings turn on the barometer flag; other sensor readings leave the
            // metadata as it is.
            sensorMetadata(false, false, false, data.type == Sensor.TYPE_PRESSURE);
        }
    }

    /**
     * Light, proximity and pose samples are not recorded by the session.
     */
    @Override
    public void onSample(LightSample sample) {
    }

    @Override
    public void onSample(ProximitySample sample) {
    }

    @Override
    public void onSample(PoseSample sample) {
    }
}
