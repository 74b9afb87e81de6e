/*
 * Immutable building made through Builder. The constructor defaults a missing rotation to zero and
 * copies the custom fields. routePointsForDevice reads a JSON route from a custom field and gives
 * each cartesian point its geographic coordinate through a CoordinateConverter built from the
 * centre, dimensions and rotation. Equality and hash rest on the identifier only.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Bounds;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A building of the organization: its geographic frame (centre, size, rotation, corners) and
 * custom fields.
 */
public class Building {
    private final String identifier;
    private final String name;
    private final Coordinate center;
    private final Dimensions dimensions;
    private final Angle rotation;
    private final Bounds bounds;
    private final Map<String, String> customFields;

    protected Building(Builder builder) {
        identifier = builder.identifier;
        name = builder.name;
        center = builder.center;
        dimensions = builder.dimensions;
        // A missing rotation becomes zero radians, so the converter built in routePointsForDevice
        // never receives a null angle.
        rotation = builder.rotation == null ? Angle.fromRadians(0) : builder.rotation;
        bounds = builder.bounds;
        // The builder's map is never null, because customFields turns null into an empty map.
        // Copying it means later edits through the builder leave this building unchanged.
        customFields = Collections.unmodifiableMap(new HashMap<>(builder.customFields));
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public Coordinate getCenter() {
        return center;
    }

    public Dimensions getDimensions() {
        return dimensions;
    }

    public Angle getRotation() {
        return rotation;
    }

    public Bounds getBounds() {
        return bounds;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    /**
     * The route set up for a device on the dashboard: the custom field "route_<device id>", a
     * JSON array of [floor id, x, y] points. None when the building has no route for it.
     */
    public List<Point> routePointsForDevice(long deviceId) {
        List<Point> points = new ArrayList<>();
        // For example, device 42 reads the custom field "route_42". A missing field returns the
        // empty list.
        String route = customFields.get("route_" + deviceId);
        if (route == null) {
            return points;
        }
        // A building that has a route field must also have a centre and dimensions, because the
        // converter reads both for every point.
        CoordinateConverter converter = new CoordinateConverter(dimensions, center, rotation);
        try {
            JSONArray array = new JSONArray(route);
            for (int i = 0; i < array.length(); i++) {
                JSONArray point = array.getJSONArray(i);
                // Each entry is [floor id, x, y]. Index 0 is read as a string floor id; indexes 1
                // and 2 are x and y in metres in the building's frame. For example, an entry with
                // x 10.5 and y 4.0 becomes a Point holding that cartesian position and the
                // coordinate converted from it.
                CartesianCoordinate cartesian = new CartesianCoordinate(point.getDouble(1), point.getDouble(2));
                points.add(new Point(identifier, point.getString(0), converter.toCoordinate(cartesian), cartesian));
            }
        } catch (JSONException e) {
            // Bad JSON or any malformed entry empties the list, so callers get either the whole
            // route or none of it, never part of it.
            points.clear();
        }
        return points;
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, unlike Resource, so a subclass instance can equal a Building with the
        // same identifier. A null identifier equals nothing.
        return o instanceof Building && identifier != null && identifier.equals(((Building) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }

    public static class Builder {
        String identifier;
        String name;
        Coordinate center;
        Dimensions dimensions;
        Angle rotation;
        Bounds bounds;
        Map<String, String> customFields = new HashMap<>();

        public Builder() {
        }

        /**
         * Copies every field and makes a new custom-field map, so editing the builder leaves the
         * source building untouched.
         */
        public Builder(Building building) {
            identifier = building.identifier;
            name = building.name;
            center = building.center;
            dimensions = building.dimensions;
            rotation = building.rotation;
            bounds = building.bounds;
            customFields = new HashMap<>(building.customFields);
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder center(Coordinate center) {
            this.center = center;
            return this;
        }

        public Builder dimensions(Dimensions dimensions) {
            this.dimensions = dimensions;
            return this;
        }

        public Builder rotation(Angle rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder bounds(Bounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Builder customFields(Map<String, String> customFields) {
            // Null becomes an empty map. A non-null map is kept by reference until build copies
            // it.
            this.customFields = customFields == null ? new HashMap<String, String>() : customFields;
            return this;
        }

        public Building build() {
            return new Building(this);
        }
    }
}
