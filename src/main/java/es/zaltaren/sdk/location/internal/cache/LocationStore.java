package es.zaltaren.sdk.location.internal.cache;

import es.zaltaren.sdk.model.location.Location;

/**
 * The positions the engine computed: the current one of the running session (cleared when it
 * stops) and the last one ever, which a new session may start from.
 */
public final class LocationStore {
    private static volatile Location currentLocation;
    private static volatile Location lastLocation;

    public static void store(Location location) {
        currentLocation = location;
        lastLocation = location;
    }

    public static void clearCurrent() {
        currentLocation = null;
    }

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }
}
