package es.zaltaren.sdk.location.internal.sensor;

import android.content.Context;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.internal.ar.ArSessionController;
import es.zaltaren.sdk.location.internal.scan.BeaconScanApi;
import es.zaltaren.sdk.location.internal.scan.GpsListener;
import es.zaltaren.sdk.location.internal.scan.GuardedScanner;
import es.zaltaren.sdk.location.internal.scan.SensorDataListener;
import es.zaltaren.sdk.location.internal.scan.UnifiedScanner;
import es.zaltaren.sdk.location.internal.sensor.device.SensorCollector;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.location.internal.sensors.scan.ScanModes;
import es.zaltaren.sdk.model.location.BeaconFilter;

import org.altbeacon.beacon.Identifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns what positioning listens to while a request runs: the radio scans (BLE with the request's
 * beacon filter, Wi-Fi), the AR camera, GPS and the motion sensors, all feeding the
 * {@link PhoneInHandDetector}. SAVING means they were paused while the device is still.
 */
public final class SensorHub {

    public enum State {
        STOPPED,
        STARTED,
        SAVING
    }

    public State state = State.STOPPED;
    public final RadioScanner scanner;
    public final ArSessionController arController;
    public final GpsScanner gpsScanner;
    public final SensorCollector sensorCollector;

    public SensorHub(Context context, UnifiedScanner unifiedScanner, ErrorListener errorListener) {
        this.scanner = new RadioScanner(new GuardedScanner(unifiedScanner, ScanSettings.getInstance()));
        this.arController = ArSessionController.create(context, errorListener);
        this.gpsScanner = new GpsScanner(new GpsListener(context, ScanSettings.getInstance()));
        this.sensorCollector = new SensorCollector(context, new SensorDataListener(false));
    }

    /**
     * Applies the request to the scan settings and starts everything it asks for.
     */
    public void start(LocationRequest request) {
        ScanSettings.configure(request.useWifi(), request.useBle(), request.useGps(), request.useForegroundService());
        ScanSettings.setMotionMode(request.getMotionMode());
        List<Identifier> uuids = new ArrayList<>();
        for (BeaconFilter filter : request.getBeaconFilters()) {
            uuids.add(Identifier.parse(filter.getUuid()));
        }
        scanner.filter = uuids.isEmpty()
                ? BeaconScanApi.FilterOption.FilterNone.INSTANCE
                : new BeaconScanApi.FilterOption.FilterCustomLayouts(uuids);
        scanner.start(ScanModes.DEFAULT, ScanSettings.getScanPeriod(), ScanSettings.getScanInterval(),
                ScanSettings.getScanTimeout());
        arController.start();
        gpsScanner.start();
        sensorCollector.register();
        state = State.STARTED;
    }

    public void stop() {
        scanner.stop();
        arController.stop();
        gpsScanner.stop();
        sensorCollector.unregister();
        state = State.STOPPED;
    }

    /**
     * The BLE and Wi-Fi scans, delivered to the sensor hub. Periods come from the scan settings
     * that the scanners read themselves.
     */
    public static final class RadioScanner {
        private final BeaconScanApi scanApi;
        BeaconScanApi.FilterOption filter = BeaconScanApi.FilterOption.FilterNone.INSTANCE;

        RadioScanner(BeaconScanApi scanApi) {
            this.scanApi = scanApi;
        }

        public void start(ScanModes modes, int period, int interval, int timeout) {
            PhoneInHandDetector hub = PhoneInHandDetector.getInstance();
            scanApi.startWithFilter(hub, filter);
            scanApi.startWithCheck(hub, BeaconScanApi.CheckOption.CheckNone.INSTANCE);
            scanApi.startForeground(ScanModes.foregroundNotification, ScanSettings.isWifiEnabled(),
                    ScanSettings.isBleEnabled(), ScanSettings.isForegroundScanning());
        }

        public void stop() {
            // start(listener) removes the listener from the scanners
            scanApi.start(PhoneInHandDetector.getInstance());
            scanApi.stop();
        }
    }

    /**
     * GPS fixes and satellite status, delivered to the sensor hub.
     */
    public static final class GpsScanner {
        private final GpsListener listener;

        GpsScanner(GpsListener listener) {
            this.listener = listener;
        }

        public void start() {
            listener.startUpdates();
        }

        public void stop() {
            listener.stopUpdates();
        }
    }
}
