package es.zaltaren.sdk.calibration.internal;

import android.content.Context;

/**
 * Where a calibration's scans come from: the app's context, which the calibration service that
 * runs the sensor layer is started from.
 */
final class ScanSource {
    final Context context;

    ScanSource(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }
}
