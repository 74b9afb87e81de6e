/*
 * Immutable point of interest made through Builder, with its identifier, custom fields and
 * equality taken from Resource. Every location accessor reads from the single Point position.
 * Being indoor, the building and the floor all come from that Point, not from separate fields, so
 * a position must be set before any of them is called.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.HashMap;
import java.util.Map;

/**
 * A point of interest: a named position of a category, indoors on a floor or outdoors.
 */
public class Poi extends Resource {
    private final String name;
    private final PoiCategory category;
    private final Point position;

    protected Poi(Builder builder) {
        // Resource copies the custom fields into an unmodifiable map and turns null into an empty
        // one.
        super(builder.identifier, builder.customFields);
        name = builder.name;
        category = builder.category;
        position = builder.position;
    }

    public String getName() {
        return name;
    }

    public PoiCategory getCategory() {
        return category;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * Delegates to the position, so it needs a non-null position.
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

    public static class Builder {
        String identifier;
        String name;
        PoiCategory category;
        Point position;
        Map<String, String> customFields = new HashMap<>();

        public Builder() {
        }

        /**
         * customFields holds the Poi's unmodifiable map, and build copies it again through
         * Resource. To change the fields, pass a new map to customFields.
         */
        public Builder(Poi poi) {
            identifier = poi.identifier;
            name = poi.name;
            category = poi.category;
            position = poi.position;
            customFields = poi.customFields;
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder category(PoiCategory category) {
            this.category = category;
            return this;
        }

        public Builder position(Point position) {
            this.position = position;
            return this;
        }

        public Builder customFields(Map<String, String> customFields) {
            // Kept by reference. Null is accepted because Resource turns it into an empty map at
            // build time.
            this.customFields = customFields;
            return this;
        }

        public Poi build() {
            return new Poi(this);
        }
    }
}
