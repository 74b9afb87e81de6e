package es.zaltaren.sdk.directions.route.graph;

import es.zaltaren.sdk.location.util.CoordinateConverter;

/**
 * What a router needs of the building: its identifier, and the converter between its cartesian
 * and geographic coordinates.
 */
final class RouteContext {
    final String buildingIdentifier;
    final CoordinateConverter converter;

    RouteContext(String buildingIdentifier, CoordinateConverter converter) {
        this.buildingIdentifier = buildingIdentifier;
        this.converter = converter;
    }
}
