package es.zaltaren.sdk.calibration.internal;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the saved calibration files of the folder, not its sub-folders.
 */
final class CalibrationFileFilter implements FileFilter {
    private final CalibrationFiles files;

    CalibrationFileFilter(CalibrationFiles files) {
        this.files = files;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && files.directory.equals(file.getParentFile())
                && file.getName().endsWith(CalibrationFiles.EXTENSION);
    }
}
