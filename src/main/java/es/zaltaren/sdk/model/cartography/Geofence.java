/*
 * Plain holder of a geofence's fields, with getters only. The fields are protected and set from
 * subclasses or from this package, except customFields, which is public and can be reassigned.
 * Polygon points and custom fields start as empty collections, so they stay non-null until
 * something assigns null.
 */
package es.zaltaren.sdk.model.cartography;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A named area of a floor, given as a polygon.
 */
public class Geofence {
    protected String identifier;
    protected String name;
    protected String code;
    protected String description;
    protected String infoHtml;
    protected String buildingIdentifier;
    protected String floorIdentifier;
    /**
     * Collections.emptyList is immutable, so code that fills a geofence must assign a new list
     * instead of adding to this one.
     */
    protected List<Point> polygonPoints = Collections.emptyList();
    /**
     * Public and reassignable, unlike the other fields. The getter returns whichever map was
     * assigned last.
     */
    public Map<String, String> customFields = Collections.emptyMap();
    protected Date createdAt;
    protected Date updatedAt;

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getInfoHtml() {
        return infoHtml;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public List<Point> getPolygonPoints() {
        return polygonPoints;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
}
