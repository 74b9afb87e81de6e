/*
 * Builds a search graph once per building. For each request it drops the edges whose labels hit
 * the avoided list, runs a ShortestPathRouter on the pruned graph, and packs the route points,
 * their steps and the not-accessible labels the route crosses into a map. RouteContext gives the
 * router the building id and a converter for the building's frame.
 */
package es.zaltaren.sdk.directions.route.graph;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.directions.route.path.RouteStepConverter;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.routing.graph.GraphEdge;
import es.zaltaren.sdk.model.directions.routing.graph.GraphEditing;
import es.zaltaren.sdk.model.directions.routing.graph.GraphModel;
import es.zaltaren.sdk.model.directions.routing.graph.GraphNode;
import es.zaltaren.sdk.model.directions.routing.graph.SearchGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Computes routes on one building's path graph.
 */
public final class RouteComputer {
    private final SearchGraph<GraphNode, GraphEdge> graph;
    private final RouteContext context;

    private RouteComputer(SearchGraph<GraphNode, GraphEdge> graph, RouteContext context) {
        this.graph = graph;
        this.context = context;
    }

    public static RouteComputer forBuilding(Building building, GraphModel graph) {
        // The converter uses the same dimensions, centre and rotation that BuildingParser uses for
        // the corners, so routes share the building's cartesian frame.
        return new RouteComputer(graph.toSearchGraph(), new RouteContext(building.getIdentifier(),
                new CoordinateConverter(building.getDimensions(), building.getCenter(), building.getRotation())));
    }

    /**
     * The route's "points", its "steps", and its "restrictions": the labels of the not accessible
     * edges it takes. The request's modifiers are edge labels to avoid when it is accessible.
     */
    public HashMap<String, Object> compute(DirectionsRequest request) throws RouteComputeException {
        GraphEditing.GraphBuilder builder = new GraphEditing.GraphBuilder(graph);
        // A shortest-route request avoids nothing even when it carries modifiers; an accessible
        // request from the Builder avoids "stairs" and "escalator".
        List<String> avoided = request.getAccessibilityMode() == DirectionsRequest.AccessibilityMode.CHOOSE_SHORTEST
                ? Collections.<String>emptyList() : request.getOptions().getModifiers();
        // Edges are removed through the iterator while walking. With avoided [stairs, escalator],
        // an edge labelled ["stairs"] goes and one labelled ["corridor"] stays; an empty avoided
        // list is disjoint from every label set, so no edge is removed.
        for (Iterator<GraphEdge> it = builder.edges.iterator(); it.hasNext(); ) {
            if (!Collections.disjoint(it.next().labels, avoided)) {
                it.remove();
            }
        }
        GraphRouter router = new ShortestPathRouter(builder.build(), context);
        ArrayList<Point> points;
        try {
            points = new ArrayList<>(router.findPath(request.getFrom(), request.getTo()));
        } catch (GraphRouter.RoutingException e) {
            // A routing failure becomes the no-route exception, so callers can tell it apart from
            // other compute errors.
            throw new RouteComputeFailureException(e.getMessage());
        }
        List<String> restrictions = new ArrayList<>();
        // For each consecutive pair of route points, every edge of the router's graph is scanned,
        // which costs pairs times edges; a route of one point never enters the loop and gives no
        // restrictions.
        for (int i = 1; i < points.size(); i++) {
            for (GraphEdge edge : router.graph.edges()) {
                // == matches only the same Point objects, in either direction, so the edges must
                // share instances with the router's returned points.
                boolean joins = edge.getStart() == points.get(i - 1) && edge.getEnd() == points.get(i)
                        || edge.getEnd() == points.get(i - 1) && edge.getStart() == points.get(i);
                for (String label : edge.labels) {
                    // Only not-accessible labels count, each listed once in order of first use: a
                    // route that takes stairs twice gives ["stairs"]. For a shortest-route request
                    // this list is what shows whether the route is accessible.
                    if (joins && DirectionsRequest.NOT_ACCESSIBLE.contains(label) && !restrictions.contains(label)) {
                        restrictions.add(label);
                    }
                }
            }
        }
        HashMap<String, Object> routeData = new HashMap<>();
        routeData.put("points", points);
        routeData.put("steps", RouteStepConverter.convert(points));
        routeData.put("restrictions", restrictions);
        return routeData;
    }

    /**
     * Checked base type, so one catch covers both a timeout and a missing route.
     */
    public static class RouteComputeException extends Exception {
        RouteComputeException(String message) {
            super(message);
        }
    }

    public static class RouteComputeTimeoutException extends RouteComputeException {
        RouteComputeTimeoutException(String message) {
            super(message);
        }
    }

    public static class RouteComputeFailureException extends RouteComputeException {
        RouteComputeFailureException(String message) {
            super(message);
        }
    }
}
