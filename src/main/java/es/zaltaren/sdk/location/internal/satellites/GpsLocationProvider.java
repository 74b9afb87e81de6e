/*
 * Collects positions and satellite status from two sources at once: the platform GPS provider
 * through LocationManager, and the fused location API of Google Play services through a
 * GoogleApiClient. start() checks the permission and that GPS is enabled, registers the satellite
 * status listener and GPS updates every 2 seconds, and connects the client, which requests its own
 * high-accuracy updates once it is connected. GPS fixes land in lastLocation and fused fixes in
 * bestLocation, each only when the filter is enabled and the accuracy passes minAccuracy. Each
 * satellite status event adds a snapshot to a history capped at 10, which getRecentSnapshots()
 * reads back. stop() unregisters all of these.
 */
package es.zaltaren.sdk.location.internal.satellites;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import es.zaltaren.sdk.location.internal.errors.LocationPermissionException;
import es.zaltaren.sdk.location.internal.errors.SensorUnavailableException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public final class GpsLocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {


    private final static String TAG = GpsLocationProvider.class.getSimpleName();
    private final GpsStatusListenerImpl gpsStatusListener;
    private final LocationListenerImpl locationListener;
    private GnssStatus.Callback gnssStatusCallback;
    public boolean started;
    /**
     * Accuracy bound in meters, where 0 means no bound; otherwise a fix is kept only if its
     * reported accuracy is at most this value, so with 20 a fix of accuracy 15 is kept and one of
     * 25 is not.
     */
    public int minAccuracy;
    /**
     * Last platform GPS fix that passed the filter.
     */
    public Location lastLocation;
    private LocationManager locationManager;
    /**
     * Last fused fix, stored whether or not it passed the filter.
     */
    public Location lastRawLocation;
    /**
     * Last platform GPS fix, stored before filtering.
     */
    private Location lastListenerLocation;
    private SatelliteHistory history;
    /**
     * Last fused fix that passed the filter.
     */
    public Location bestLocation;
    private Date lastUpdate;
    private Hashtable<String, List<SatelliteInfo>> satellitesCache;
    private int satelliteCount;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * When false, no new fix reaches lastLocation or bestLocation, while the raw fields keep
     * updating.
     */
    public boolean filterEnabled;

    public GpsLocationProvider() {
        this.satellitesCache = new Hashtable<String, List<SatelliteInfo>>();
        this.satelliteCount = 0;
        this.history = new SatelliteHistory();
        this.started = false;
        this.lastUpdate = new Date();
        this.minAccuracy = 0;
        this.filterEnabled = true;

        this.gpsStatusListener = new GpsStatusListenerImpl();
        this.locationListener = new LocationListenerImpl();
        // The GnssStatus callback type exists only from Android 7 (N), so it is created only
        // there; on older versions gnssStatusCallback stays null and the GpsStatus listener is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.gnssStatusCallback = new GnssStatusCallbackImpl();
        }
    }

    /**
     * Shared by the last known fused location read on connection and by every later fused update.
     */
    private void updateLocation(Location location) {

        this.lastRawLocation = location;
        if (filterEnabled && (minAccuracy == 0 || location.getAccuracy() <= minAccuracy)) {
            bestLocation = location;
        }
    }

    private synchronized void disconnectClient() {
        // Only a connected client has updates to remove; one still connecting is disconnected
        // too, so onConnected does not request updates after stop().
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
    }

    /**
     * Can be called before start(): with no manager and no client it only clears started.
     */
    public final void stop() {

        if (locationManager != null) {
            // GpsStatus throws from Android 12 (S) on; from 7 (N) the satellites come as GnssStatus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            } else {
                this.locationManager.removeGpsStatusListener(gpsStatusListener);
            }
            // Removes the platform GPS updates; fused updates are removed in disconnectClient.
            this.locationManager.removeUpdates(locationListener);
        }
        disconnectClient();
        started = false;

        long currentTimestamp = System.currentTimeMillis();
        long lastReceivedUpdate = this.lastUpdate.getTime();
    }

    /**
     * Both checks run before anything is registered, so a start that throws leaves no listener or
     * client connection behind.
     */
    public final void start(Context context) throws SensorUnavailableException, LocationPermissionException {

        this.locationManager =
                ((LocationManager)context.getSystemService(context.LOCATION_SERVICE));

        // Only fine location is checked, and it is checked before the GPS provider is queried.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED) {
            throw new LocationPermissionException();
        }
        boolean gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            throw new SensorUnavailableException();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.locationManager.registerGnssStatusCallback(gnssStatusCallback);
        } else {
            this.locationManager.addGpsStatusListener(gpsStatusListener);
        }
        // Platform GPS updates every 2000 ms with no minimum distance, delivered to
        // LocationListenerImpl; without a Looper argument, the calling thread must have a Looper.
        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2 * 1000, 0, locationListener);

        // The client is built once and reused, so later starts only reconnect it.
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();
        }
        apiClient.connect();

        started = true;
        lastUpdate = new Date();
    }

    /**
     * Returns at most the two newest snapshots, newest first, and skips any older than 2000 ms;
     * with snapshots taken 500 ms and 2500 ms ago only the first is returned, and an empty history
     * gives an empty list.
     */
    public final List<SatelliteSnapshot> getRecentSnapshots() {
        SatelliteHistory history = this.history;
        List<SatelliteSnapshot> result = new ArrayList<SatelliteSnapshot>();

        int size = history.snapshots.size();
        int count = size < 2 ? size : 2;
        long currentTimestamp = System.currentTimeMillis();

        // Newest snapshots first, only those from the last 2 seconds.
        for (int i = 0; i < count; ++i) {
            SatelliteSnapshot snapshot = history.snapshots.get(size - 1 - i);
            if (snapshot.timestamp >= currentTimestamp - 2000L) {
                result.add(snapshot);
            }
        }
        return result;
    }

    @Override
    public final void onConnected(Bundle connectionHint) {

        // The last known fused location is applied first, so bestLocation can be set before the
        // first periodic update arrives.
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (location != null) {
            updateLocation(location);
        }

        // A new request is made on every connection, so connecting again after stop() and start()
        // requests updates again.
        locationRequest = LocationRequest.create();

        // Use high accuracy
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Set the update interval to 2 seconds
        locationRequest.setInterval(2 * 1000);

        // Request location updates
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        // not needed
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        // not needed
    }

    @Override
    public final void onLocationChanged(Location location) {
        updateLocation(location);
    }

    /**
     * Receives platform GPS fixes; the provider status callbacks are left empty.
     */
    private final class LocationListenerImpl implements LocationListener {

        @Override
        public final void onLocationChanged(Location loc) {
            lastListenerLocation = loc;
            if (filterEnabled && (minAccuracy == 0 || loc.getAccuracy() <= minAccuracy)) {
                lastLocation = loc;
            }
        }

        @Override
        public final void onProviderDisabled(String provider) {
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Used below Android 7: builds a snapshot from GpsStatus on each status event.
     */
    private final class GpsStatusListenerImpl implements GpsStatus.Listener {

        @Override
        public void onGpsStatusChanged(int event) {

            // Status events that arrive while no manager is set are skipped.
            if (locationManager == null) {
                return;
            }

            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation != null) {
                Bundle extras = lastKnownLocation.getExtras();
                int number_satellites = -1;
                if (extras != null && extras.containsKey("satellites")) {
                    number_satellites = extras.getInt("satellites");
                }
            }

            long currentTime = System.currentTimeMillis();
            try {
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                int count = satelliteCount;
                List<SatelliteInfo> satelliteInfos = new ArrayList<SatelliteInfo>();

                for (GpsSatellite sat : satellites) {
                    SatelliteInfo info = new SatelliteInfo(currentTime, sat.getSnr(), sat.getAzimuth(), sat.getElevation(), sat.getPrn(), sat.hasAlmanac(), sat.hasEphemeris(), sat.usedInFix());
                    satelliteInfos.add(info);
                }

                SatelliteSnapshot snapshot = new SatelliteSnapshot(currentTime, satelliteInfos);
                SatelliteHistory history = GpsLocationProvider.this.history;
                history.snapshots.add(snapshot);
                // Keeps the history at 10 snapshots by dropping the oldest; only one snapshot is
                // added per event, so one removal is enough.
                if (history.snapshots.size() > 10) {
                    history.snapshots.remove(0);
                }

            } catch (NullPointerException ex) {
                // The GPS status may be unavailable; the event is ignored.
            }
        }
    }

    /**
     * The same snapshot per satellite status event, from GnssStatus (Android 7 and later).
     */
    private final class GnssStatusCallbackImpl extends GnssStatus.Callback {

        /**
         * The carrier-to-noise density goes into the snr field and the svid into prn, so both
         * paths fill SatelliteInfo the same way.
         */
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            long currentTime = System.currentTimeMillis();
            List<SatelliteInfo> satellites = new ArrayList<SatelliteInfo>();
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                satellites.add(new SatelliteInfo(currentTime, status.getCn0DbHz(i), status.getAzimuthDegrees(i),
                        status.getElevationDegrees(i), status.getSvid(i), status.hasAlmanacData(i),
                        status.hasEphemerisData(i), status.usedInFix(i)));
            }
            // Same cap of 10 as the GpsStatus path.
            history.snapshots.add(new SatelliteSnapshot(currentTime, satellites));
            if (history.snapshots.size() > 10) {
                history.snapshots.remove(0);
            }
        }
    }
}
