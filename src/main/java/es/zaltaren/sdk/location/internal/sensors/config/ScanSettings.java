package es.zaltaren.sdk.location.internal.sensors.config;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.OutdoorLocationOptions;

/**
 * What the sensor layer scans and how, set from the running location request. One instance; the
 * values are read statically by the scanners, the listeners and the hub.
 */
public final class ScanSettings {

    private static final ScanSettings INSTANCE = new ScanSettings();

    private static boolean wifiEnabled = true;
    private static boolean bleEnabled = true;
    private static boolean gpsEnabled = true;
    private static boolean minimumScanTunerEnabled = false;
    private static boolean continuousScanning = true;
    private static boolean foregroundScanning = false;
    private static boolean motionDetection = true;
    private static boolean virtualMacEnabled = false;
    private static LocationRequest.MotionMode motionMode = LocationRequest.MotionMode.BY_FOOT;

    /**
     * The running request's outdoor options, which the GNSS classifier is configured from.
     */
    public OutdoorLocationOptions classifierSettings = new OutdoorLocationOptions();

    private ScanSettings() {
    }

    public static ScanSettings getInstance() {
        return INSTANCE;
    }

    public static ScanSettings current() {
        return INSTANCE;
    }

    public static ScanSettings createDefault() {
        return INSTANCE;
    }

    /**
     * Called when a request starts: the radios it asks for and whether scanning keeps running in
     * a foreground service.
     */
    public static void configure(boolean useWifi, boolean useBle, boolean useGps, boolean foreground) {
        wifiEnabled = useWifi;
        bleEnabled = useBle;
        gpsEnabled = useGps;
        foregroundScanning = foreground;
    }

    public static boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public static boolean isBleEnabled() {
        return bleEnabled;
    }

    public static boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public static boolean isMinimumScanTunerEnabled() {
        return minimumScanTunerEnabled;
    }

    public static boolean isContinuousScanning() {
        return continuousScanning;
    }

    public static boolean isForegroundScanning() {
        return foregroundScanning;
    }

    public static boolean useMotionDetection() {
        return motionDetection;
    }

    public static LocationRequest.MotionMode getMotionMode() {
        return motionMode;
    }

    public static void setMotionMode(LocationRequest.MotionMode mode) {
        motionMode = mode;
    }

    /**
     * Milliseconds of each BLE scan, between scans (0: back to back), and before a scan with no
     * answer is given up.
     */
    public static int getScanPeriod() {
        return 1500;
    }

    public static int getScanInterval() {
        return 0;
    }

    public static int getScanTimeout() {
        return 30000;
    }

    /**
     * The beacons to range (one region per UUID), set by a running calibration.
     */
    public java.util.List<org.altbeacon.beacon.Region> beaconFilters = new java.util.ArrayList<>();

    public static void setVirtualMacEnabled(boolean enabled) {
        virtualMacEnabled = enabled;
    }

    public static boolean isVirtualMacActive() {
        return virtualMacEnabled;
    }
}
