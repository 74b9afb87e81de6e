package es.zaltaren.sdk.calibration.internal;

/**
 * What saving a calibration needs: the folder it is written to and the metadata writer.
 */
final class CalibrationSaver {
    final CalibrationFiles files;
    final MetadataWriter metadataWriter;

    CalibrationSaver(CalibrationFiles files, MetadataWriter metadataWriter) {
        this.files = files;
        this.metadataWriter = metadataWriter;
    }
}
