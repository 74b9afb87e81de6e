package es.zaltaren.sdk.location.internal.errors;

/**
 * Thrown by GpsLocationProvider.start when the GPS provider is disabled.
 */
public final class SensorUnavailableException extends Exception {
}
