/*
 * Maps a location to a building identifier string.
 */
package es.zaltaren.sdk.location.internal.buildings.resolver;

import android.location.Location;

public interface BuildingResolver {

    String resolve(Location location);
}
