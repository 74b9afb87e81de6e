package es.zaltaren.sdk.model.location;

/**
 * A position in metres in the building's own frame (origin at the bottom-left corner of the floor
 * plan, y growing upwards).
 */
public class CartesianCoordinate implements java.io.Serializable {
    public final double x;
    public final double y;

    public CartesianCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double distanceTo(CartesianCoordinate other) {
        return Math.hypot(other.x - x, other.y - y);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CartesianCoordinate && ((CartesianCoordinate) o).x == x
                && ((CartesianCoordinate) o).y == y;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(x).hashCode() * 31 + Double.valueOf(y).hashCode();
    }

    @Override
    public String toString() {
        return "CartesianCoordinate{" + x + ", " + y + "}";
    }
}
