package es.zaltaren.sdk.location.internal.sensor;

/**
 * Told when a sensor session (the AR camera) cannot run.
 */
public interface ErrorListener {
    void onError(SessionException exception);
}
