package es.zaltaren.sdk.directions.route.path;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.routing.graph.GraphEdge;
import es.zaltaren.sdk.model.directions.routing.graph.GraphNode;
import es.zaltaren.sdk.model.directions.routing.graph.SearchGraph;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the place of a graph closest to a point of the same floor: a node, or else a place on
 * one or more edges of that floor.
 */
public class PointProjector {
    private static final double TOLERANCE = 1e-3;

    private final SearchGraph<GraphNode, GraphEdge> graph;

    public PointProjector(SearchGraph<GraphNode, GraphEdge> graph) {
        this.graph = graph;
    }

    /** The projection, or null when the graph has nothing on the point's floor. */
    public ProjectionResult project(Point point) {
        CartesianCoordinate p = point.getCartesianCoordinate();
        CartesianCoordinate best = null;
        double bestDistance = Double.MAX_VALUE;
        for (GraphEdge edge : graph.edges()) {
            if (onFloor(edge, point)) {
                CartesianCoordinate onEdge = closest(edge, p);
                if (onEdge.distanceTo(p) < bestDistance) {
                    bestDistance = onEdge.distanceTo(p);
                    best = onEdge;
                }
            }
        }
        GraphNode nearest = null;
        for (GraphNode node : graph.nodes()) {
            if (node.getFloorIdentifier().equals(point.getFloorIdentifier()) && (nearest == null
                    || node.getCartesianCoordinate().distanceTo(p) < nearest.getCartesianCoordinate().distanceTo(p))) {
                nearest = node;
            }
        }
        if (nearest != null && nearest.getCartesianCoordinate().distanceTo(p) <= bestDistance + TOLERANCE) {
            return new ProjectionResult(nearest, new ArrayList<GraphEdge>(), nearest.getCartesianCoordinate());
        }
        if (best == null) {
            return null;
        }
        List<GraphEdge> edges = new ArrayList<>();
        for (GraphEdge edge : graph.edges()) {
            if (onFloor(edge, point) && closest(edge, p).distanceTo(best) < TOLERANCE) {
                edges.add(edge);
            }
        }
        return new ProjectionResult(null, edges, best);
    }

    private static boolean onFloor(GraphEdge edge, Point point) {
        return edge.getStart().getFloorIdentifier().equals(point.getFloorIdentifier())
                && edge.getEnd().getFloorIdentifier().equals(point.getFloorIdentifier());
    }

    private static CartesianCoordinate closest(GraphEdge edge, CartesianCoordinate p) {
        return closest(edge.getStart().getCartesianCoordinate(), edge.getEnd().getCartesianCoordinate(), p);
    }

    /** The point of the segment from a to b closest to p. */
    public static CartesianCoordinate closest(CartesianCoordinate a, CartesianCoordinate b, CartesianCoordinate p) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double length2 = dx * dx + dy * dy;
        double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / length2));
        return new CartesianCoordinate(a.x + t * dx, a.y + t * dy);
    }

    public static final class ProjectionResult {
        /** The node the point projects onto, or null when it falls on edges. */
        public final GraphNode node;
        /** The edges the point falls on, when it does not project onto a node. */
        public final List<GraphEdge> edges;
        public final CartesianCoordinate cartesian;

        ProjectionResult(GraphNode node, List<GraphEdge> edges, CartesianCoordinate cartesian) {
            this.node = node;
            this.edges = edges;
            this.cartesian = cartesian;
        }
    }
}
