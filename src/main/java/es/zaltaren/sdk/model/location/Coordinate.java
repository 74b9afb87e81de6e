/*
 * An immutable, serializable latitude/longitude pair in degrees, compared and hashed by its two
 * values.
 */
package es.zaltaren.sdk.model.location;

/**
 * A geographic position in degrees.
 */
public class Coordinate implements java.io.Serializable {
    public final double latitude;
    public final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is exact on both components with no tolerance, so two positions a rounding step
        // apart are different coordinates.
        return o instanceof Coordinate && ((Coordinate) o).latitude == latitude
                && ((Coordinate) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        // Latitude is weighted by 31 before longitude is added, so a swapped pair usually hashes
        // differently.
        return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "Coordinate{" + latitude + ", " + longitude + "}";
    }
}
