package es.zaltaren.sdk.model.calibration;

import java.util.Date;

/**
 * A calibration as the server keeps it: used ones take part in positioning.
 */
public final class RemoteCalibration {
    private final String identifier;
    private final Date updatedAt;
    private final boolean used;

    public RemoteCalibration(String identifier, Date updatedAt, boolean used) {
        this.identifier = identifier;
        this.updatedAt = updatedAt;
        this.used = used;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public boolean isUsed() {
        return used;
    }
}
