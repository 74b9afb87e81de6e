/*
 * Repeating task on WifiScanner's handler that drives its periodic scans.
 */
package es.zaltaren.sdk.location.internal.scan;

final class ScanRepeater implements Runnable {
    final WifiScanner wifiScanner;

    ScanRepeater(WifiScanner wifiScanner) {
        this.wifiScanner = wifiScanner;
    }

    @Override
    public final void run() {
        // Reposting before scanning reads the current interval, so a throttling change applies
        // from the next cycle.
        this.wifiScanner.handler.postDelayed(this, this.wifiScanner.scanIntervalMillis);
        this.wifiScanner.scan();
    }
}
