package es.zaltaren.sdk.location.internal.sensor.sample;

/**
 * A proximity reading as the hub's listeners see it.
 */
public interface ProximitySample {
}
