/*
 * Holds a ScanResultListener and its CheckOption, both final and package-visible, stored as given
 * without null checks.
 */
package es.zaltaren.sdk.location.internal.scan;

import es.zaltaren.sdk.location.internal.scan.BeaconScanApi.CheckOption;
import es.zaltaren.sdk.location.internal.scan.BeaconScanApi.ScanResultListener;

/**
 * Groups a {@link ScanResultListener} with a {@link CheckOption}
 *
 */

public final class ListenerWithCheck {
     final ScanResultListener listener;
     final CheckOption checkOption;

    public ListenerWithCheck(ScanResultListener listener, CheckOption checkOption) {
        this.listener = listener;
        this.checkOption = checkOption;
    }

}
