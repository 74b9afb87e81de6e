/*
 * Combines one WifiScanner and one BeaconScanner and fans their results out to registered
 * listeners. startForeground starts the underlying scanners once and records which ones it used;
 * startWithFilter adds a BLE registration, startWithCheck adds a Wi-Fi registration, and start
 * removes every registration of a listener from both lists. Scan callbacks pass through
 * dispatchBleScan and dispatchWifiScan, which hold the same object lock as registration, so the
 * lists cannot change while they are iterated. stop ends scanning for the sensors chosen at the
 * last start.
 */
package es.zaltaren.sdk.location.internal.scan;

import android.app.Notification;
import android.content.Context;
import android.net.wifi.ScanResult;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.debug.sensor.BleScansBroadcaster;
import es.zaltaren.sdk.internal.debug.sensor.WifiScansBroadcaster;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;

import org.altbeacon.beacon.Beacon;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public class UnifiedScanner implements BeaconScanApi {

    private static final String TAG = UnifiedScanner.class.getSimpleName();

    public static UnifiedScanner create(Context context) {
        return new UnifiedScanner(context);
    }

    private final WifiScanner wifiScanner;

    private final BeaconScanner bleScanner;

    /**
     * running makes a second startForeground do nothing; useBle and useWifi record what that start
     * began, so that stop ends the same sensors regardless of the current settings.
     */
    private boolean running, useBle, useWifi;

    /**
     * The lists allow duplicates: registering the same listener twice delivers each scan to it
     * twice until start removes both entries.
     */
    private final List<ListenerConfiguration> bleListeners;
    private final List<ListenerWithCheck> wifiListeners;

    private UnifiedScanner(Context context) {
        wifiScanner = new WifiScanner(context, ScanSettings.getInstance(), new WifiScansBroadcaster(ZaltarenSdkInternal.getBroadcaster()));
        bleScanner = new BeaconScanner(context, new BleScansBroadcaster(ZaltarenSdkInternal.getBroadcaster()), BleNotAvailableCallback.INSTANCE);
        bleListeners = new ArrayList<>();
        wifiListeners = new ArrayList<>();
    }

    private synchronized void dispatchBleScan(BleScanData data) {
        for (ListenerConfiguration configuration : bleListeners) {
            BleScanData dataToSend;
            // Custom-layout filters get a new BleScanData with the same timestamp and only the
            // beacons that BeaconScanner.filterBeaconsByUuid keeps; listeners with FilterNone
            // still get the full data.
            if (configuration.filter instanceof FilterOption.FilterCustomLayouts) {
                List<Beacon> beacons = BeaconScanner.filterBeaconsByUuid(data.getBeacons(), ((FilterOption.FilterCustomLayouts) configuration.filter).customLayouts);
                new StringBuilder("notify: ").append(beacons.size()).append(" beacons after filtering");
                dataToSend = new BleScanData(data.getTimestamp(), beacons);
            } else if (configuration.filter instanceof FilterOption.FilterNone) {
                dataToSend = data;
            } else {
                // Any other FilterOption subtype aborts the dispatch, and listeners later in the
                // list miss this scan.
                throw new NoWhenBranchMatchedException();
            }
            configuration.listener.onBeaconsRanged(dataToSend);
        }
    }

    private synchronized void dispatchWifiScan(WifiScanData data) {
        for (ListenerWithCheck configuration : wifiListeners) {
            WifiScanData dataToSend;
            // normalizeBssids rewrites copies, so listeners later in this loop that share the same
            // data still see the BSSIDs as scanned.
            if (configuration.checkOption instanceof CheckOption.CheckWifiVirtualMacSupport) {
                // Only listeners whose check reports virtual MAC support get normalized BSSIDs;
                // all others get the data unchanged.
                boolean devicePatched = ((CheckOption.CheckWifiVirtualMacSupport) configuration.checkOption).wifiVirtualMacEnabled;
                if (devicePatched) {
                    List<ScanResult> normalizedResults = WifiScanner.normalizeBssids(data.getScanResults());
                    dataToSend = new WifiScanData(data.getTimestamp(), normalizedResults);
                } else {
                    dataToSend = data;
                }
            } else if (configuration.checkOption instanceof CheckOption.CheckNone) {
                dataToSend = data;
            } else {
                throw new NoWhenBranchMatchedException();
            }
            configuration.listener.onPositionResult(dataToSend);
        }
    }

    @Override
    public final void stop() {
        running = false;
        if (useWifi) {
            wifiScanner.stop();
        }
        if (useBle) {
            bleScanner.stopScanning();
            bleScanner.destroy();
        }
    }

    @Override
    public final void startForeground(Notification serviceNotification, boolean useWifi, boolean useBle, boolean useBluetoothMonitor) {
        // A call made while running is ignored entirely, including its notification and flags,
        // until stop clears running.
        if (this.running) {
            return;
        }
        this.running = true;
        this.useWifi = useWifi;
        this.useBle = useBle;

        // With a notification, the BLE scanner runs as foreground scanning; without one, it only
        // binds the beacon service. Either happens even when useBle is false.
        if (serviceNotification != null) {
            this.bleScanner.startForegroundScanning(serviceNotification);
        } else {
            this.bleScanner.ensureBeaconServiceBound();
        }

        if (useWifi) this.wifiScanner.start(wifiScanListener);
        if (useBle) this.bleScanner.startScanning(bleScanListener, useBluetoothMonitor);
    }

    @Override
    public final synchronized void start(ScanResultListener listener) {
        // Only unregisters: every registration equal to the listener is removed from both lists,
        // and the underlying scanners keep running.
        CollectionsKt.removeAll(bleListeners, new BleListenerFilter(listener));
        CollectionsKt.removeAll(wifiListeners, new WifiListenerFilter(listener));
    }

    @Override
    public final synchronized void startWithFilter(ScanResultListener listener, FilterOption filterOption) {
        this.bleListeners.add(new ListenerConfiguration(listener, filterOption));
    }

    @Override
    public final synchronized void startWithCheck(ScanResultListener listener, CheckOption checkOption) {
        this.wifiListeners.add(new ListenerWithCheck(listener, checkOption));
    }

    /**
     * These adapters route the sensor callbacks into the synchronized dispatch methods.
     */
    private final WifiScanner.ScanListener wifiScanListener = new WifiScanner.ScanListener() {
        @Override public final void onScanResults(WifiScanData scanData) {
            dispatchWifiScan(scanData);
        }
    };

    private final BeaconScanner.ScanListener bleScanListener = new BeaconScanner.ScanListener() {
        @Override
        public final void onBeaconsRanged(BleScanData data) {
            dispatchBleScan(data);
        }
    };
}
