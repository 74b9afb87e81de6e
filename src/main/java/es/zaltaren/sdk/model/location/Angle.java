/*
 * Stores an angle in radians only: fromDegrees converts once and degrees() converts back on each
 * call, so fromDegrees(180).radians() is π.
 */
package es.zaltaren.sdk.model.location;

/**
 * An angle, readable in degrees or radians.
 */
public final class Angle implements java.io.Serializable {
    private final double radians;

    private Angle(double radians) {
        this.radians = radians;
    }

    public static Angle fromRadians(double radians) {
        return new Angle(radians);
    }

    public static Angle fromDegrees(double degrees) {
        return new Angle(Math.toRadians(degrees));
    }

    public double radians() {
        return radians;
    }

    public double degrees() {
        return Math.toDegrees(radians);
    }
}
