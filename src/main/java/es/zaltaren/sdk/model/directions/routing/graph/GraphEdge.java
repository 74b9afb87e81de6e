package es.zaltaren.sdk.model.directions.routing.graph;

import java.util.List;

/**
 * A walkable link between two nodes, one-way unless bidirectional, with the graph's labels
 * (e.g. "stairs", "elevator") and its weight.
 */
public class GraphEdge {
    private final GraphNode start;
    private final GraphNode end;
    public final boolean bidirectional;
    public final List<String> labels;
    public final double weight;

    /** Weighs the edge's length in metres. */
    public GraphEdge(GraphNode start, GraphNode end, boolean bidirectional, List<String> labels) {
        this(start, end, bidirectional, labels,
                start.getCartesianCoordinate().distanceTo(end.getCartesianCoordinate()));
    }

    public GraphEdge(GraphNode start, GraphNode end, boolean bidirectional, List<String> labels, double weight) {
        this.start = start;
        this.end = end;
        this.bidirectional = bidirectional;
        this.labels = labels;
        this.weight = weight;
    }

    public GraphNode getStart() {
        return start;
    }

    public GraphNode getEnd() {
        return end;
    }
}
