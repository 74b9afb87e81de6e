/*
 * Gives a geofence its geographic polygon and a builder that gathers fields on a scratch
 * CartographyModel, then copies them into a new one on each build. The copy constructor starts
 * from an existing geofence, so a changed copy can be made without touching the original. Setters
 * can be chained in any order, and any field left unset keeps the scratch model's default.
 */
package es.zaltaren.sdk.model.cartography.internal;

import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A geofence as the server sends it: its geographic polygon, before the points get their
 * cartesian position. Its builder makes {@link CartographyModel}s, the one class behind both names.
 */
public abstract class InternalGeofence extends Geofence {
    /**
     * Starts as an immutable empty list, so a geofence built without geometry has no coordinates,
     * and adding to that list throws UnsupportedOperationException.
     */
    public List<Coordinate> coordinates = Collections.emptyList();

    public static class InternalGeofenceBuilder {
        /**
         * A scratch object for the setters that is never handed out; build copies from it instead.
         */
        private final CartographyModel model = new CartographyModel();

        public InternalGeofenceBuilder() {
        }

        /**
         * Field references are taken as they are, so the lists and the custom-field map stay
         * shared with the source geofence until a setter replaces them.
         */
        public InternalGeofenceBuilder(InternalGeofence geofence) {
            model.identifier = geofence.identifier;
            model.name = geofence.name;
            model.code = geofence.code;
            model.description = geofence.description;
            model.infoHtml = geofence.infoHtml;
            model.buildingIdentifier = geofence.buildingIdentifier;
            model.floorIdentifier = geofence.floorIdentifier;
            model.polygonPoints = geofence.polygonPoints;
            model.customFields = geofence.customFields;
            model.createdAt = geofence.createdAt;
            model.updatedAt = geofence.updatedAt;
            model.coordinates = geofence.coordinates;
        }

        public InternalGeofenceBuilder identifier(String identifier) {
            model.identifier = identifier;
            return this;
        }

        public InternalGeofenceBuilder name(String name) {
            model.name = name;
            return this;
        }

        public InternalGeofenceBuilder code(String code) {
            model.code = code;
            return this;
        }

        public InternalGeofenceBuilder description(String description) {
            model.description = description;
            return this;
        }

        public InternalGeofenceBuilder infoHtml(String infoHtml) {
            model.infoHtml = infoHtml;
            return this;
        }

        public InternalGeofenceBuilder buildingIdentifier(String buildingIdentifier) {
            model.buildingIdentifier = buildingIdentifier;
            return this;
        }

        public InternalGeofenceBuilder floorIdentifier(String floorIdentifier) {
            model.floorIdentifier = floorIdentifier;
            return this;
        }

        public InternalGeofenceBuilder geometry(List<Coordinate> coordinates) {
            // Copied into a new list, so the caller may reuse its own list; a null list throws
            // NullPointerException here.
            model.coordinates = new ArrayList<>(coordinates);
            return this;
        }

        public InternalGeofenceBuilder polygonPoints(List<Point> points) {
            model.polygonPoints = new ArrayList<>(points);
            return this;
        }

        public InternalGeofenceBuilder customFields(Map<String, String> customFields) {
            // A null map becomes an empty HashMap, so this setter never leaves the field null; a
            // non-null map is kept as given.
            model.customFields = customFields == null ? new HashMap<String, String>() : customFields;
            return this;
        }

        public InternalGeofenceBuilder createdAt(Date createdAt) {
            model.createdAt = createdAt;
            return this;
        }

        public InternalGeofenceBuilder updatedAt(Date updatedAt) {
            model.updatedAt = updatedAt;
            return this;
        }

        public CartographyModel build() {
            // Makes a new object on each call, so building twice gives two separate geofences, and
            // setting fields after a build does not change what was built. The lists and the map
            // are still shared between builds.
            CartographyModel built = new CartographyModel();
            built.identifier = model.identifier;
            built.name = model.name;
            built.code = model.code;
            built.description = model.description;
            built.infoHtml = model.infoHtml;
            built.buildingIdentifier = model.buildingIdentifier;
            built.floorIdentifier = model.floorIdentifier;
            built.polygonPoints = model.polygonPoints;
            built.customFields = model.customFields;
            built.createdAt = model.createdAt;
            built.updatedAt = model.updatedAt;
            built.coordinates = model.coordinates;
            return built;
        }
    }
}
