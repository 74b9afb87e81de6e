package es.zaltaren.sdk.model.location.outdoor;

import es.zaltaren.sdk.model.location.Location;

/**
 * An outdoor location as it is shared: the location, the building nearest to it and the mean
 * satellite SNR the indoor/outdoor estimator saw.
 */
public final class OutdoorLocation {
    public final Location location;
    public final String nearestBuildingId;
    public final float meanSnr;

    private OutdoorLocation(Location location, String nearestBuildingId, float meanSnr) {
        this.location = location;
        this.nearestBuildingId = nearestBuildingId;
        this.meanSnr = meanSnr;
    }

    public static OutdoorLocation of(Location location, String nearestBuildingId, float meanSnr) {
        return new OutdoorLocation(location, nearestBuildingId, meanSnr);
    }
}
