/*
 * Orders Wi-Fi scan results from strongest to weakest level, for example -40 dBm before -70 dBm.
 */
package es.zaltaren.sdk.location.internal.scan;

import android.net.wifi.ScanResult;

import java.util.Comparator;

final class SignalStrengthComparator implements Comparator {
    final WifiScanner wifiScanner;

    SignalStrengthComparator(WifiScanner wifiScanner) {
        this.wifiScanner = wifiScanner;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // The arguments are swapped so that the sort is descending.
        return Integer.valueOf(((ScanResult) o2).level).compareTo(Integer.valueOf(((ScanResult) o1).level));
    }
}
