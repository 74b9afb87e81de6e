package es.zaltaren.sdk.model.directions.graph;

import es.zaltaren.sdk.model.directions.routing.graph.GraphNode;

/**
 * One direction of a graph edge, as the shortest-path search walks it.
 */
public class RouteEdge {
    private final GraphNode from;
    private final GraphNode to;
    private final double weight;

    public RouteEdge(GraphNode from, GraphNode to, double weight) {
        this.from = from;
        this.to = to;
        this.weight = weight;
    }

    public GraphNode getFrom() {
        return from;
    }

    public GraphNode getTo() {
        return to;
    }

    public double getWeight() {
        return weight;
    }
}
