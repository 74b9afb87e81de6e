package es.zaltaren.sdk.location.internal.sensor.sample;

/**
 * A light reading as the hub's listeners see it.
 */
public interface LightSample {
}
