package es.zaltaren.sdk.model.directions.routing.graph;

import es.zaltaren.sdk.model.directions.graph.RouteGraphData;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Editing of search graphs.
 */
public final class GraphEditing {

    private GraphEditing() {
    }

    /** A copy of a graph's nodes and edges to change before {@link #build()}. */
    public static final class GraphBuilder {
        public final Set<GraphNode> nodes = new LinkedHashSet<>();
        public final Set<GraphEdge> edges = new LinkedHashSet<>();

        public GraphBuilder() {
        }

        public GraphBuilder(SearchGraph<GraphNode, GraphEdge> graph) {
            nodes.addAll(graph.nodes());
            edges.addAll(graph.edges());
        }

        public SearchGraph<GraphNode, GraphEdge> build() {
            return new RouteGraphData(nodes, edges);
        }
    }
}
