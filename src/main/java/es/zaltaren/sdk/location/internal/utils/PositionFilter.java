/*
 * Immutable record of a building identifier, a stillness flag and a deadline. Instances come only
 * from create, which reduces a Building to its identifier.
 */
package es.zaltaren.sdk.location.internal.utils;

import es.zaltaren.sdk.model.cartography.Building;

/**
 * Whether the device is still in a building, until when.
 */
public final class PositionFilter {
    public final String buildingId;
    public final boolean still;
    public final long deadline;

    private PositionFilter(String buildingId, boolean still, long deadline) {
        this.buildingId = buildingId;
        this.still = still;
        this.deadline = deadline;
    }

    public static PositionFilter create(Building building, boolean still, long deadline) {
        // A null building gives a null buildingId instead of failing, and toString then prints
        // "building=null".
        return new PositionFilter(building == null ? null : building.getIdentifier(), still, deadline);
    }

    @Override
    public String toString() {
        return "PositionFilter{building=" + buildingId + ", still=" + still + ", deadline=" + deadline + "}";
    }
}
