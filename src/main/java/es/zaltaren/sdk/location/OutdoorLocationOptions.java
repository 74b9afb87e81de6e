/*
 * An immutable set of ten outdoor settings, created with defaults by the public constructor or
 * rebuilt from a Parcel by CREATOR, both through the private all-fields constructor. The getters
 * only return fields; equals compares all ten, hashCode mixes three of them, and writeToParcel and
 * createFromParcel must keep the same order of values.
 */
package es.zaltaren.sdk.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How global positioning works outdoors: how the building is detected, which outdoor fixes are
 * kept, and whether the environment is classified continuously or in bursts.
 */
public final class OutdoorLocationOptions implements Parcelable {

    /**
     * Each detector says which scans it needs: WIFI_AND_BLE both, WIFI or BLE one, and
     * GPS_PROXIMITY neither.
     */
    public enum BuildingDetector {
        GPS_PROXIMITY(false, false),
        WIFI(true, false),
        BLE(false, true),
        WIFI_AND_BLE(true, true);

        private final boolean wifi;
        private final boolean ble;

        BuildingDetector(boolean wifi, boolean ble) {
            this.wifi = wifi;
            this.ble = ble;
        }

        public boolean useWifi() {
            return wifi;
        }

        public boolean useBle() {
            return ble;
        }
    }

    private final BuildingDetector buildingDetector;
    private final int minimumOutdoorLocationAccuracy;
    private final boolean outdoorPositionsEnabled;
    private final boolean centerPositionInBuildingDuringTransition;
    private final boolean scansBasedDetectorAlwaysOn;
    private final boolean continuousMode;
    private final int burstInterval;
    private final boolean overrideSnrServerValue;
    private final boolean openSkyDetector;
    private final boolean geofencesInBuildingSelector;

    /**
     * Defaults: detect the building with both Wi-Fi and BLE, accuracy 50, outdoor positions on,
     * continuous mode on with a 10 second burst interval kept for when it is off, and every other
     * flag off.
     */
    public OutdoorLocationOptions() {
        this(BuildingDetector.WIFI_AND_BLE, 50, true, false, false, true, 10, false, false, false);
    }

    /**
     * Arguments follow the field order, which differs from the parcel order; CREATOR passes burst
     * in seventh place, between the fourth and fifth flags.
     */
    private OutdoorLocationOptions(BuildingDetector buildingDetector, int minimumOutdoorLocationAccuracy,
                                   boolean outdoorPositionsEnabled, boolean centerPositionInBuildingDuringTransition,
                                   boolean scansBasedDetectorAlwaysOn, boolean continuousMode, int burstInterval,
                                   boolean overrideSnrServerValue, boolean openSkyDetector,
                                   boolean geofencesInBuildingSelector) {
        this.buildingDetector = buildingDetector;
        this.minimumOutdoorLocationAccuracy = minimumOutdoorLocationAccuracy;
        this.outdoorPositionsEnabled = outdoorPositionsEnabled;
        this.centerPositionInBuildingDuringTransition = centerPositionInBuildingDuringTransition;
        this.scansBasedDetectorAlwaysOn = scansBasedDetectorAlwaysOn;
        this.continuousMode = continuousMode;
        this.burstInterval = burstInterval;
        this.overrideSnrServerValue = overrideSnrServerValue;
        this.openSkyDetector = openSkyDetector;
        this.geofencesInBuildingSelector = geofencesInBuildingSelector;
    }

    public BuildingDetector getBuildingDetector() {
        return buildingDetector;
    }

    public int getMinimumOutdoorLocationAccuracy() {
        return minimumOutdoorLocationAccuracy;
    }

    public boolean isOutdoorPositionsEnabled() {
        return outdoorPositionsEnabled;
    }

    public boolean centerPositionInBuildingDuringTransition() {
        return centerPositionInBuildingDuringTransition;
    }

    public boolean isScansBasedDetectorAlwaysOn() {
        return scansBasedDetectorAlwaysOn;
    }

    public boolean useContinuousMode() {
        return continuousMode;
    }

    /**
     * Seconds between bursts when not in continuous mode.
     */
    public int getBurstInterval() {
        return burstInterval;
    }

    public boolean overrideSnrServervalue() {
        return overrideSnrServerValue;
    }

    public boolean enableOpenSkyDetector() {
        return openSkyDetector;
    }

    public boolean useGeofencesInBuildingSelector() {
        return geofencesInBuildingSelector;
    }

    /**
     * A null or any other type returns false through instanceof; detectors compare by identity, as
     * enum constants do.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OutdoorLocationOptions)) {
            return false;
        }
        OutdoorLocationOptions that = (OutdoorLocationOptions) o;
        return buildingDetector == that.buildingDetector
                && minimumOutdoorLocationAccuracy == that.minimumOutdoorLocationAccuracy
                && outdoorPositionsEnabled == that.outdoorPositionsEnabled
                && centerPositionInBuildingDuringTransition == that.centerPositionInBuildingDuringTransition
                && scansBasedDetectorAlwaysOn == that.scansBasedDetectorAlwaysOn
                && continuousMode == that.continuousMode
                && burstInterval == that.burstInterval
                && overrideSnrServerValue == that.overrideSnrServerValue
                && openSkyDetector == that.openSkyDetector
                && geofencesInBuildingSelector == that.geofencesInBuildingSelector;
    }

    /**
     * Uses only the detector, accuracy and burst interval; objects that equals accepts agree on
     * all three, so equal objects hash alike. Example: accuracy 50 and burst 10 add 50*7+10=360 to
     * the detector's hash times 31.
     */
    @Override
    public int hashCode() {
        return buildingDetector.hashCode() * 31 + minimumOutdoorLocationAccuracy * 7 + burstInterval;
    }

    /**
     * Zero: no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the detector's ordinal, accuracy, burst interval, then the seven flags as one
     * length-prefixed array; the ordinal follows declaration order, so reordering BuildingDetector
     * constants changes what it decodes to.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(buildingDetector.ordinal());
        dest.writeInt(minimumOutdoorLocationAccuracy);
        dest.writeInt(burstInterval);
        dest.writeBooleanArray(new boolean[]{outdoorPositionsEnabled, centerPositionInBuildingDuringTransition,
                scansBasedDetectorAlwaysOn, continuousMode, overrideSnrServerValue, openSkyDetector,
                geofencesInBuildingSelector});
    }

    public static final Creator<OutdoorLocationOptions> CREATOR = new Creator<OutdoorLocationOptions>() {
        @Override
        public OutdoorLocationOptions createFromParcel(Parcel in) {
            // Reads in the same order writeToParcel wrote; an ordinal out of range throws
            // ArrayIndexOutOfBoundsException.
            BuildingDetector detector = BuildingDetector.values()[in.readInt()];
            int accuracy = in.readInt();
            int burst = in.readInt();
            // flags holds outdoor positions, centering, scans detector, continuous mode, SNR
            // override, open sky and geofences at indexes 0 to 6.
            boolean[] flags = in.createBooleanArray();
            return new OutdoorLocationOptions(detector, accuracy, flags[0], flags[1], flags[2], flags[3], burst,
                    flags[4], flags[5], flags[6]);
        }

        @Override
        public OutdoorLocationOptions[] newArray(int size) {
            return new OutdoorLocationOptions[size];
        }
    };
}
