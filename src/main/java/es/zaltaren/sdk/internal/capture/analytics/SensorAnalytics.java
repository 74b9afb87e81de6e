/*
 * Writes one line at each session start to a DebugLogger supplied by the caller: the session
 * timestamp, building id, floor count, radio flags, indoor provider and motion mode.
 */
package es.zaltaren.sdk.internal.capture.analytics;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.internal.debug.DebugLogger;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;

import java.util.Collection;

/**
 * Writes what a positioning session runs with to the debug log when it starts.
 */
public final class SensorAnalytics {
    private final DebugLogger logger;

    public SensorAnalytics(DebugLogger logger) {
        this.logger = logger;
    }

    public void start(LocationRequest request, long sessionTimestamp, Collection<Floor> floorPlan, BuildingInfo buildingInfo) {
        // For example: session 1000 building b1 floors 3 ble true wifi true gps false provider
        // CLOUD motion BY_FOOT.
        logger.log("session " + sessionTimestamp + " building " + buildingInfo.getBuilding().getIdentifier()
                + " floors " + floorPlan.size() + " ble " + request.useBle() + " wifi " + request.useWifi()
                + " gps " + request.useGps() + " provider " + request.getIndoorProvider()
                + " motion " + request.getMotionMode());
    }
}
