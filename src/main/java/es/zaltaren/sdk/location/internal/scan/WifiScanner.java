/*
 * Periodically requests Wi-Fi scans, caches the strongest recent reading per BSSID and delivers
 * filtered, strength-sorted results to one listener and an optional debug broadcaster. start picks
 * the interval from the OS level and settings, registers this receiver for scan-result broadcasts
 * and schedules ScanRepeater, which reposts itself and calls scan. onReceive drops expired cache
 * entries, merges the new batch and forwards what remains. With throttled set, a Throttler counts
 * failed scan requests and, after repeated failures, lengthens the interval.
 */
package es.zaltaren.sdk.location.internal.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.RequestWifiScanAlwaysAvailableActivity;
import es.zaltaren.sdk.internal.debug.sensor.WifiScansBroadcaster;
import es.zaltaren.sdk.internal.permissions.WifiPermissionUtils;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;
import es.zaltaren.sdk.utils.location.status.StatusReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WifiScanner extends BroadcastReceiver {

    private static final String TAG = WifiScanner.class.getSimpleName();

    private Map<String, ScanResult> resultsByBssid = new HashMap<>();

    private final Context context;
    private final ScanSettings scanSettings;
    private final WifiScansBroadcaster wifiScansBroadcaster;

    private WifiManager wifiManager;
    /**
     * Wall-clock time of the first scan request since the last delivered batch; 0 means no request
     * is pending, and onReceive ignores broadcasts then.
     */
    private long scanStartTime;

    private long scanDurationMillis;
    private ScanListener listener;

    private boolean running = false;

    /**
     * handler and scanIntervalMillis are package-visible because ScanRepeater reads them on each
     * cycle; start creates the handler on the main looper.
     */
    Handler handler;
    int scanIntervalMillis = 2000;

    private Throttler.ThrottleCallback throttleCallback = new Throttler.ThrottleCallback() {
        @Override
        public void onThrottled() {
            // ScanRepeater picks up the longer interval at its next repost. An ongoing calibration
            // is cancelled; otherwise the throttled status is reported if location is running.
            // Clearing throttled stops failure counting, so this fires at most once per start.
            scanIntervalMillis = 31000;
            if (ZaltarenSdk.calibrationManager().isCalibrating()) {
                ZaltarenSdk.calibrationManager().cancelOngoingCalibrationForWifiThrottling();
            } else if (ZaltarenSdk.locationManager().isRunning()) {
                StatusReporter.report(LocationStatus.WIFI_SCAN_THROTTLED);
            }
            throttled = false;
        }
    };

    private Throttler throttler;
    private boolean throttled = false;
    private WifiManager.WifiLock wifiLock;


    public WifiScanner(Context context, ScanSettings scanSettings, WifiScansBroadcaster wifiScansBroadcaster) {
        this.context = context;
        this.scanSettings = scanSettings;
        this.wifiScansBroadcaster = wifiScansBroadcaster;

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "WifiLock");

        throttler = new Throttler(throttleCallback);
    }

    private static long resultAgeMillis(long currentTime, ScanResult result) {
        // Below API 17, ScanResult has no timestamp, so the age is 0 and cached results never
        // expire.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 0;
        }
        // The timestamp is in microseconds since boot, and dividing by 1000 matches
        // SystemClock.elapsedRealtime: 5,000,000 at time 7000 gives an age of 2000 ms.
        return currentTime - (result.timestamp / 1000);
    }

    /**
     * Copies of the results with the last character of each BSSID replaced with '0':
     * "aa:bb:cc:dd:ee:f3" becomes "aa:bb:cc:dd:ee:f0". The given results, which other listeners
     * and the cache share, stay as they are. An empty BSSID makes substring throw.
     */
    public static List<ScanResult> normalizeBssids(List<ScanResult> scanResultList) {
        List<ScanResult> normalized = new ArrayList<>();
        for (ScanResult result : scanResultList) {
            Parcel parcel = Parcel.obtain();
            result.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            ScanResult r = ScanResult.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            r.BSSID = r.BSSID.substring(0, r.BSSID.length() - 1) + '0';
            normalized.add(r);
        }
        return normalized;
    }

    private void removeExpiredResults(long currentTime) {
        List<String> bssidList = new ArrayList<>();
        for (Map.Entry<String, ScanResult> entry : resultsByBssid.entrySet()) {
            if (isExpired(currentTime, entry.getValue())) {
                bssidList.add(entry.getKey());
            }
        }
        for(String bssid : bssidList) {
            resultsByBssid.remove(bssid);
        }
    }

    private void updateResults(List<ScanResult> scanResults) {
        for (ScanResult r : scanResults) {
            ScanResult previousScan = resultsByBssid.get(r.BSSID);
            // Keeps the stronger reading: a cached -60 is not replaced by a new -70 until the
            // cached one expires and is removed beforehand.
            if (previousScan == null || r.level > previousScan.level) {
                resultsByBssid.put(r.BSSID, r);
            }
        }
    }

    private boolean isExpired(long currentTime, ScanResult r) {
        // The window is the larger of the interval and the last scan duration: an interval of 2000
        // and a duration of 3500 drop results older than 3500 ms.
        return resultAgeMillis(currentTime, r) > Math.max(scanIntervalMillis, scanDurationMillis);
    }

    final void scan() {
        boolean success = false;
        // The availability prompt and Wi-Fi enabling run only while running with Wi-Fi allowed,
        // but the scan below is requested in every case.
        if (running && ScanSettings.isWifiEnabled()) {
            boolean skipScanRequest = WifiPermissionUtils.shouldSkipScanRequest(context);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                success = false;
            } else {
                success = wifiManager.isScanAlwaysAvailable();
                // The prompt opens only when it is not already showing and the permission helper
                // does not ask to skip; NEW_TASK is needed when the context is not an activity.
                if (!success
                        && !skipScanRequest
                        && !RequestWifiScanAlwaysAvailableActivity.isShowing()) {
                    // Start the RequestWifiScanAlwaysAvailableActivity.
                    Intent enableWifiIntent = new Intent(context, RequestWifiScanAlwaysAvailableActivity.class);
                    enableWifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(enableWifiIntent);
                }
            }
            // Without always-available scanning, Wi-Fi itself is switched on so that scans can
            // run; below API 18 this is the only route.
            if (!success && !wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        }

        // Only the first request since the last batch sets the time, so the duration spans
        // repeated unanswered requests.
        if (scanStartTime == 0) {
            scanStartTime = System.currentTimeMillis();
        }

        boolean started = wifiManager.startScan();

        // Count consecutive failed scans while throttling is being watched
        if (throttled) {
            Throttler t = throttler;
            if (started) {
                t.failedScans = 0;
            } else {
                t.failedScans++;
                // Three consecutive failures trigger the callback: at a count of 3, the counter
                // resets and onThrottled runs, and any success resets the count.
                if (t.failedScans > 2) {
                    t.failedScans = 0;
                    t.callback.onThrottled();
                }
            }
        }

    }

    public synchronized void start(ScanListener listener) {
        // The listener is replaced even when already running; the rest of start is then skipped.
        this.listener = listener;
        if (running) {
            return;
        }
        if (ScanSettings.isWifiEnabled()) {
            ScanSettings.getInstance();
            boolean useMinimumScanTuner = ScanSettings.isMinimumScanTunerEnabled();
            // API 28 always uses 31 s; above it, 31 s unless the minimum scan tuner is on;
            // otherwise 2 s with BLE or 950 ms without.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P || (Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                    && !useMinimumScanTuner)) {
                // Wi-Fi scanning is throttled: use a long interval between scans
                scanIntervalMillis = 31000;
            } else {
                if (ScanSettings.isBleEnabled()) {
                    scanIntervalMillis = 2000;
                } else {
                    scanIntervalMillis = 950;
                }
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // Failure counting applies only above API 28 with the tuner enabled.
                this.throttled = useMinimumScanTuner;
            }
            resultsByBssid.clear();
            // running is set before the first scan() so that its checks run; the receiver is
            // registered first so that scan's broadcast is caught, and scanStartTime is reset so
            // scan() stamps it.
            running = true;
            wifiLock.acquire();
            context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            scanStartTime = 0;
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new ScanRepeater(this), scanIntervalMillis);

            scan();
        }
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        // A running scanner is stopped even when the Wi-Fi setting changed since start(). Any
        // exception ends this block early, and the steps after the failing call do not run.
        try {
            context.unregisterReceiver(this);
            handler.removeCallbacksAndMessages(null);
            this.throttler.failedScans = 0;
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            running = false;
            resultsByBssid.clear();
        } catch (Exception e) {
            // no-op
        }
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (scanStartTime == 0) {
            return;
        }

        long now = System.currentTimeMillis();
        scanDurationMillis  = now - scanStartTime;
        if (scanDurationMillis < 0) {
            scanDurationMillis = 0;
        }

        boolean resultsUpdated = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, a broadcast without fresh results is discarded and the pending
            // request is cleared.
            resultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        }
        if (!resultsUpdated) {
            scanStartTime = 0;
            return;
        }
        // Time since boot, the base of ScanResult.timestamp, is used for ageing; wall-clock now is
        // used for duration and broadcasting.
        long rightNow = SystemClock.elapsedRealtime();

        List<ScanResult> scanResults = wifiManager.getScanResults();
        List<ScanResult> useScanResults = new ArrayList<>();

        removeExpiredResults(rightNow);
        updateResults(scanResults);

        // Keep only recent results with a plausible signal level
        for (ScanResult r : resultsByBssid.values()) {
            boolean expired = isExpired(rightNow, r);
            // Expiry is checked again because newly merged results can already be old; levels must
            // lie strictly between -100 and -30 dBm.
            if (!expired && r.level < -30 && r.level > -100) {
                useScanResults.add(r);
            }
        }

        Collections.sort(useScanResults, new SignalStrengthComparator(this));

        if (listener != null) {
            listener.onScanResults(new WifiScanData(System.currentTimeMillis(), useScanResults));
        }
        if (wifiScansBroadcaster != null) {
            wifiScansBroadcaster.send(now, useScanResults);
        }
        // Resetting makes the next request start a new duration measurement and makes unrequested
        // broadcasts be ignored.
        scanStartTime = 0;
    }

    public interface ScanListener {
        void onScanResults(WifiScanData scanData);
    }
}
