package es.zaltaren.sdk.v1;

/**
 * The rectangle of a floor where an event counts as converted.
 */
public class ZaltarenConversionArea {
    public final Point2f topRight, topLeft, bottomLeft, bottomRight;
    public final int floorId;

    public ZaltarenConversionArea(Point2f topRight, Point2f topLeft, Point2f bottomLeft, Point2f bottomRight,
            int floorId) {
        this.topRight = topRight;
        this.topLeft = topLeft;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
        this.floorId = floorId;
    }
}
