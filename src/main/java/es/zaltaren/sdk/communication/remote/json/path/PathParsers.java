/*
 * Parses a building's walkable path graph from JSON into PathNode and PathEdge objects and
 * converts it into the routing layer's search graph. PathParser reads all nodes first and indexes
 * them by id, so edges can name their endpoints in any order. Each node carries both its cartesian
 * position and a geographic one from the converter. toSearchGraph maps each PathNode to one
 * GraphNode and reuses that mapping for the edges, so nodes shared by several edges stay shared.
 */
package es.zaltaren.sdk.communication.remote.json.path;

import es.zaltaren.sdk.communication.remote.json.JsonFieldReader;
import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.routing.graph.GraphEdge;
import es.zaltaren.sdk.model.directions.routing.graph.GraphEditing;
import es.zaltaren.sdk.model.directions.routing.graph.GraphModel;
import es.zaltaren.sdk.model.directions.routing.graph.GraphNode;
import es.zaltaren.sdk.model.directions.routing.graph.SearchGraph;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PathParsers {

    /** A node of the path graph: a point of a floor. */
    public static final class PathNode {
        /**
         * The server's node id; parse looks edges up by it, and with a repeated id the later node
         * wins the lookup while both stay in the node list.
         */
        public final int id;
        public final Point point;

        PathNode(int id, Point point) {
            this.id = id;
            this.point = point;
        }
    }

    /** A walkable link between two nodes, one-way unless bidirectional, with its labels. */
    public static final class PathEdge {
        public final PathNode from;
        public final PathNode to;
        public final boolean bidirectional;
        public final List<String> labels;
        /**
         * The routing cost, taken from the JSON weight or otherwise from the cartesian distance
         * between the endpoints.
         */
        public final double weight;

        PathEdge(PathNode from, PathNode to, boolean bidirectional, List<String> labels, double weight) {
            this.from = from;
            this.to = to;
            this.bidirectional = bidirectional;
            this.labels = labels;
            this.weight = weight;
        }
    }

    /** The path graph of a building. */
    public static final class PathGraph implements GraphModel {
        public final List<PathNode> nodes;
        public final List<PathEdge> edges;

        PathGraph(List<PathNode> nodes, List<PathEdge> edges) {
            this.nodes = nodes;
            this.edges = edges;
        }

        @Override
        public SearchGraph<GraphNode, GraphEdge> toSearchGraph() {
            // PathNode does not override equals or hashCode, so this map keys on identity; that
            // works because edges hold the very PathNode objects from the node list.
            Map<PathNode, GraphNode> graphNodes = new HashMap<>();
            GraphEditing.GraphBuilder builder = new GraphEditing.GraphBuilder();
            for (PathNode node : nodes) {
                graphNodes.put(node, new GraphNode(node.id, node.point));
                builder.nodes.add(graphNodes.get(node));
            }
            for (PathEdge edge : edges) {
                // Endpoints are looked up in the map filled above; edges made by PathParser always
                // point at listed nodes, because parse rejects unknown ids.
                builder.edges.add(new GraphEdge(graphNodes.get(edge.from), graphNodes.get(edge.to),
                        edge.bidirectional, edge.labels, edge.weight));
            }
            return builder.build();
        }
    }

    /**
     * "paths": {"nodes": [{"id", "floor_id", "x", "y"}], "edges": [{"from", "to",
     * "bidirectional", "labels", "weight"}]}. Nodes get their geographic position from the
     * building's frame; an edge without a weight weighs its length in metres. No text is an
     * empty graph.
     */
    public static final class PathParser implements JsonParser<PathGraph> {
        private final String buildingId;
        private final CoordinateConverter converter;

        public PathParser(String buildingId, CoordinateConverter converter) {
            this.buildingId = buildingId;
            this.converter = converter;
        }

        @Override
        public PathGraph parse(String data) throws JSONException {
            List<PathNode> nodes = new ArrayList<>();
            List<PathEdge> edges = new ArrayList<>();
            // Null or empty text gives an empty graph rather than a parse error.
            if (data == null || data.isEmpty()) {
                return new PathGraph(nodes, edges);
            }
            JSONObject json = new JSONObject(data);
            Map<Integer, PathNode> byId = new HashMap<>();
            // "nodes" and "edges" are read from the top-level object, and getJSONArray throws when
            // either is missing, so both are required once any text is present.
            JSONArray nodeArray = json.getJSONArray("nodes");
            for (int i = 0; i < nodeArray.length(); i++) {
                JSONObject node = nodeArray.getJSONObject(i);
                CartesianCoordinate cartesian = new CartesianCoordinate(node.getDouble("x"), node.getDouble("y"));
                PathNode pathNode = new PathNode(node.getInt("id"), new Point(buildingId,
                        JsonFieldReader.getString(node, "floor_id"), converter.toCoordinate(cartesian), cartesian));
                byId.put(pathNode.id, pathNode);
                nodes.add(pathNode);
            }
            JSONArray edgeArray = json.getJSONArray("edges");
            for (int i = 0; i < edgeArray.length(); i++) {
                JSONObject edge = edgeArray.getJSONObject(i);
                PathNode from = byId.get(edge.getInt("from"));
                PathNode to = byId.get(edge.getInt("to"));
                // Both endpoints must already be listed among the nodes; an unknown id fails the
                // whole parse instead of dropping the edge.
                if (from == null || to == null) {
                    throw new JSONException("Edge " + i + " joins an unknown node");
                }
                List<String> labels = new ArrayList<>();
                JSONArray labelArray = edge.optJSONArray("labels");
                // The null check in the loop condition turns missing labels into an empty list.
                for (int j = 0; labelArray != null && j < labelArray.length(); j++) {
                    labels.add(labelArray.getString(j));
                }
                // An explicit weight wins; otherwise the weight is whatever distanceTo reports
                // between the two cartesian positions.
                double weight = edge.has("weight") ? edge.getDouble("weight")
                        : from.point.getCartesianCoordinate().distanceTo(to.point.getCartesianCoordinate());
                // An edge is bidirectional when the flag is absent, and its labels are wrapped
                // read-only so users of the graph cannot change them.
                edges.add(new PathEdge(from, to, edge.optBoolean("bidirectional", true),
                        Collections.unmodifiableList(labels), weight));
            }
            // Nodes and edges keep their JSON order.
            return new PathGraph(nodes, edges);
        }
    }
}
