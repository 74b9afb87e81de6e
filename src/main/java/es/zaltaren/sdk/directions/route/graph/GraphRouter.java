/*
 * Finds a path between two points over a building graph. findPath projects each point onto the
 * graph. When a projection lands on edges instead of a node, a new node with id -1 is created,
 * each of those edges is split through it, and the graph field is replaced by the rebuilt graph.
 * Subclasses choose the search in searchPath and can call runSearch, which copies the weighted
 * edges into a Hipster directed graph and runs Dijkstra. The requested points are added at either
 * end of the result unless the projected nodes already equal them.
 */
package es.zaltaren.sdk.directions.route.graph;

import es.zaltaren.sdk.directions.route.path.PointProjector;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.graph.RouteGraphData;
import es.zaltaren.sdk.model.directions.graph.RouteEdge;
import es.zaltaren.sdk.model.directions.routing.graph.GraphEdge;
import es.zaltaren.sdk.model.directions.routing.graph.GraphEditing;
import es.zaltaren.sdk.model.directions.routing.graph.GraphNode;
import es.zaltaren.sdk.model.directions.routing.graph.SearchGraph;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.utils.geometry.PointEquality;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for routers that are based on searching paths in a graph.
 */
public abstract class GraphRouter {

    private static final String TAG = GraphRouter.class.getSimpleName();
    /**
     * Provides the building identifier and the coordinate converter used for nodes created during
     * projection.
     */
    private final RouteContext context;

    /**
     * Reassigned by projectToGraph, so after a findPath call the router keeps the graph with its
     * split edges, and later calls start from that graph.
     */
    protected SearchGraph<GraphNode, GraphEdge> graph;

    public GraphRouter(SearchGraph<GraphNode, GraphEdge> graph, RouteContext context) {
        this.graph = graph;
        this.context = context;
    }

    /**
     * Four outcomes: a null result throws ProjectionException, a projected node is returned as is,
     * a null node with edges produces a new split node, and a null node with no edges returns
     * null.
     */
    private GraphNode projectToGraph(Point point) throws ProjectionException {
        PointProjector pointProjector = new PointProjector(graph);
        PointProjector.ProjectionResult projectionResult =
                pointProjector.project(point);
        if (projectionResult == null) {
            throw new ProjectionException("Couldn't project start route request points " +
                    "in the building path");
        }
        GraphNode projectedNode = projectionResult.node;
        if (projectedNode == null && !(projectionResult.edges.isEmpty())) {
            String buildingIdentifier = context.buildingIdentifier;
            // The new node takes its floor from the start node of the first projected edge.
            String floorIdentifier =
                    projectionResult.edges.iterator().next().getStart().getFloorIdentifier();
            Coordinate coordinate =
                    context.converter.toCoordinate(projectionResult.cartesian);
            CartesianCoordinate cartesian = projectionResult.cartesian;
            Point newPoint =
                    new Point(buildingIdentifier, floorIdentifier, coordinate, cartesian);

            projectedNode =
                    new GraphNode(-1, newPoint);
            GraphEditing.GraphBuilder builder = new GraphEditing.GraphBuilder(graph);
            // Each projected edge is removed and replaced by two edges through the new node that
            // keep its direction flag and labels; projecting onto edge A-B yields A-N and N-B. An
            // edge missing from the builder throws IllegalArgumentException.
            for (GraphEdge existentEdge : projectionResult.edges) {
                builder.nodes.add(projectedNode);
                if (!builder.edges.remove(existentEdge)) {
                    throw new IllegalArgumentException("existentEdge wasn't found in this graph");
                }
                builder.edges.add(new GraphEdge(existentEdge.getStart(),
                        projectedNode,
                        existentEdge.bidirectional,
                        existentEdge.labels));
                builder.edges.add(new GraphEdge(
                        projectedNode,
                        existentEdge.getEnd(),
                        existentEdge.bidirectional,
                        existentEdge.labels));
            }
            graph = builder.build();
        }
        return projectedNode;
    }

    public final List<Point> findPath(Point from, Point to)
            throws ProjectionException, RouteNotFoundException {

        // The start point is projected first, so the end point is projected onto the graph already
        // split for the start.
        GraphNode startNode = projectToGraph(from);
        GraphNode endNode = projectToGraph(to);
        List<GraphNode> computedRoutePoints =
                searchPath(startNode, endNode);

        // Copying into a Point list compiles because GraphNode is a Point subtype, which also lets
        // PointEquality compare the nodes with the requested points below.
        List<Point> finalRoutePoints = new ArrayList<>(computedRoutePoints);

        // If the projected node coincides with the start/end point, then there's no need to
        // duplicate it. So here we ensure that the start/end point is always included,
        // but only if strictly necessary.
        if (!PointEquality.areEqual(startNode, from))
            finalRoutePoints.add(0, from);
        if (!PointEquality.areEqual(endNode, to))
            finalRoutePoints.add(to);
        return finalRoutePoints;
    }

    /**
     * Searches a computed path from a start to an end node in the current graph.
     */
    protected abstract List<GraphNode> searchPath(
            GraphNode startNode,
            GraphNode endNode
    ) throws RouteNotFoundException;

    protected final List<GraphNode> runSearch(GraphNode startNode, GraphNode endNode)
            throws RouteNotFoundException {

        // The cast requires the graph, including any rebuilt by projection, to be a
        // RouteGraphData; anything else throws ClassCastException.
        RouteGraphData graph = (RouteGraphData) this.graph;

        es.usc.citius.hipster.graph.GraphSearchProblem.FromVertex search =
                es.usc.citius.hipster.graph.GraphSearchProblem.startingFrom(startNode);

        es.usc.citius.hipster.graph.HipsterMutableGraph adaptedGraph =
                new es.usc.citius.hipster.graph.HashBasedHipsterDirectedGraph();

        // Each edge is added as a directed connection from its start to its end with its own
        // weight, so a two-way link needs an edge in each direction.
        for (RouteEdge edge : graph.getEdges()) {
            adaptedGraph.add(edge.getFrom());
            adaptedGraph.add(edge.getTo());
            double weight = edge.getWeight();
            adaptedGraph.connect(edge.getFrom(),
                edge.getTo(), weight);
        }
        es.usc.citius.hipster.algorithm.Algorithm.SearchResult result = es.usc.citius.hipster.algorithm.Hipster.createDijkstra(search
                .in(adaptedGraph)
                .takeCostsFromEdges()
                .build())
                .search(endNode);

        // The goal node's state is compared with endNode by reference; if the search stopped
        // anywhere else there is no path. Only the first optimal path is returned.
        List<GraphNode> path = ((es.usc.citius.hipster.model.impl.WeightedNode) result.getGoalNode()).state() == endNode
                ? (List<GraphNode>) result.getOptimalPaths().get(0)
                : null;
        if (path == null) {
            throw new RouteNotFoundException("Search algorithm didn't found any route " +
                    "between required points");
        }
        return path;
    }

    /**
     * A common base lets callers catch projection and not-found failures together.
     */
    static abstract class RoutingException extends Exception {
        RoutingException(String message) {
            super(message);
        }
    }

    static final class ProjectionException extends RoutingException {
        ProjectionException(String message) {
            super(message);
        }
    }

    static final class RouteNotFoundException extends RoutingException {
        RouteNotFoundException(String message) {
            super(message);
        }
    }
}
