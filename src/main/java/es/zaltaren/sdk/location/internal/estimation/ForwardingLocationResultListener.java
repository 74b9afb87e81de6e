/*
 * Passes every error, status change and location it receives straight to the wrapped
 * LocationResultListener, in the same order and on the same thread. LocationRequester installs it
 * on the bridge so that broadcasts from the service reach the requester's listener.
 */
package es.zaltaren.sdk.location.internal.estimation;

import es.zaltaren.sdk.model.location.Location;

final class ForwardingLocationResultListener implements LocationResultListener {
  final LocationResultListener listener;
  final LocationServiceBridge bridge;

  /**
   * Both arguments are stored as given; the listener must not be null, because each callback calls
   * it without a check.
   */
  ForwardingLocationResultListener(LocationServiceBridge bridge, LocationResultListener listener) {
    this.bridge = bridge;
    this.listener = listener;
  }

  @Override public final void onError(es.zaltaren.sdk.error.Error error) {
    listener.onError(error);
  }

  @Override public final void onStatusChanged(es.zaltaren.sdk.location.internal.estimation.ServiceStatus status) {
    listener.onStatusChanged(status);
  }

  @Override public final void onLocation(Location location) {
    listener.onLocation(location);
  }
}
