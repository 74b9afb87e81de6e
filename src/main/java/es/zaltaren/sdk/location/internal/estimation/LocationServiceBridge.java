/*
 * Holds what LocationRequester and the service share: the context, the local broadcast manager and
 * the current result listener. Its receiver decodes the service's broadcasts by the integer
 * "command" extra and calls the listener with the decoded status, location or error. Listener
 * calls are skipped while no listener is set.
 */
package es.zaltaren.sdk.location.internal.estimation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.location.ZaltarenLocationService;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.system.ServiceUtils;

class LocationServiceBridge {
  static final String logTag = LocationServiceBridge.class.getSimpleName();
  Context context;
  LocalBroadcastManager localBroadcastManager;
  LocationResultListener listener;

  /**
   * Broadcast receiver for processing ZaltarenLocationService responses.
   */
  BroadcastReceiver commandReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {
      // A missing command extra reads as 0 and so takes the case whose constant equals 0, or none
      // of them.
      int command = intent.getIntExtra("command", 0);
      switch (command) {
        case ZaltarenLocationService.CALLER_STATUS_COMMAND:
          // A missing status reads as 5. Like any value outside 0 to 3, it leaves status at
          // INITIALIZING.
          int newStatus = intent.getIntExtra("status", 5);
          ServiceStatus status = ServiceStatus.INITIALIZING;
          switch (newStatus) {
            case 0:
              status = ServiceStatus.STOPPED;
              break;
            case 1:
              status = ServiceStatus.INITIALIZING;
              break;
            case 2:
              status = ServiceStatus.STARTED;
              break;
            case 3:
              status = ServiceStatus.NO_OUTDOOR_LOCATION;
              break;
          }
          if (listener != null) {
            listener.onStatusChanged(status);
          }
          break;
        case ZaltarenLocationService.CALLER_LOCATION_COMMAND:
          // The service puts the Location as a Serializable extra.
          Location location = (Location) intent.getSerializableExtra("location");
          isServiceRunning();
          if (listener != null) {
            listener.onLocation(location);
          }
          break;
        case ZaltarenLocationService.CALLER_ERROR_COMMAND:
          es.zaltaren.sdk.error.Error error = intent.getParcelableExtra("error");
          // An error broadcast without an error extra is dropped silently.
          if (error != null) {
            if (listener != null) {
              listener.onError(error);
            }
          }
          break;
        default:
          break;
      }
    }
  };

  final boolean isServiceRunning() {
    return ServiceUtils.isServiceRunning(context, ZaltarenLocationService.class);
  }
}
