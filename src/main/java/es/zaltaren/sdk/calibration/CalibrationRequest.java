/*
 * Immutable description of what to calibrate, made only through its Builder: build checks the
 * building and floor, and the private constructor copies the builder's state. newBuilder(request)
 * seeds a builder from an existing request, so one field can be changed and a new request built.
 */
package es.zaltaren.sdk.calibration;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.location.BeaconFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What to calibrate: the floor of a building, and the beacons to listen to.
 */
public final class CalibrationRequest {
    private final Building building;
    private final Floor floor;
    private final List<BeaconFilter> beaconFilters;

    private CalibrationRequest(Builder builder) {
        this.building = builder.building;
        this.floor = builder.floor;
        // Copying into an unmodifiable list means later edits to the caller's list don't reach the
        // request, and getBeaconFilters can't be used to change it.
        this.beaconFilters = Collections.unmodifiableList(new ArrayList<>(builder.beaconFilters));
    }

    public Building getBuilding() {
        return building;
    }

    public Floor getFloor() {
        return floor;
    }

    public List<BeaconFilter> getBeaconFilters() {
        return beaconFilters;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(CalibrationRequest request) {
        return new Builder().building(request.building).floor(request.floor).beaconFilters(request.beaconFilters);
    }

    public static final class Builder {
        private Building building;
        private Floor floor;
        /**
         * Defaults to an empty list, so a request built without filters still has a list.
         */
        private List<BeaconFilter> beaconFilters = Collections.emptyList();

        public Builder building(Building building) {
            this.building = building;
            return this;
        }

        public Builder floor(Floor floor) {
            this.floor = floor;
            return this;
        }

        public Builder beaconFilters(List<BeaconFilter> beaconFilters) {
            this.beaconFilters = beaconFilters;
            return this;
        }

        public CalibrationRequest build() {
            // Beacon filters are optional, but the calibration service and session read the
            // building and floor, so a request missing either is rejected here.
            if (building == null || floor == null) {
                throw new IllegalArgumentException("A calibration needs a building and a floor");
            }
            return new CalibrationRequest(this);
        }
    }
}
