/*
 * Runnable that LocationRequester posts 500 ms after starting the service. When run, it sends the
 * service a local broadcast carrying the start-positioning command and the caller's session id.
 * The bridge supplies the context for the broadcast manager.
 */
package es.zaltaren.sdk.location.internal.estimation;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.location.ZaltarenLocationService;

final class SessionCommandTask implements Runnable {
  final LocationServiceBridge bridge;
  final long sessionId;

  SessionCommandTask(LocationServiceBridge bridge, long sessionId) {
    this.bridge = bridge;
    this.sessionId = sessionId;
  }

  // Sends the start command for the session to the location service.
  @Override public final void run() {
    final Intent intent = new Intent("fromActivityToServiceCommIntent");
    intent.putExtra("action", "ZALTAREN_LOCATION_SERVICE_ACTIONS");
    intent.putExtra("command", ZaltarenLocationService.ACTION_START_POSITIONING);
    // The session id is passed through unchanged from startUpdates.
    intent.putExtra("sessionId", sessionId);
    LocalBroadcastManager.getInstance(bridge.context).sendBroadcast(intent);
  }
}
