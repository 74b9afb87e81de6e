package es.zaltaren.sdk.v1;

/**
 * A cartesian point of the v1 event model.
 */
public class Point2f {
    public final double x;
    public final double y;

    public Point2f(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
