package es.zaltaren.sdk.model.calibration;

import java.io.File;

/**
 * A calibration kept on the device. Its name is "{building}_{floor}_{device}_{start ms}", with
 * ".calib" once the file is written.
 */
public final class LocalCalibration {
    private File file;
    private String filename;
    private final String buildingIdentifier;
    private final int floorId;

    public LocalCalibration(File file) {
        this.file = file;
        this.filename = file.getName();
        String[] parts = filename.split("_");
        this.buildingIdentifier = parts[0];
        this.floorId = Integer.parseInt(parts[1]);
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return filename;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public int getFloorId() {
        return floorId;
    }

    /** Points this calibration at its written file in the directory. */
    public void createFile(File directory) {
        file = new File(directory, filename + ".calib");
        filename = file.getName();
    }
}
