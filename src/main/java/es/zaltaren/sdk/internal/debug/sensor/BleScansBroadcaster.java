package es.zaltaren.sdk.internal.debug.sensor;

import android.os.Parcelable;

import es.zaltaren.sdk.internal.InternalBroadcaster;

public class BleScansBroadcaster extends ScanBroadcaster {

    public static final String INTENT_ACTION = "es.zaltaren.sdk.internal.debug.sensor.ACTION_SCANNED_BEACONS";
    public static final String INTENT_EXTRA = "es.zaltaren.sdk.internal.debug.sensor.EXTRA_SCANNED_BEACONS";

    public BleScansBroadcaster(InternalBroadcaster broadcaster) {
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

    /**
     * reading must be the beacon type cast below. Any other type throws ClassCastException.
     */
    @Override
    protected final Parcelable createParcelable(long timestamp, Object reading) {
        org.altbeacon.beacon.Beacon beacon = (org.altbeacon.beacon.Beacon) reading;
        // When the data fields are empty the last argument is -1 instead of the first one. The
        // beacon type code is passed as text.
        return BeaconScan.create(
                timestamp, beacon.getId1().toString(), beacon.getId2().toInt(), beacon.getId3().toInt(),
                beacon.getRssi(),
                beacon.getTxPower(),
                String.valueOf(beacon.getBeaconTypeCode()),
                beacon.getDistance(), beacon.getDataFields().isEmpty() ? -1 : beacon.getDataFields().get(0).intValue()
        );
    }
}
