/*
 * Checked exception that the GPS provider throws when the fine location permission is denied.
 */
package es.zaltaren.sdk.location.internal.errors;

public final class LocationPermissionException extends Exception {
}
