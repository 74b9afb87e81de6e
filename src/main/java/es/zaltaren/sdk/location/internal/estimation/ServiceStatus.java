/*
 * Service states in the order that LocationServiceBridge decodes them from the integer codes 0 to
 * 3.
 */
package es.zaltaren.sdk.location.internal.estimation;

public enum ServiceStatus {
  STOPPED, INITIALIZING, STARTED, NO_OUTDOOR_LOCATION
}
