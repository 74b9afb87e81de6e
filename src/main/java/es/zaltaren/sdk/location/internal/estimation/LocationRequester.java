/*
 * Starts, updates and stops the positioning service for a client and turns the service's callbacks
 * into LocationListener events. startUpdates schedules a runnable on the handler. When it runs, it
 * refuses to start if a service is already running, installs a forwarding listener on the shared
 * LocationServiceBridge, starts the service, sends the session command 500 ms later and registers
 * the bridge's receiver. stopUpdates cancels a start that has not run yet, stops the service and
 * reports STOPPED through the same bridge listener. The bridge holds the context, the broadcast
 * manager and the listener.
 */
package es.zaltaren.sdk.location.internal.estimation;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.ZaltarenLocationService;
import es.zaltaren.sdk.location.internal.LocationErrors;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.system.ServiceUtils;

public class LocationRequester {
  private static final String logTag = LocationRequester.class.getSimpleName();
  private final LocationServiceBridge bridge;
  private Handler handler;
  private Runnable pendingStart;

  // Timestamp of the last request
  private long lastRequestTime;

  /**
   * new Handler() binds to the Looper of the thread that creates the requester. Every start
   * runnable therefore runs on that thread, and the thread must have a Looper.
   */
  private LocationRequester(LocationServiceBridge bridge) {
    this.bridge = bridge;
    this.handler = new Handler();
  }

  /**
   * The bridge is filled in before the requester exists, so every later method can rely on its
   * context and broadcast manager being set.
   */
  public static LocationRequester create(Context context) {
    LocationServiceBridge bridge = new LocationServiceBridge();
    bridge.context = context;
    bridge.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    bridge.isServiceRunning();
    return new LocationRequester(bridge);
  }

  /**
   * Sends the request as a local broadcast; it reaches only receivers registered for this action
   * in the same process.
   */
  public final synchronized void updateLocationRequest(final LocationRequest locationRequest) {
    new StringBuilder("updateLocationRequest: ").append(locationRequest);
    LocationServiceBridge bridge = this.bridge;

    Intent intent = new Intent("updateLocationRequestIntent");
    intent.putExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST", locationRequest);
    bridge.localBroadcastManager.sendBroadcast(intent);
  }

  public final synchronized void startUpdates(final LocationRequest request,
      final LocationListener listener, boolean delayed, final long sessionId) {
    // Set before the delayed start runs, so isActive already returns true while the start is
    // pending.
    lastRequestTime = System.currentTimeMillis();
    pendingStart = new Runnable() {
      @Override public final synchronized void run() {
        LocationResultListener internalListener = new LocationResultListener() {
          @Override public final void onLocation(final Location location) {
            // The listener gets a copy built from the received location, not the instance the
            // bridge decoded.
            Location clone = new Location.Builder(location).build();
            listener.onLocationChanged(clone);
          }

          @Override public void onStatusChanged(ServiceStatus status) {
            // STOPPED from the service maps to STOPPED. INITIALIZING is reported as CALCULATING,
            // STARTED as STARTING, and NO_OUTDOOR_LOCATION as GLOBAL_LOCATION_NOT_FOUND.
            switch (status) {
              case INITIALIZING:
                listener.onStatusChanged(LocationStatus.CALCULATING);
                break;
              case STARTED:
                listener.onStatusChanged(LocationStatus.STARTING);
                break;
              case NO_OUTDOOR_LOCATION:
                listener.onStatusChanged(LocationStatus.GLOBAL_LOCATION_NOT_FOUND);
                break;
              case STOPPED:
                listener.onStatusChanged(LocationStatus.STOPPED);
                break;
            }
          }

          @Override public void onError(es.zaltaren.sdk.error.Error error) {
            // Mark the requester as no longer active.
            lastRequestTime = 0;
            listener.onError(error);
          }
        };
        if (bridge.context != null) {
          // Only one positioning service may run at a time.
          if (bridge.isServiceRunning()
              || ServiceUtils.isServiceRunning(bridge.context, ZaltarenLocationService.class)) {
            internalListener.onError(LocationErrors.serviceAlreadyRunning());
            return;
          }
          // Replaces any listener left from an earlier start, so the bridge's receiver now serves
          // only this request.
          bridge.listener = new ForwardingLocationResultListener(bridge, internalListener);
          if (!bridge.isServiceRunning()) {
            ZaltarenLocationService.start(bridge.context, request, bridge.listener);
          }
          // The session command goes out 500 ms after the start, giving the service time to come
          // up before it is asked to start positioning.
          new Handler().postDelayed(new SessionCommandTask(bridge, sessionId), 500);
          bridge.localBroadcastManager.registerReceiver(bridge.commandReceiver,
              new IntentFilter("taskExecuted"));
        }
      }
    };
    // A delayed start waits 500 ms. stopUpdates can still cancel it during that time through
    // removeCallbacks.
    handler.postDelayed(pendingStart, delayed ? 500 : 0);
  }

  public final synchronized boolean isActive() {
    return lastRequestTime > 0 || bridge.isServiceRunning();
  }

  /**
   * Safe to call when nothing was started. The STOPPED status goes through the bridge listener, so
   * it reaches the client as LocationStatus.STOPPED.
   */
  public final synchronized void stopUpdates() {
    lastRequestTime = 0;
    handler.removeCallbacks(pendingStart);
    LocationServiceBridge bridge = this.bridge;
    ZaltarenLocationService.stop(bridge.context);
    LocalBroadcastManager.getInstance(bridge.context).unregisterReceiver(bridge.commandReceiver);
    LocationResultListener listener = bridge.listener;
    if (listener != null) {
      listener.onStatusChanged(ServiceStatus.STOPPED);
    }
  }
}
