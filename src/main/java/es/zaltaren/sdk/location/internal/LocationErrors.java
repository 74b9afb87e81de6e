/*
 * Static factories that each build an error in the LOCATION domain with a fixed code from 3 to 11
 * and a fixed message, except foregroundServiceError, which takes the caller's message.
 */
package es.zaltaren.sdk.location.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.error.impl.ErrorImpl;

/**
 * The errors positioning reports to the listener, in the LOCATION domain. Codes 1 and 2 are the
 * parameter-update codes of LocationManagerImpl.
 */
public final class LocationErrors {
    /**
     * Private so the holder is never instantiated.
     */
    private LocationErrors() {
    }

    /**
     * Every factory goes through this builder chain, so a new error needs only its own code and
     * message; codes must not reuse 1 and 2.
     */
    private static Error error(int code, String message) {
        return new ErrorImpl.Builder().domain(Error.Domain.LOCATION).code(code).message(message).build();
    }

    public static Error noScanModeEnabled() {
        return error(3, "Neither BLE nor Wi-Fi is enabled in the request");
    }

    public static Error locationPermissionDenied() {
        return error(4, "The location permission is not granted");
    }

    public static Error sensorUnavailable() {
        return error(5, "A sensor the request needs is not available");
    }

    /**
     * The message is whatever the caller supplies; only the code 6 is fixed.
     */
    public static Error foregroundServiceError(String message) {
        return error(6, message);
    }

    public static Error noLocation() {
        return error(7, "No location could be computed");
    }

    public static Error alreadyStarted() {
        return error(8, "Positioning is already started");
    }

    public static Error noBuildings() {
        return error(9, "The organization has no buildings");
    }

    public static Error buildingNotFound() {
        return error(10, "The building of the request was not found");
    }

    public static Error serviceAlreadyRunning() {
        return error(11, "The location service is already running");
    }
}
