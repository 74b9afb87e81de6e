/*
 * Immutable value implementation of BeaconScan that holds one beacon reading: timestamp,
 * identifiers, signal values, type, distance and battery level. The constructor rejects a null
 * uuid or beaconType, so equals, hashCode and toString dereference them without checks. equals
 * accepts any BeaconScan and compares it through its getters. hashCode combines the same nine
 * fields, so equal objects hash alike.
 */
package es.zaltaren.sdk.internal.debug.sensor;

import java.util.Objects;

abstract class BeaconScanData extends BeaconScan {

    private final long timestamp;
    private final String uuid;
    private final int major;
    private final int minor;
    private final int rssi;
    private final int tx;
    private final String beaconType;
    private final double distance;
    private final int batteryLevel;

    BeaconScanData(long timestamp, String uuid, int major, int minor, int rssi, int tx, String beaconType,
                   double distance, int batteryLevel) {
        this.timestamp = timestamp;
        // requireNonNull throws a NullPointerException with the message "Null uuid". The
        // constructor then never returns, so no half-filled object escapes.
        Objects.requireNonNull(uuid, "Null uuid");
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.tx = tx;
        Objects.requireNonNull(beaconType, "Null beaconType");
        this.beaconType = beaconType;
        this.distance = distance;
        this.batteryLevel = batteryLevel;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public int getTx() {
        return tx;
    }

    @Override
    public String getBeaconType() {
        return beaconType;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any BeaconScan is accepted, not only this class. An object of another subclass compares
        // equal when every getter matches.
        if (o instanceof BeaconScan) {
            BeaconScan that = (BeaconScan) o;
            return timestamp == that.getTimestamp()
                    && uuid.equals(that.getUuid())
                    && major == that.getMajor()
                    && minor == that.getMinor()
                    && rssi == that.getRssi()
                    && tx == that.getTx()
                    && beaconType.equals(that.getBeaconType())
                    && Double.doubleToLongBits(distance) == Double.doubleToLongBits(that.getDistance())
                    && batteryLevel == that.getBatteryLevel();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is mixed in by multiplying the running value by 1000003 and XOR-ing in the
        // field's hash. For example, starting from 1, the first step gives 1000003 before
        // timestamp is XOR-ed in. Overflow wraps around, as int arithmetic does.
        int h = 1;
        h *= 1000003;
        // A long is folded into an int by XOR-ing its high and low 32 bits. Long.hashCode uses the
        // same scheme.
        h ^= (int) ((timestamp >>> 32) ^ timestamp);
        h *= 1000003;
        h ^= uuid.hashCode();
        h *= 1000003;
        h ^= major;
        h *= 1000003;
        h ^= minor;
        h *= 1000003;
        h ^= rssi;
        h *= 1000003;
        h ^= tx;
        h *= 1000003;
        h ^= beaconType.hashCode();
        h *= 1000003;
        // distance is hashed from its bit pattern so the hash agrees with the bitwise comparison
        // in equals.
        long distanceBits = Double.doubleToLongBits(distance);
        h ^= (int) ((distanceBits >>> 32) ^ distanceBits);
        h *= 1000003;
        h ^= batteryLevel;
        return h;
    }

    @Override
    public String toString() {
        // The text starts with the interface name BeaconScan, not this class's name.
        return "BeaconScan{timestamp=" + timestamp + ", uuid=" + uuid + ", major=" + major + ", minor=" + minor
                + ", rssi=" + rssi + ", tx=" + tx + ", beaconType=" + beaconType + ", distance=" + distance
                + ", batteryLevel=" + batteryLevel + "}";
    }
}
