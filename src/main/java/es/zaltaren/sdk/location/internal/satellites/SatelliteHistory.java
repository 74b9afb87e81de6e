/*
 * Holds the satellite snapshots, oldest first; the GPS provider appends to it and trims it to 10.
 */
package es.zaltaren.sdk.location.internal.satellites;

import java.util.ArrayList;

public final class SatelliteHistory {

    ArrayList<SatelliteSnapshot> snapshots = new ArrayList<SatelliteSnapshot>();
}
