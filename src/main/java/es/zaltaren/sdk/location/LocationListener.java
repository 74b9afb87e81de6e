package es.zaltaren.sdk.location;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.location.Location;

/**
 * Receives the positions, statuses and errors of a location request, on the main thread.
 */
public interface LocationListener {
    void onLocationChanged(Location location);

    void onStatusChanged(LocationStatus status);

    void onError(Error error);
}
