package es.zaltaren.sdk.location.internal.utils;

/**
 * Location helpers handed to the dispatcher.
 */
public final class LocationUtils {
}
