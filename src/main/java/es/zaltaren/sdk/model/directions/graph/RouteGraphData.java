/*
 * Holds a search graph's nodes and edges as read-only views and expands its edges into directed
 * route edges for the shortest-path search.
 */
package es.zaltaren.sdk.model.directions.graph;

import es.zaltaren.sdk.model.directions.routing.graph.GraphEdge;
import es.zaltaren.sdk.model.directions.routing.graph.GraphNode;
import es.zaltaren.sdk.model.directions.routing.graph.SearchGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A search graph whose edges can also be read as route edges: one for each direction an edge
 * can be walked in.
 */
public class RouteGraphData implements SearchGraph<GraphNode, GraphEdge> {
    private final Collection<GraphNode> nodes;
    private final Collection<GraphEdge> edges;

    public RouteGraphData(Collection<GraphNode> nodes, Collection<GraphEdge> edges) {
        // Read-only views over the given collections, so changes made to those collections still
        // show through here.
        this.nodes = Collections.unmodifiableCollection(nodes);
        this.edges = Collections.unmodifiableCollection(edges);
    }

    @Override
    public Collection<GraphNode> nodes() {
        return nodes;
    }

    @Override
    public Collection<GraphEdge> edges() {
        return edges;
    }

    public Collection<RouteEdge> getEdges() {
        // Builds a new list on each call. A one-way edge gives one route edge, and a bidirectional
        // edge gives two with the same weight, the reverse right after the forward one; for
        // example, 3 edges of which 1 is bidirectional give 4.
        List<RouteEdge> routeEdges = new ArrayList<>();
        for (GraphEdge edge : edges) {
            routeEdges.add(new RouteEdge(edge.getStart(), edge.getEnd(), edge.weight));
            if (edge.bidirectional) {
                routeEdges.add(new RouteEdge(edge.getEnd(), edge.getStart(), edge.weight));
            }
        }
        return routeEdges;
    }
}
