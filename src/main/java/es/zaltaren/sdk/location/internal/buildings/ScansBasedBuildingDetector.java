/*
 * Runs building detection from scans: it wraps a ScansBuildingDetector, stores the building
 * identifier it reports and starts a new scan round 10 seconds after each detection. start()
 * clears earlier state, creates the Handler and begins a round. Each detection stores the id and
 * posts a TimeoutRunnable that calls startScanning again, so detections repeat in a cycle while
 * the detector runs. stop() removes pending runnables, stops the scanner and clears the id and
 * flag. The Handler is created with the no-argument constructor, so start() must run on a thread
 * that has a Looper.
 */
package es.zaltaren.sdk.location.internal.buildings;

import android.os.Handler;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.OutdoorLocationOptions;
import es.zaltaren.sdk.location.internal.buildingdetection.BuildingDetector;
import es.zaltaren.sdk.location.internal.buildingdetection.ScansBuildingDetector;
import es.zaltaren.sdk.location.internal.debug.DebugLogger;
import es.zaltaren.sdk.location.internal.scan.BeaconScanApi;

public final class ScansBasedBuildingDetector {

    public static final BuildingDetectorCompanion companion = new BuildingDetectorCompanion();
    private static final String TAG = ScansBasedBuildingDetector.class.getSimpleName();

    /**
     * Delay between a detection and the next scan round; the constructor fixes it at 10000 ms.
     */
    private final long timeoutMillis;
    /**
     * Newest identifier reported by the listener; null after start() and after stop() until a
     * detection arrives.
     */
    public String buildingId;
    public final ScansBuildingDetector scanner;
    /**
     * Null before start() and after stop(); scheduleTimeout checks it, so a detection that arrives
     * after stop() schedules nothing.
     */
    private Handler handler;
    public boolean detecting;

    private ScansBasedBuildingDetector(ScansBuildingDetector scanner) {
        this.scanner = scanner;
        this.timeoutMillis = 10000L;
    }

    /**
     * Builds the scan detector from the given options, scanner and logger, with aps read through
     * ZaltarenSdkInternal.modelApsDao().
     */
    public static final ScansBasedBuildingDetector create(
            OutdoorLocationOptions.BuildingDetector detector,
            BeaconScanApi scanner,
            DebugLogger debugLogger
    ) {
        BuildingDetector detectorAndBuilder = new BuildingDetector(ZaltarenSdkInternal.modelApsDao(), (byte) 0);
        // The options, the beacon scanner and the logger go to the inner detector; this wrapper
        // only adds the timing and the id tracking.
        final ScansBuildingDetector buildingDetector = new ScansBuildingDetector(
                detector, scanner, detectorAndBuilder, debugLogger);
        return new ScansBasedBuildingDetector(buildingDetector);
    }

    /**
     * Holds an explicit reference, so the posted runnable restarts scanning on the detector that
     * scheduled it.
     */
    private static class TimeoutRunnable implements Runnable {
        final ScansBasedBuildingDetector detector;

        TimeoutRunnable(ScansBasedBuildingDetector detector) {
            this.detector = detector;
        }

        public final void run() {
            startDetection(detector);
        }
    }

    public static final class BuildingDetectorCompanion {
        private BuildingDetectorCompanion() {
        }
    }

    /**
     * Begins one scan round and installs a new listener on every call, replacing the previous one.
     */
    private final void startScanning() {
        scanner.setListener(new ScansBuildingDetector.BuildingDetectionListener() {

            @Override
            public final void onBuildingDetected(String buildingIdentifier) {
                // Overwrites any earlier id and schedules the next round, so the id always
                // reflects the latest detection.
                setBuildingId(ScansBasedBuildingDetector.this, buildingIdentifier);
                scheduleTimeout(ScansBasedBuildingDetector.this);
            }
        });
        // Clears the inner detector's BLE and Wi-Fi buffers and its scan counter first, so a new
        // round does not mix in scans from the previous one.
        scanner.bleScans.clear();
        scanner.wifiScans.clear();
        scanner.scanCount = 0;
        scanner.scanner.startWithFilter(scanner.scanListener, BeaconScanApi.FilterOption.FilterNone.INSTANCE);
        scanner.scanner.startWithCheck(scanner.scanListener, BeaconScanApi.CheckOption.CheckNone.INSTANCE);
    }

    public final void start() {
        detecting = true;
        // Clears any id left from an earlier run, so callers see null until the first detection of
        // this run.
        buildingId = null;
        // A fresh Handler binds the timeouts to the calling thread's Looper; the no-argument
        // constructor throws if that thread has none.
        handler = new Handler();
        startScanning();
    }

    public final void stop() {
        if (handler != null) {
            // Passing null removes every pending TimeoutRunnable, so no scan round restarts after
            // stop().
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        scanner.stop();
        buildingId = null;
        detecting = false;
    }

    public static final String getTag() {
        return TAG;
    }

    public static final void setBuildingId(ScansBasedBuildingDetector detector, String
            buildingId) {
        detector.buildingId = buildingId;
    }

    public static final void startDetection(ScansBasedBuildingDetector detector) {
        detector.startScanning();
    }

    /**
     * Does nothing while the handler is null, that is before start() or after stop().
     */
    public static final void scheduleTimeout(ScansBasedBuildingDetector detector) {
        if (detector.handler != null) {
            detector.handler.postDelayed(new TimeoutRunnable(detector), detector.timeoutMillis);
        }

    }
}
