package es.zaltaren.sdk.location.internal.sensors.data;

import org.altbeacon.beacon.Beacon;

import java.util.List;

/**
 * One batch of ranged beacons: the time it was delivered and the beacons, strongest first.
 */
public final class BleScanData {
    private final long timestamp;
    private final List<Beacon> beacons;

    public BleScanData(long timestamp, List<Beacon> beacons) {
        this.timestamp = timestamp;
        this.beacons = beacons;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }

    public List<Beacon> getScans() {
        return beacons;
    }
}
