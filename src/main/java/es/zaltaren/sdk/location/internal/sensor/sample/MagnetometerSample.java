package es.zaltaren.sdk.location.internal.sensor.sample;

/**
 * A magnetometer reading as the hub's listeners see it.
 */
public interface MagnetometerSample {
}
