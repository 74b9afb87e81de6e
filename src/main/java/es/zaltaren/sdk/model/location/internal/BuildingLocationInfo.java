package es.zaltaren.sdk.model.location.internal;

import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;

import java.util.Collection;

/**
 * What positioning needs of a building: its identifier, its floors and the building info the
 * positions are placed in.
 */
public final class BuildingLocationInfo {
    public final String buildingId;
    public final Collection<Floor> floorPlan;
    private final BuildingInfo buildingInfo;

    public BuildingLocationInfo(BuildingInfo buildingInfo) {
        this.buildingInfo = buildingInfo;
        this.buildingId = buildingInfo.getBuilding().getIdentifier();
        this.floorPlan = buildingInfo.getFloors();
    }

    public BuildingInfo getBuildingInfo() {
        return buildingInfo;
    }
}
