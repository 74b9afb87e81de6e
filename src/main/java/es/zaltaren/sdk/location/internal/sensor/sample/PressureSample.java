package es.zaltaren.sdk.location.internal.sensor.sample;

/**
 * A pressure reading as the hub's listeners see it.
 */
public interface PressureSample {
}
