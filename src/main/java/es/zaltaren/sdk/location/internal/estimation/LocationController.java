/*
 * Tracks the positioning state for one building and passes the results on to an internal
 * LocationResultListener. The anonymous LocationListener is the entry point for updates. Locations
 * move the state to RUNNING and are forwarded only when notifyEnabled is set. Status changes
 * either count user-not-in-building reports or, while started, fetch the building info so that a
 * rough location at the building's centre exists before the first real fix. The static methods
 * delegate straight to the SDK's indoor location manager.
 */
package es.zaltaren.sdk.location.internal.estimation;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.CommunicationConfig;
import es.zaltaren.sdk.communication.CommunicationConfigImpl;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.List;

public final class LocationController {
  public enum LocationState {
    STARTING, RUNNING, STOPPED, USER_NOT_IN_BUILDING, BUILDING_WITH_NO_CALIBRATIONS
  }

  static final String logTag = LocationController.class.getSimpleName();

  // Current positioning state.
  LocationState state = LocationState.STOPPED;

  long lastUpdate = 0;

  public boolean started;

  // Listener to notify incoming positioning results
  LocationResultListener listener;

  // Last location
  Location lastLocation;

  // Current building.
  String buildingId = "";

  // Number of USER_NOT_IN_BUILDING notifications since the last location.
  int userNotInBuildingCount = 0;

  // Receives the positioning updates and keeps the controller state.
  final LocationListener locationListener = new LocationListener() {
    // A real fix replaces any approximate centre location and clears the count of not-in-building
    // reports.
    @Override public final void onLocationChanged(Location location) {
      lastLocation = location;
      state = LocationState.RUNNING;
      userNotInBuildingCount = 0;
      if (listener != null && notifyEnabled) {
        listener.onLocation(location);
      }
    }

    @Override public final void onError(es.zaltaren.sdk.error.Error error) {
      // Error 8003 only changes the state and is not forwarded, so the listener never sees it.
      if (error.getCode() == 8003) {
        // Building is missing calibrations.
        state = LocationState.BUILDING_WITH_NO_CALIBRATIONS;
      } else if (listener != null) {
        listener.onError(error);
      }
    }

    @Override public final void onStatusChanged(LocationStatus status) {
      switch (status) {
        case PREPARING_POSITIONING_MODEL:
          if (started) {
            // Set an approximate last location at the building's center.
            CommunicationConfig networkConfig = new CommunicationConfigImpl(
                new NetworkOptionsImpl.Builder().setPreloadImages(false)
                    .setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST)
                    .build());
            // The fetch reads from the cache first and skips images, because only the floors, the
            // dimensions and the building centre are needed.
            ZaltarenSdkInternal.getCommunicationManager()
                .fetchBuildingInfo(buildingId, networkConfig, new Handler<BuildingInfo>() {
                  @Override public void onSuccess(BuildingInfo info) {
                    // Checked again in the callback, so a real fix that arrives while the fetch is
                    // in flight is kept and not replaced by the centre.
                    if (lastLocation == null) {
                      List<Floor> floors = new ArrayList<>(info.getFloors());
                      Floor floor = findGroundFloor(floors);
                      updateLastLocation(info.getBuilding(), floor);
                    }
                  }

                  private synchronized void updateLastLocation(Building building, Floor floor) {
                    Dimensions dimensions = building.getDimensions();
                    // Accuracy is half the larger side, and the local coordinate is the middle of
                    // the building's dimensions. For example, a building 80 wide and 40 high gives
                    // an accuracy of 40 at the point (40, 20).
                    float accuracy = (float) Math.max(dimensions.getWidth(), dimensions.getHeight())
                        / 2.0f;
                    CartesianCoordinate center =
                        new CartesianCoordinate(1.0 * dimensions.getWidth() / 2.0,
                            1.0 * dimensions.getHeight() / 2.0);
                    lastLocation = new Location.Builder(System.currentTimeMillis(), "ZALTAREN_PROVIDER",
                        new Point(building.getIdentifier(), floor.getIdentifier(),
                            building.getCenter(), center), accuracy).deviceId(
                        String.valueOf(ZaltarenSdk.getDeviceID())).build();
                  }

                  @Override public void onFailure(es.zaltaren.sdk.error.Error error) {
                    new StringBuilder("onFailure: error fetching buildingInfo: ").append(error.getMessage());
                  }
                });
          }
          break;
        case USER_NOT_IN_BUILDING:
          // The counter grows with each consecutive report and is cleared by the next location or
          // by reset.
          ++userNotInBuildingCount;
          state = LocationState.USER_NOT_IN_BUILDING;
          break;
        default:
          break;
      }
    }
  };

  public static void updateRequest(LocationRequest request) {
    ZaltarenSdkInternal.getIndoorLocationManager().updateRequest(request);
  }

  public static boolean isRunning() {
    return ZaltarenSdkInternal.getIndoorLocationManager().isRunning();
  }

  /**
   * Returns the first floor at level 0, or else the first floor in the list. An empty list makes
   * get(0) throw IndexOutOfBoundsException.
   */
  private static Floor findGroundFloor(List<Floor> floors) {
    for (Floor floor : floors) {
      if (floor.getLevel() == 0) return floor;
    }
    return floors.get(0);
  }

  boolean notifyEnabled;

  LocationController() {
  }

  /**
   * Clears the listener, the state and the counter, but keeps lastLocation, started and
   * notifyEnabled as they are.
   */
  final synchronized void reset() {
    ZaltarenSdkInternal.getIndoorLocationManager().reset();
    listener = null;
    state = LocationState.STOPPED;
    userNotInBuildingCount = 0;
  }

  final synchronized Location getLastLocation() {
    return lastLocation;
  }
}
