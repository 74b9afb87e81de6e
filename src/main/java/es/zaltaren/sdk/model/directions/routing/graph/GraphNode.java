package es.zaltaren.sdk.model.directions.routing.graph;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * A node of the path graph: a point of a floor with the graph's id for it. Nodes are told apart
 * by identity, so two projected nodes with the same id stay two nodes.
 */
public class GraphNode extends Point {
    private final int id;

    public GraphNode(int id, Point point) {
        super(point.getBuildingIdentifier(), point.getFloorIdentifier(), point.getCoordinate(),
                point.getCartesianCoordinate());
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
