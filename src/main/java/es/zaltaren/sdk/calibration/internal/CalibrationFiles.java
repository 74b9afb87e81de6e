package es.zaltaren.sdk.calibration.internal;

import android.content.Context;

import es.zaltaren.sdk.utils.internal.FileUtils;

import java.io.File;

/**
 * The folder saved calibrations are written to ("calibrations" in the app's files); uploaded ones
 * move to its "uploaded" folder.
 */
final class CalibrationFiles {
    static final String EXTENSION = ".calib";
    final File directory;

    CalibrationFiles(Context context) {
        directory = FileUtils.getDirectory(context.getFilesDir(), "calibrations");
    }
}
