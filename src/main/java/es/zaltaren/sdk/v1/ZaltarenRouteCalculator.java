/*
 * Holds a building, its floors and an untyped route graph exactly as given at construction, with
 * no checks and no behaviour beyond returning them.
 */
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;

import java.util.Collection;

/**
 * The v1 route calculator: a building, its floors and its path graph.
 */
@Deprecated
public class ZaltarenRouteCalculator {
    private final Building building;
    private final Collection<Floor> floors;
    /**
     * Typed as Object, so a reader casts it to whatever graph type the creator passed.
     */
    private final Object routeGraph;

    public ZaltarenRouteCalculator(Building building, Collection<Floor> floors, Object routeGraph) {
        this.building = building;
        this.floors = floors;
        this.routeGraph = routeGraph;
    }

    public Building getBuilding() {
        return building;
    }

    public Collection<Floor> getFloors() {
        return floors;
    }

    public Object getRouteGraph() {
        return routeGraph;
    }
}
