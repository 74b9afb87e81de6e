package es.zaltaren.sdk.location.internal.sensor.sample;

/**
 * An accelerometer reading in m/s² as the hub's listeners see it.
 */
public interface AccelerationSample {
    float getX();

    float getY();

    float getZ();
}
