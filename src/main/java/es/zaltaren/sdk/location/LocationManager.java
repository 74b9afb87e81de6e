package es.zaltaren.sdk.location;

/**
 * Starts, changes and stops positioning. Obtained from {@code ZaltarenSdk.locationManager()}.
 */
public interface LocationManager {
    boolean isRunning();

    void requestLocationUpdates(LocationRequest request, LocationListener listener);

    void removeUpdates(LocationListener listener);

    void updateLocationParameters(LocationParametersUpdate update, LocationParametersUpdateListener listener);
}
