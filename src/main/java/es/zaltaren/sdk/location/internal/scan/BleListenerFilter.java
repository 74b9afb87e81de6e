/*
 * Predicate matching a BLE registration to a given listener, passed to removeAll in
 * UnifiedScanner.start so every registration of that listener is dropped.
 */
package es.zaltaren.sdk.location.internal.scan;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class BleListenerFilter extends Lambda implements Function1 {
    final BeaconScanApi.ScanResultListener listener;

    BleListenerFilter(BeaconScanApi.ScanResultListener scanResultListener) {
        super(1);
        this.listener = scanResultListener;
    }

    @Override
    public final Object invoke(Object it) {
        // Compares with equals and handles null; a listener registered twice matches both of its
        // entries.
        return Intrinsics.areEqual(((ListenerConfiguration) it).listener, this.listener);
    }
}
