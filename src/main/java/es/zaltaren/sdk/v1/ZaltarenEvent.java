package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.model.cartography.Circle;

import java.util.HashMap;
import java.util.Map;

/**
 * An event of a building: a circle on a floor where the user gets a notification or a hint, its
 * HTML text and an optional conversion area.
 */
public class ZaltarenEvent {
    private Integer id;
    public String name;
    public String info;
    public ZaltarenConversionArea conversionArea;
    public Map<String, String> customFields = new HashMap<>();
    public Circle circle;
    public Circle conversionCircle;

    public ZaltarenEvent() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /** The event's HTML text. */
    public String getHtml() {
        return info;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public ZaltarenConversionArea getConversionArea() {
        return conversionArea;
    }

    public Circle getCircle() {
        return circle;
    }

    public Circle getConversionCircle() {
        return conversionCircle;
    }

    public String getFloor_id() {
        return circle.getCenter().getFloorIdentifier();
    }

    public float getX() {
        return (float) circle.getCenter().getCartesianCoordinate().getX();
    }

    public float getY() {
        return (float) circle.getCenter().getCartesianCoordinate().getY();
    }

    public float getRadius() {
        return circle.getRadius();
    }
}
