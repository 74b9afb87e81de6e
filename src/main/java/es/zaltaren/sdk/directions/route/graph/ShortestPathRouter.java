/*
 * Routes over a building's graph by handing the search between two nodes to the inherited
 * runSearch, passing the graph and route context unchanged to the base router.
 */
package es.zaltaren.sdk.directions.route.graph;

import es.zaltaren.sdk.model.directions.routing.graph.GraphEdge;
import es.zaltaren.sdk.model.directions.routing.graph.GraphNode;
import es.zaltaren.sdk.model.directions.routing.graph.SearchGraph;

import java.util.List;

/**
 * The router on the shortest path by edge weight.
 */
final class ShortestPathRouter extends GraphRouter {

    ShortestPathRouter(SearchGraph<GraphNode, GraphEdge> graph, RouteContext context) {
        super(graph, context);
    }

    @Override
    protected List<GraphNode> searchPath(GraphNode startNode, GraphNode endNode) throws RouteNotFoundException {
        // Returns the inherited search's path as is, and lets its RouteNotFoundException pass
        // through.
        return runSearch(startNode, endNode);
    }
}
