package es.zaltaren.sdk.location.internal.sensor.sample;

/**
 * A gyroscope reading as the hub's listeners see it.
 */
public interface GyroscopeSample {
}
