/*
 * Wraps UnifiedScanner and gates each call on the static ScanSettings flags. When continuous
 * scanning is off (restricted), registering a listener first starts the underlying scanners in
 * foreground with the module's notification and the current Wi-Fi, BLE and foreground flags, and
 * removing a listener stops every scanner. Filtered BLE registrations need BLE enabled and checked
 * Wi-Fi registrations need Wi-Fi enabled; otherwise the call does nothing.
 */
package es.zaltaren.sdk.location.internal.scan;

import android.app.Notification;

import es.zaltaren.sdk.location.internal.sensors.scan.ScanModes;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;

public final class GuardedScanner implements BeaconScanApi {

    private final UnifiedScanner scanner;
    private final ScanSettings scanSettings;

    public GuardedScanner(UnifiedScanner scanner, ScanSettings scanSettings) {
        this.scanner = scanner;
        this.scanSettings = scanSettings;
    }

    private boolean isRestricted() {
        return !ScanSettings.isContinuousScanning();
    }

    @Override
    public final void stop() {
        scanner.stop();
    }

    @Override
    public final void startForeground(Notification serviceNotification, boolean useWifi, boolean useBle, boolean useBluetoothMonitor) {
        scanner.startForeground(serviceNotification, useWifi, useBle, useBluetoothMonitor);
    }

    @Override
    public final void start(ScanResultListener listener) {
        // The listener's registrations are removed first; in restricted mode the scanners are then
        // stopped, even when other listeners are still registered.
        scanner.start(listener);
        if (isRestricted()) {
            scanner.stop();
        }
    }

    @Override
    public final void startWithFilter(ScanResultListener listener, FilterOption filterOption) {
        if (!ScanSettings.isBleEnabled()) return;
        if (isRestricted()) {
            boolean shouldDoWifi = ScanSettings.isWifiEnabled();
            boolean shouldDoBle = ScanSettings.isBleEnabled();
            boolean foregroundOperation = ScanSettings.isForegroundScanning();
            // UnifiedScanner ignores this while it is already running, so the flags passed here
            // only take effect on the first start after a stop.
            this.startForeground(ScanModes.foregroundNotification, shouldDoWifi, shouldDoBle, foregroundOperation);
        }
        this.scanner.startWithFilter(listener, filterOption);
    }

    @Override
    public final void startWithCheck(ScanResultListener listener, CheckOption checkOption) {
        if (!ScanSettings.isWifiEnabled()) return;
        if (this.isRestricted()) {
            this.startForeground(
                    ScanModes.foregroundNotification,
                    ScanSettings.isWifiEnabled(),
                    ScanSettings.isBleEnabled(),
                    ScanSettings.isForegroundScanning());
        }
        this.scanner.startWithCheck(listener, checkOption);
    }
}
