package es.zaltaren.sdk.location.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;

/**
 * The running request and the app's listener, which an equal request may replace. The positioners
 * deliver to it, and it forwards to whichever listener is current.
 */
final class ActiveRequest implements LocationListener {
    final LocationRequest request;
    volatile LocationListener listener;
    private final LocationManagerImpl manager;

    ActiveRequest(LocationRequest request, LocationListener listener, LocationManagerImpl manager) {
        this.request = request;
        this.listener = listener;
        this.manager = manager;
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(LocationStatus status) {
        listener.onStatusChanged(status);
    }

    @Override
    public void onError(Error error) {
        listener.onError(error);
    }
}
