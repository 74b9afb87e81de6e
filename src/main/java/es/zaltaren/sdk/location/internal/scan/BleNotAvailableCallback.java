/*
 * Singleton callback that UnifiedScanner hands to its BeaconScanner; when BLE scanning is
 * unsupported, it reports BLE_NOT_AVAILABLE through StatusReporter.
 */
package es.zaltaren.sdk.location.internal.scan;

import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.utils.location.status.StatusReporter;

final class BleNotAvailableCallback implements BeaconScanner.UnsupportedCallback {

    public static final BleNotAvailableCallback INSTANCE = new BleNotAvailableCallback();

    private BleNotAvailableCallback() {
    }

    @Override
    public final void onScanningUnsupported() {
        StatusReporter.report(LocationStatus.BLE_NOT_AVAILABLE);
    }
}
