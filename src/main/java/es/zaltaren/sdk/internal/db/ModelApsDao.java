package es.zaltaren.sdk.internal.db;

import java.util.List;

/**
 * The model_aps table: the access point ids of each building's positioning models, by type
 * ("ble", "wifi"). ModelApDao_Impl holds the queries.
 */
public interface ModelApsDao {
    void insertAll(List<ModelAp> modelAp);

    void deleteByBuildingId(String buildingId);

    List<ModelAp> getAll();

    List<BuildingMatches> findMatchingBuildings(List<String> buildingIds, List<Long> ids, String type);
}
