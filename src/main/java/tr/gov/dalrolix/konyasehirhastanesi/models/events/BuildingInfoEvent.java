/*
 * Carries the loaded building data to subscribers; the value is stored as given and never changed.
 */
package tr.gov.dalrolix.konyasehirhastanesi.models.events;

import es.zaltaren.sdk.model.cartography.BuildingInfo;

/**
 * The building's data has been loaded.
 */
public class BuildingInfoEvent {
    private final BuildingInfo buildingInfo;

    public BuildingInfoEvent(BuildingInfo buildingInfo) {
        this.buildingInfo = buildingInfo;
    }

    public BuildingInfo getBuildingInfo() {
        return buildingInfo;
    }
}
