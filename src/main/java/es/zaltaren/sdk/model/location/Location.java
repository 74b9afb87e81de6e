/*
 * A device position fix as an immutable value: when it was taken, by which provider, where, how
 * accurate, and optionally the device, bearings and quality ratings. Instances are made only
 * through the nested Builder, which can start from raw values or copy an existing location so
 * single fields can be changed. The position's getters are passed through, so callers can read
 * floor, building and coordinates directly from the location.
 */
package es.zaltaren.sdk.model.location;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * A position of the device computed by a provider at a given time.
 */
public class Location implements java.io.Serializable {

    /**
     * Quality rates both the position and the bearing; the builder defaults both ratings to LOW.
     */
    public enum Quality {
        HIGH, LOW
    }

    private final long time;
    private final String provider;
    private final Point position;
    private final float accuracy;
    private final String deviceId;
    private final Angle bearing;
    private final Angle cartesianBearing;
    private final Quality quality;
    private final Quality bearingQuality;

    /**
     * Copies the builder's fields, so later builder changes do not affect a location already
     * built.
     */
    private Location(Builder builder) {
        time = builder.timestamp;
        provider = builder.provider;
        position = builder.position;
        accuracy = builder.accuracy;
        deviceId = builder.deviceId;
        bearing = builder.bearing;
        cartesianBearing = builder.cartesianBearing;
        quality = builder.quality;
        bearingQuality = builder.bearingQuality;
    }

    public long getTime() {
        return time;
    }

    public String getProvider() {
        return provider;
    }

    public Point getPosition() {
        return position;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Quality getQuality() {
        return quality;
    }

    public Angle getBearing() {
        return bearing;
    }

    public Quality getBearingQuality() {
        return bearingQuality;
    }

    public boolean hasBearing() {
        return bearing != null;
    }

    /**
     * An unset cartesian bearing reads as zero radians here; use hasCartesianBearing to tell a
     * real zero from a missing one.
     */
    public Angle getCartesianBearing() {
        return cartesianBearing == null ? Angle.fromRadians(0) : cartesianBearing;
    }

    public boolean hasCartesianBearing() {
        return cartesianBearing != null;
    }

    /**
     * This and the getters below delegate to the position, so they need the location to carry a
     * non-null position.
     */
    public Coordinate getCoordinate() {
        return position.getCoordinate();
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return position.getCartesianCoordinate();
    }

    public String getBuildingIdentifier() {
        return position.getBuildingIdentifier();
    }

    public String getFloorIdentifier() {
        return position.getFloorIdentifier();
    }

    public boolean isIndoor() {
        return position.isIndoor();
    }

    public boolean isOutdoor() {
        return position.isOutdoor();
    }

    public static final class Builder {
        private long timestamp;
        private String provider;
        private Point position;
        private float accuracy;
        private String deviceId;
        private Angle bearing;
        private Angle cartesianBearing;
        /**
         * Locations that never set a quality report LOW rather than null.
         */
        private Quality quality = Quality.LOW;
        private Quality bearingQuality = Quality.LOW;

        public Builder(long timestamp, String provider, Point position, float accuracy) {
            this.timestamp = timestamp;
            this.provider = provider;
            this.position = position;
            this.accuracy = accuracy;
        }

        /**
         * Starts from every field of the given location, including quality and bearings, so
         * build() on an untouched copy gives an equal location.
         */
        public Builder(Location location) {
            this(location.time, location.provider, location.position, location.accuracy);
            deviceId = location.deviceId;
            bearing = location.bearing;
            cartesianBearing = location.cartesianBearing;
            quality = location.quality;
            bearingQuality = location.bearingQuality;
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder quality(Quality quality) {
            this.quality = quality;
            return this;
        }

        public Builder bearing(Angle bearing) {
            this.bearing = bearing;
            return this;
        }

        /** The geographic bearing, the cartesian bearing and the quality of both. */
        public Builder cartesianBearing(Angle bearing, Angle cartesianBearing, Quality bearingQuality) {
            this.bearing = bearing;
            this.cartesianBearing = cartesianBearing;
            this.bearingQuality = bearingQuality;
            return this;
        }

        public Location build() {
            return new Location(this);
        }
    }
}
