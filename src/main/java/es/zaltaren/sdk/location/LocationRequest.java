/*
 * Immutable request value: Builder collects the settings, with defaults, the private constructor
 * copies them, taking beacon filters and route points as unmodifiable copies, and the getters only
 * read. equals and hashCode decide whether two requests describe the same session; they compare
 * beacon filters only by UUID and route points only by count. writeToParcel and CREATOR share a
 * fixed field order, and the reader rebuilds the request through a Builder, so any new field must
 * be written, read and copied at the same place on both sides.
 */
package es.zaltaren.sdk.location;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * What a positioning session uses and delivers: the radios (BLE with its beacon filters, Wi-Fi,
 * GPS), the building, the motion mode, where positions are computed, the route that may limit
 * them, and whether it runs in a foreground service. Built with {@link Builder}.
 */
public final class LocationRequest implements Parcelable {

    /**
     * How often the position is shared with the server; NEVER keeps it on the phone.
     */
    public enum RealtimeUpdateInterval {
        /**
         * Values are milliseconds: FAST shares every 1 s, NORMAL every 5 s, SLOW every 30 s.
         */
        FAST(1000),
        NORMAL(5000),
        SLOW(30000),
        /**
         * Integer.MAX_VALUE milliseconds, about 24.8 days, so NEVER still yields a number from
         * getInterval.
         */
        NEVER(Integer.MAX_VALUE);

        private final int interval;

        RealtimeUpdateInterval(int interval) {
            this.interval = interval;
        }

        /**
         * Milliseconds.
         */
        public int getInterval() {
            return interval;
        }
    }

    /**
     * Parcelled by ordinal, as are IndoorProvider and RealtimeUpdateInterval, so reordering or
     * inserting constants changes what an existing parcel decodes to.
     */
    public enum MotionMode {
        BY_FOOT,
        BY_FOOT_VISUAL_ODOMETRY,
        VEHICLE_VISUAL_ODOMETRY
    }

    /**
     * Where positions are computed: on the phone, in the cloud, the cloud with the phone when
     * offline at start (SUPPORT), or whichever answers (HYBRID).
     */
    public enum IndoorProvider {
        INPHONE,
        SUPPORT,
        CLOUD,
        HYBRID
    }

    private final boolean useBle;
    private final boolean useWifi;
    private final boolean useGps;
    private final boolean useGlobalLocation;
    private final boolean useLocationsCache;
    private final boolean useForegroundService;
    /**
     * May be null; writeParcelable records a null, and readParcelable returns it as null.
     */
    private final Notification foregroundServiceNotification;
    private final boolean useDeadReckoning;
    private final boolean autoEnableBleDuringPositioning;
    private final String buildingIdentifier;
    /**
     * Unmodifiable copy of the builder's list; only each filter's UUID takes part in equals and in
     * the parcel.
     */
    private final List<BeaconFilter> beaconFilters;
    private final MotionMode motionMode;
    private final IndoorProvider indoorProvider;
    private final RealtimeUpdateInterval realtimeUpdateInterval;
    /**
     * Milliseconds between positions. The Builder accepts any int and defaults to 1000.
     */
    private final int interval;
    private final boolean locationDelimitedByRoute;
    private final List<Point> routePoints;
    private final int routeId;
    private final OutdoorLocationOptions outdoorLocationOptions;

    /**
     * The lists are copied, so changing the Builder after build leaves this request unchanged; the
     * notification and outdoor options objects are shared with the Builder, not copied.
     */
    private LocationRequest(Builder builder) {
        useBle = builder.useBle;
        useWifi = builder.useWifi;
        useGps = builder.useGps;
        useGlobalLocation = builder.useGlobalLocation;
        useLocationsCache = builder.useLocationsCache;
        useForegroundService = builder.useForegroundService;
        foregroundServiceNotification = builder.foregroundServiceNotification;
        useDeadReckoning = builder.useDeadReckoning;
        autoEnableBleDuringPositioning = builder.autoEnableBleDuringPositioning;
        buildingIdentifier = builder.buildingIdentifier;
        beaconFilters = Collections.unmodifiableList(new ArrayList<>(builder.beaconFilters));
        motionMode = builder.motionMode;
        indoorProvider = builder.indoorProvider;
        realtimeUpdateInterval = builder.realtimeUpdateInterval;
        interval = builder.interval;
        locationDelimitedByRoute = builder.locationDelimitedByRoute;
        routePoints = Collections.unmodifiableList(new ArrayList<>(builder.routePoints));
        routeId = builder.routeId;
        outdoorLocationOptions = builder.outdoorLocationOptions;
    }

    public boolean useBle() {
        return useBle;
    }

    public boolean useWifi() {
        return useWifi;
    }

    public boolean useGps() {
        return useGps;
    }

    public boolean useGlobalLocation() {
        return useGlobalLocation;
    }

    public boolean useLocationsCache() {
        return useLocationsCache;
    }

    public boolean useForegroundService() {
        return useForegroundService;
    }

    public Notification getForegroundServiceNotification() {
        return foregroundServiceNotification;
    }

    public boolean useDeadReckoning() {
        return useDeadReckoning;
    }

    public boolean autoEnableBleDuringPositioning() {
        return autoEnableBleDuringPositioning;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    /**
     * Unmodifiable: add or remove on the returned list throws UnsupportedOperationException.
     */
    public List<BeaconFilter> getBeaconFilters() {
        return beaconFilters;
    }

    public MotionMode getMotionMode() {
        return motionMode;
    }

    public IndoorProvider getIndoorProvider() {
        return indoorProvider;
    }

    public RealtimeUpdateInterval getRealtimeUpdateInterval() {
        return realtimeUpdateInterval;
    }

    /**
     * Milliseconds between positions.
     */
    public int getInterval() {
        return interval;
    }

    public boolean isLocationDelimitedByRoute() {
        return locationDelimitedByRoute;
    }

    /**
     * Unmodifiable, like the beacon filters.
     */
    public List<Point> getRoutePoints() {
        return routePoints;
    }

    public int getRouteId() {
        return routeId;
    }

    public OutdoorLocationOptions getOutdoorLocationOptions() {
        return outdoorLocationOptions;
    }

    /**
     * UUIDs in filter order, with duplicates kept. equals and writeToParcel both use this list, so
     * two filters with the same UUID but other settings compare equal and parcel alike.
     */
    private List<String> beaconUuids() {
        List<String> uuids = new ArrayList<>();
        for (BeaconFilter filter : beaconFilters) {
            uuids.add(filter.getUuid());
        }
        return uuids;
    }

    /**
     * Equal requests run the same session; the notification only matters by presence.
     */
    @Override
    public boolean equals(Object o) {
        // Identity first; instanceof also rejects null.
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationRequest)) {
            return false;
        }
        LocationRequest that = (LocationRequest) o;
        // The beacon UUID lists must match in order, so the same filters added in another order
        // make the requests unequal. Route points count only by size, so two routes of three
        // different points compare equal.
        return useBle == that.useBle && useWifi == that.useWifi && useGps == that.useGps
                && useGlobalLocation == that.useGlobalLocation && useLocationsCache == that.useLocationsCache
                && useForegroundService == that.useForegroundService
                && (foregroundServiceNotification == null) == (that.foregroundServiceNotification == null)
                && useDeadReckoning == that.useDeadReckoning
                && autoEnableBleDuringPositioning == that.autoEnableBleDuringPositioning
                && Objects.equals(buildingIdentifier, that.buildingIdentifier)
                && beaconUuids().equals(that.beaconUuids()) && motionMode == that.motionMode
                && indoorProvider == that.indoorProvider && realtimeUpdateInterval == that.realtimeUpdateInterval
                && interval == that.interval && locationDelimitedByRoute == that.locationDelimitedByRoute
                && routePoints.size() == that.routePoints.size() && routeId == that.routeId
                && Objects.equals(outdoorLocationOptions, that.outdoorLocationOptions);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal requests always get equal hashes;
        // unequal ones may collide more often.
        return Objects.hash(useBle, useWifi, useGps, useGlobalLocation, buildingIdentifier, motionMode,
                indoorProvider, interval, routeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nine flags in one array. createFromParcel reads them back by index, which depends on
        // this order, with locationDelimitedByRoute last at index 8.
        dest.writeBooleanArray(new boolean[]{useBle, useWifi, useGps, useGlobalLocation, useLocationsCache,
                useForegroundService, useDeadReckoning, autoEnableBleDuringPositioning, locationDelimitedByRoute});
        // Written before the building id; a null notification is recorded and read back as null.
        dest.writeParcelable(foregroundServiceNotification, flags);
        dest.writeString(buildingIdentifier);
        // Only the UUIDs are written; the reader builds a fresh filter from each one.
        dest.writeStringList(beaconUuids());
        // Enums are written by ordinal; see MotionMode.
        dest.writeInt(motionMode.ordinal());
        dest.writeInt(indoorProvider.ordinal());
        dest.writeInt(realtimeUpdateInterval.ordinal());
        dest.writeInt(interval);
        dest.writeInt(routeId);
        // The count comes first, so the reader knows how many groups of six values follow:
        // building, floor, latitude, longitude, x, y.
        dest.writeInt(routePoints.size());
        for (Point point : routePoints) {
            dest.writeString(point.getBuildingIdentifier());
            dest.writeString(point.getFloorIdentifier());
            dest.writeDouble(point.getCoordinate().getLatitude());
            dest.writeDouble(point.getCoordinate().getLongitude());
            dest.writeDouble(point.getCartesianCoordinate().getX());
            dest.writeDouble(point.getCartesianCoordinate().getY());
        }
        // Last field; the reader takes it after the final route point.
        dest.writeParcelable(outdoorLocationOptions, flags);
    }

    /**
     * Builds requests from parcels written by writeToParcel; reading any other layout misplaces
     * every later field.
     */
    public static final Creator<LocationRequest> CREATOR = new Creator<LocationRequest>() {
        @Override
        public LocationRequest createFromParcel(Parcel in) {
            // Reads the nine flags that were written first; flags[i] matches the array order in
            // writeToParcel.
            boolean[] flags = in.createBooleanArray();
            Builder builder = new Builder().useBle(flags[0]).useWifi(flags[1]).useGps(flags[2]).useGlobalLocation(flags[3])
                    .useLocationsCache(flags[4]).useForegroundService(flags[5]).useDeadReckoning(flags[6])
                    .autoEnableBleDuringPositioning(flags[7]).locationDelimitedByRoute(flags[8]);
            // Read in the order written: notification, building id, beacon UUIDs, the three enum
            // ordinals, interval, route id, route points, outdoor options.
            builder.foregroundServiceNotification(in.<Notification>readParcelable(Notification.class.getClassLoader()));
            builder.buildingIdentifier(in.readString());
            // Each UUID becomes a filter built with only that UUID, so filter settings beyond the
            // UUID do not survive a parcel round trip.
            for (String uuid : in.createStringArrayList()) {
                builder.addBeaconFilter(new BeaconFilter.Builder().uuid(uuid).build());
            }
            // values()[i] maps the ordinal back; an ordinal outside the enum throws
            // ArrayIndexOutOfBoundsException.
            builder.motionMode(MotionMode.values()[in.readInt()]);
            builder.indoorProvider(IndoorProvider.values()[in.readInt()]);
            builder.realtimeUpdateInterval(RealtimeUpdateInterval.values()[in.readInt()]);
            builder.interval(in.readInt());
            builder.routeId(in.readInt());
            List<Point> points = new ArrayList<>();
            // Counts down from the written count; a count of zero or less reads no points.
            for (int i = in.readInt(); i > 0; i--) {
                String building = in.readString();
                String floor = in.readString();
                // Arguments are evaluated left to right, so the first double is latitude and the
                // second is longitude, as written; the same holds for x and y below.
                Coordinate coordinate = new Coordinate(in.readDouble(), in.readDouble());
                points.add(new Point(building, floor, coordinate, new CartesianCoordinate(in.readDouble(), in.readDouble())));
            }
            // The points go into the fresh builder's empty list, so the result holds exactly the
            // parcelled route.
            builder.addRoutePoints(points);
            builder.outdoorLocationOptions(in.<OutdoorLocationOptions>readParcelable(OutdoorLocationOptions.class.getClassLoader()));
            return builder.build();
        }

        @Override
        public LocationRequest[] newArray(int size) {
            return new LocationRequest[size];
        }
    };

    /**
     * Defaults: BLE and Wi-Fi on; GPS, global location, cache, foreground service, dead reckoning
     * and BLE auto-enable off; by foot; computed in the cloud; positions every 1000 ms; never
     * shared in realtime; no route.
     */
    public static final class Builder {
        private boolean useBle = true;
        private boolean useWifi = true;
        private boolean useGps = false;
        private boolean useGlobalLocation = false;
        private boolean useLocationsCache = false;
        private boolean useForegroundService = false;
        private Notification foregroundServiceNotification;
        private boolean useDeadReckoning = false;
        private boolean autoEnableBleDuringPositioning = false;
        private String buildingIdentifier = "";
        private final List<BeaconFilter> beaconFilters = new ArrayList<>();
        private MotionMode motionMode = MotionMode.BY_FOOT;
        private IndoorProvider indoorProvider = IndoorProvider.CLOUD;
        private RealtimeUpdateInterval realtimeUpdateInterval = RealtimeUpdateInterval.NEVER;
        private int interval = 1000;
        private boolean locationDelimitedByRoute = false;
        private final List<Point> routePoints = new ArrayList<>();
        private int routeId = 0;
        /**
         * Each Builder starts with its own OutdoorLocationOptions; the field stays non-null unless
         * outdoorLocationOptions is given null.
         */
        private OutdoorLocationOptions outdoorLocationOptions = new OutdoorLocationOptions();

        public Builder() {
        }

        /**
         * Copies every field of the request. The lists go into this builder's own lists, so
         * addBeaconFilter and addRoutePoints then append to the request's entries rather than
         * replace them.
         */
        public Builder(LocationRequest request) {
            useBle = request.useBle;
            useWifi = request.useWifi;
            useGps = request.useGps;
            useGlobalLocation = request.useGlobalLocation;
            useLocationsCache = request.useLocationsCache;
            useForegroundService = request.useForegroundService;
            foregroundServiceNotification = request.foregroundServiceNotification;
            useDeadReckoning = request.useDeadReckoning;
            autoEnableBleDuringPositioning = request.autoEnableBleDuringPositioning;
            buildingIdentifier = request.buildingIdentifier;
            beaconFilters.addAll(request.beaconFilters);
            motionMode = request.motionMode;
            indoorProvider = request.indoorProvider;
            realtimeUpdateInterval = request.realtimeUpdateInterval;
            interval = request.interval;
            locationDelimitedByRoute = request.locationDelimitedByRoute;
            routePoints.addAll(request.routePoints);
            routeId = request.routeId;
            outdoorLocationOptions = request.outdoorLocationOptions;
        }

        public Builder useBle(boolean useBle) {
            this.useBle = useBle;
            return this;
        }

        public Builder useWifi(boolean useWifi) {
            this.useWifi = useWifi;
            return this;
        }

        public Builder useGps(boolean useGps) {
            this.useGps = useGps;
            return this;
        }

        public Builder useGlobalLocation(boolean useGlobalLocation) {
            this.useGlobalLocation = useGlobalLocation;
            return this;
        }

        public Builder useLocationsCache(boolean useLocationsCache) {
            this.useLocationsCache = useLocationsCache;
            return this;
        }

        public Builder useForegroundService(boolean useForegroundService) {
            this.useForegroundService = useForegroundService;
            return this;
        }

        public Builder foregroundServiceNotification(Notification notification) {
            this.foregroundServiceNotification = notification;
            return this;
        }

        public Builder useDeadReckoning(boolean useDeadReckoning) {
            this.useDeadReckoning = useDeadReckoning;
            return this;
        }

        public Builder autoEnableBleDuringPositioning(boolean autoEnable) {
            this.autoEnableBleDuringPositioning = autoEnable;
            return this;
        }

        public Builder buildingIdentifier(String buildingIdentifier) {
            this.buildingIdentifier = buildingIdentifier;
            return this;
        }

        /**
         * Appends, keeping duplicates; the builder offers no way to remove a filter.
         */
        public Builder addBeaconFilter(BeaconFilter filter) {
            this.beaconFilters.add(filter);
            return this;
        }

        public Builder motionMode(MotionMode motionMode) {
            this.motionMode = motionMode;
            return this;
        }

        public Builder indoorProvider(IndoorProvider indoorProvider) {
            this.indoorProvider = indoorProvider;
            return this;
        }

        public Builder realtimeUpdateInterval(RealtimeUpdateInterval interval) {
            this.realtimeUpdateInterval = interval;
            return this;
        }

        /**
         * Not validated: zero or negative values are stored as given.
         */
        public Builder interval(int milliseconds) {
            this.interval = milliseconds;
            return this;
        }

        public Builder locationDelimitedByRoute(boolean delimited) {
            this.locationDelimitedByRoute = delimited;
            return this;
        }

        /**
         * Appends to any points already present, including those copied from a request; a null
         * list throws NullPointerException from addAll.
         */
        public Builder addRoutePoints(List<Point> points) {
            this.routePoints.addAll(points);
            return this;
        }

        public Builder routeId(int routeId) {
            this.routeId = routeId;
            return this;
        }

        public Builder outdoorLocationOptions(OutdoorLocationOptions options) {
            this.outdoorLocationOptions = options;
            return this;
        }

        /**
         * Can be called more than once; each request gets its own copies of the lists.
         */
        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
