/*
 * Forwards location fixes from the Play services fused location provider as outdoor-location
 * responses through a MessageRouter. The caller registers the public locationCallback with the
 * public fusedClient. Each result is converted into a Responses message with the fix's timestamp,
 * position, accuracy and bearing.
 */
package es.zaltaren.sdk.location.internal.outdoor;

import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import es.zaltaren.sdk.internal.capture.MessageRouter;
import es.zaltaren.sdk.v1.messages.Responses;

public class OutdoorLocationReporter {
  static final String logTag = OutdoorLocationReporter.class.getSimpleName();
  /**
   * Public so that the code requesting updates from fusedClient can pass this callback, and later
   * remove it.
   */
  public final LocationCallback locationCallback = new LocationCallbackImpl();
  private final MessageRouter responseSender;
  public final com.google.android.gms.location.FusedLocationProviderClient fusedClient;

  public OutdoorLocationReporter(com.google.android.gms.location.FusedLocationProviderClient fusedClient, MessageRouter responseSender) {
    this.responseSender = responseSender;
    this.fusedClient = fusedClient;
  }

  final class LocationCallbackImpl extends LocationCallback {
    @Override public final void onLocationAvailability(LocationAvailability locationAvailability) {
      new StringBuilder("onLocationAvailability: ").append(locationAvailability);
    }

    @Override public final void onLocationResult(LocationResult result) {
      // Only the newest fix in a batch is sent.
      Location location = result.getLastLocation();
      new StringBuilder("onLocationResult: ").append(location);
      responseSender.send(Responses.Response.newBuilder()
          .setTimestamp(location.getTime())
          .setOutdoorLocation(Responses.OutdoorLocation.newBuilder()
              .setLatitude((float) location.getLatitude())
              .setLongitude((float) location.getLongitude())
              .setAccuracy(location.getAccuracy())
              .setBearing(location.getBearing())
              .build())
          .build());
    }
  }
}
