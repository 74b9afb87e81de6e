/*
 * Turns a location request's route settings into the PathPositions builder used by the positioning
 * messages. It sets the delimit flag and the route id, then adds one pose for each route point
 * that has a cartesian coordinate.
 */
package es.zaltaren.sdk.location.internal.utils;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.proto.common.ClientInfoMessages;

/**
 * The route that limits the position, as the positioning messages carry it.
 */
public final class RouteUtils {
    private RouteUtils() {
    }

    /**
     * Returns the builder, not a built message, so the caller must call build.
     */
    public static Messages.PathPositions.Builder toPathPositions(LocationRequest request) {
        Messages.PathPositions.Builder path = Messages.PathPositions.newBuilder()
                .setDelimitedByRoute(request.isLocationDelimitedByRoute())
                .setRouteId(request.getRouteId());
        for (Point point : request.getRoutePoints()) {
            // Points without a cartesian coordinate are skipped, so the message can carry fewer
            // poses than the request has points. x and y are narrowed from double to float.
            if (point.getCartesianCoordinate() != null) {
                path.addPositions(ClientInfoMessages.Pose.newBuilder()
                        .setX((float) point.getCartesianCoordinate().getX())
                        .setY((float) point.getCartesianCoordinate().getY()));
            }
        }
        return path;
    }
}
