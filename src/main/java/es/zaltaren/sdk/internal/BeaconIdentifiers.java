package es.zaltaren.sdk.internal;

import org.altbeacon.beacon.Beacon;

/**
 * A beacon's number within its uuid: major in the high 16 bits, minor in the low 16, so major 3
 * minor 7 is 196615. The positioning messages and the AP models use it as the beacon's mac.
 */
public final class BeaconIdentifiers {
    private BeaconIdentifiers() {
    }

    public static long toMac(Beacon beacon) {
        return ((long) beacon.getId2().toInt() << 16) | beacon.getId3().toInt();
    }

    public static String toIdentifier(Beacon beacon) {
        return String.valueOf(toMac(beacon));
    }
}
