/*
 * Pairs a ScanResultListener with the FilterOption that applies to it, both fixed at construction
 * and left package-visible. Companion has a private constructor and no members, so its static
 * instance is the only one.
 */
package es.zaltaren.sdk.location.internal.scan;

import es.zaltaren.sdk.location.internal.scan.BeaconScanApi.FilterOption;
import es.zaltaren.sdk.location.internal.scan.BeaconScanApi.ScanResultListener;

/**
 * Groups a {@link ScanResultListener} with a {@link FilterOption}
 */
public final class ListenerConfiguration {
    public static final Companion Companion = new Companion();
    private static final String TAG;

     final ScanResultListener listener;
     final FilterOption filter;

    static {
        TAG = ListenerConfiguration.class.getSimpleName();
    }

    public ListenerConfiguration(ScanResultListener listener, FilterOption filterOption) {
        this.listener = listener;
        this.filter = filterOption;
    }

    public static final class Companion {
        private Companion() {}
    }

}
