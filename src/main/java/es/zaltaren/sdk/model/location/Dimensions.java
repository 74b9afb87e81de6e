package es.zaltaren.sdk.model.location;

/**
 * Width and height of a building in metres.
 */
public final class Dimensions {
    private final double width;
    private final double height;

    public Dimensions(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
