/*
 * Listens for GPS fixes and, below Android 12, GPS satellite status, and forwards both to the
 * shared PhoneInHandDetector. startUpdates sets the started flag, posts the registration to the
 * main-looper handler and builds the GpsStatusCalculator from the classifier settings. stopUpdates
 * drops any pending registration and removes the listeners. Each status event collects the
 * satellites, runs the calculator for the status, SNR and ICAO values, and sends one GnssData.
 * When startUpdates runs on the main thread, the calculator is assigned before the posted
 * registration can run.
 */
package es.zaltaren.sdk.location.internal.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.location.internal.classifier.config.ClassifierConfig;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.readings.GnssData;
import es.zaltaren.sdk.location.internal.sensing.gps.DefaultGpsStatusCalculator;
import es.zaltaren.sdk.location.internal.sensing.gps.GpsStatusCalculator;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;

import java.util.ArrayList;

public final class GpsListener implements GpsStatus.Listener, LocationListener {

    private static final String TAG = GpsListener.class.getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final LocationManager locationManager;
    private final ScanSettings scanSettings;

    private GpsStatusCalculator gpsStatusCalculator;
    /**
     * Set to true in startUpdates before the registration is posted and cleared in stopUpdates.
     * While it is true, further startUpdates calls do nothing.
     */
    private Boolean started = false;

    public GpsListener(Context context,
                       ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void stopUpdates() {
        // Does nothing unless startUpdates actually registered. When it did, a registration still
        // waiting on the handler is dropped and both listeners are removed.
        if (!started) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            // GpsStatus throws from Android 12 (S) on; there only fixes are listened to.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                locationManager.removeGpsStatusListener(this);
            }
        }
        started = false;
    }

    public void startUpdates() {
        // Also returns when ScanSettings reports GPS disabled; in that case no calculator is built
        // and stopUpdates stays a no-op.
        if (started || !ScanSettings.isGpsEnabled()) {
            return;
        }
        started = true;
        // requestLocationUpdates without a Looper delivers callbacks to the calling thread's
        // looper. Running it inside this posted Runnable makes fixes arrive on the main thread.
        handler.post(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {

                // A minimum time of 0 and a minimum distance of 0 ask for every fix the provider
                // produces.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        0,
                        0, GpsListener.this);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    locationManager.addGpsStatusListener(GpsListener.this);
                }
            }
        });

        ClassifierConfig classifierConfig = ClassifierConfig.from(scanSettings.classifierSettings);
        gpsStatusCalculator = new DefaultGpsStatusCalculator(classifierConfig);

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onGpsStatusChanged(int event) {
        long currentTimeMillis = System.currentTimeMillis();
        try {
            GpsStatus gpsStatus = locationManager.getGpsStatus(null);
            Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites();
            ArrayList<GpsSatellite> allSatellites = new ArrayList<>();
            for (GpsSatellite sat : gpsSatellites) {
                allSatellites.add(sat);
            }
            // The SNR and ICAO values are read right after calculateStatus on this satellite list.
            // All of them go into one GnssData, stamped with the time taken on entry.
            GpsStatusCalculator.Status icaoStatus = gpsStatusCalculator.calculateStatus(allSatellites);
            float snr = gpsStatusCalculator.getSnr();
            float icaoSnr = gpsStatusCalculator.getIcaoSnr();
            float icaoProportion = gpsStatusCalculator.getIcaoProportion().value;
            GnssData gpsStatusData = new GnssData(currentTimeMillis, allSatellites, snr, icaoSnr, icaoProportion, icaoStatus);
            PhoneInHandDetector.getInstance().onGpsStatus(gpsStatusData);
        } catch(NullPointerException e) {
            String error = "onGpsStatusChanged: error getting gps status: " + e.getMessage();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        String msg = "GPS Location changed : " + location.toString();
        // Each fix is passed on unchanged. Provider enable, disable and status events below
        // forward nothing.
        PhoneInHandDetector.getInstance().onLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String msg = "GPS StatusChanged :\n\tprovider - " + provider + "\n\t status - " + status;
    }


}
