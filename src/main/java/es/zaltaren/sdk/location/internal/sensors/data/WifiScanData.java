package es.zaltaren.sdk.location.internal.sensors.data;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * One Wi-Fi scan: the time it was delivered and its results, strongest first.
 */
public final class WifiScanData {
    private final long timestamp;
    private final List<ScanResult> scanResults;

    public WifiScanData(long timestamp, List<ScanResult> scanResults) {
        this.timestamp = timestamp;
        this.scanResults = scanResults;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    public List<ScanResult> getScans() {
        return scanResults;
    }
}
