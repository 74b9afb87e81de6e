package es.zaltaren.sdk.model.directions.routing.graph;

/**
 * A building's path graph as the cartography holds it.
 */
public interface GraphModel {

    /** A new graph for the routers, one {@link GraphNode} per node of the path graph. */
    SearchGraph<GraphNode, GraphEdge> toSearchGraph();
}
