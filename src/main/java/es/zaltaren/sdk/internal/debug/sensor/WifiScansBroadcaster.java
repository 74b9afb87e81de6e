/*
 * Broadcasts Android Wi-Fi ScanResult lists as WifiScan records, under its own action and extra
 * keys.
 */
package es.zaltaren.sdk.internal.debug.sensor;

import android.net.wifi.ScanResult;
import android.os.Parcelable;

import es.zaltaren.sdk.internal.InternalBroadcaster;

public class WifiScansBroadcaster extends ScanBroadcaster {

    public static final String INTENT_ACTION = "es.zaltaren.sdk.internal.debug.sensor.ACTION_SCANNED_WIFIS";
    public static final String INTENT_EXTRA = "es.zaltaren.sdk.internal.debug.sensor.EXTRA_SCANNED_WIFIS";

    public WifiScansBroadcaster(InternalBroadcaster broadcaster) {
        super(broadcaster);
    }

    @Override
    protected final String getIntentAction() {
        return INTENT_ACTION;
    }

    @Override
    protected final String getIntentExtra() {
        return INTENT_EXTRA;
    }

    @Override
    protected final Parcelable createParcelable(long timestamp, Object reading) {
        // Each reading must be a ScanResult; anything else throws ClassCastException here and
        // stops the whole send.
        ScanResult result = (ScanResult) reading;
        // A null SSID is sent as an empty string; BSSID and level pass through as they are.
        return WifiScan.create(timestamp, result.SSID == null ? "" : result.SSID, result.BSSID, result.level);
    }
}
