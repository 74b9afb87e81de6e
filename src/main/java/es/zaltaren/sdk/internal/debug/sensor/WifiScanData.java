/*
 * Immutable value implementation of WifiScan that holds a timestamp, ssid, bssid and signal level.
 * A null ssid or bssid is rejected at construction, so the equality, hash and text methods
 * dereference them freely. equals accepts any WifiScan and compares all four getters. hashCode
 * mixes the same four fields by multiplying by 1000003 and XOR-ing, so equal objects get equal
 * hashes.
 */
package es.zaltaren.sdk.internal.debug.sensor;

import java.util.Objects;

abstract class WifiScanData extends WifiScan {

    private final long timestamp;
    private final String ssid;
    private final String bssid;
    private final int level;

    WifiScanData(long timestamp, String ssid, String bssid, int level) {
        this.timestamp = timestamp;
        Objects.requireNonNull(ssid, "Null ssid");
        this.ssid = ssid;
        Objects.requireNonNull(bssid, "Null bssid");
        this.bssid = bssid;
        this.level = level;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof WifiScan) {
            WifiScan that = (WifiScan) o;
            return timestamp == that.getTimestamp()
                    && ssid.equals(that.getSsid())
                    && bssid.equals(that.getBssid())
                    && level == that.getLevel();
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        // timestamp is folded to 32 bits by XOR-ing its high and low halves. For example,
        // timestamp 1 gives 1, because its high half is 0.
        h ^= (int) ((timestamp >>> 32) ^ timestamp);
        h *= 1000003;
        h ^= ssid.hashCode();
        h *= 1000003;
        h ^= bssid.hashCode();
        h *= 1000003;
        h ^= level;
        return h;
    }

    @Override
    public String toString() {
        return "WifiScan{timestamp=" + timestamp + ", ssid=" + ssid + ", bssid=" + bssid + ", level=" + level + "}";
    }
}
