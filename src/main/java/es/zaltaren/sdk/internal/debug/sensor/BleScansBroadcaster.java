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
     * obj must be the beacon type cast below. Any other type throws ClassCastException.
     */
    @Override
    protected final Parcelable createParcelable(long timestamp, Object obj) {
        org.altbeacon.beacon.c_2 beacon = (org.altbeacon.beacon.c_2) obj;
        // When j() is empty the last argument is -1 instead of its first element. b() is passed as
        // text.
        return BeaconScan.create(
                timestamp, beacon.n().toString(), beacon.o().p(), beacon.r().p(),
                beacon.t(),
                beacon.x(),
                String.valueOf(beacon.b()),
                beacon.e(), beacon.j().isEmpty() ? -1 : beacon.j().get(0).intValue()
        );
    }
}
