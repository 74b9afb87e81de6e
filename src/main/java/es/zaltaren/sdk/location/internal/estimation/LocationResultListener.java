/*
 * Callback set through which the service bridge reports errors, service status changes and new
 * locations.
 */
package es.zaltaren.sdk.location.internal.estimation;

import es.zaltaren.sdk.model.location.Location;

public interface LocationResultListener {
  void onError(es.zaltaren.sdk.error.Error error);

  void onStatusChanged(es.zaltaren.sdk.location.internal.estimation.ServiceStatus status);

  void onLocation(Location location);
}
