/*
 * Records that a device saw an event. The creation time is stamped at construction, and click and
 * conversion times are stamped when clickedNow and convertedNow are called; an identifier can be
 * set later.
 */
package es.zaltaren.sdk.model.geofencing;

/**
 * One time a device saw an event, with when it was clicked and converted.
 */
public class EventOccurrence {
    private String identifier;
    private final int eventId;
    private final long deviceId;
    private final long createdAt;
    /**
     * 0 means not yet clicked or converted, which is what isClicked and isConverted test.
     */
    private long clickedAt;
    private long convertedAt;

    public EventOccurrence(int eventId, long deviceId) {
        this.eventId = eventId;
        this.deviceId = deviceId;
        this.createdAt = System.currentTimeMillis();
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean hasId() {
        // False both before setIdentifier is called and for an empty string.
        return identifier != null && !identifier.isEmpty();
    }

    public int getEventId() {
        return eventId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isClicked() {
        return clickedAt != 0;
    }

    public void clickedNow() {
        // Overwrites any earlier time, so with repeated clicks only the last one is kept.
        clickedAt = System.currentTimeMillis();
    }

    public long getClickedAt() {
        return clickedAt;
    }

    public boolean isConverted() {
        return convertedAt != 0;
    }

    public void convertedNow() {
        convertedAt = System.currentTimeMillis();
    }

    public long getConvertedAt() {
        return convertedAt;
    }
}
