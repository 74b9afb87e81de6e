package es.zaltaren.sdk.calibration.internal;

import android.os.Build;

import es.zaltaren.sdk.v1.proto.model.CalibrationProto;

/**
 * Completes a calibration's device metadata with the Android release and the SDK version.
 */
final class MetadataWriter {
    static final String SDK_VERSION = "2.63.2 (build 20201102_121217)";

    static void write(CalibrationProto.Calibration.Builder builder) {
        builder.setDeviceMetadata(builder.getDeviceMetadata().toBuilder()
                .setOsVersion(String.valueOf(Build.VERSION.RELEASE))
                .setSdkVersion(SDK_VERSION));
    }
}
