/*
 * Foreground service that keeps a calibration's scanning alive. start launches it with the
 * building and floor names as its text. onStartCommand posts the notification and, on the first
 * start only, registers the device sensors and starts the SDK scanner, and onDestroy undoes that
 * setup. The sensors field doubles as the running flag shared by these callbacks.
 */
package es.zaltaren.sdk.calibration.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import es.zaltaren.sdk.calibration.CalibrationRequest;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.internal.scan.BeaconScanApi;
import es.zaltaren.sdk.location.internal.scan.SensorDataListener;
import es.zaltaren.sdk.location.internal.scan.SensorSet;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * Keeps a calibration recording in the foreground, with a notification naming the floor, and runs
 * the device sensors and the SDK's radio scanners (BLE ranging with the calibration's beacon
 * filters, Wi-Fi) into the sensor hub while it does.
 */
public class CalibrationService extends Service {
    private static final String CHANNEL = "zaltaren_calibration";
    private static final int NOTIFICATION_ID = 0x5ca1;
    private static final String EXTRA_PLACE = "es.zaltaren.sdk.calibration.PLACE";

    private SensorSet sensors;
    private BeaconScanApi scanner;

    static void start(Context context, CalibrationRequest request) {
        // The notification text is the building and floor names joined by a middle dot, e.g. "Main
        // · Floor 2".
        Intent intent = new Intent(context, CalibrationService.class).putExtra(EXTRA_PLACE,
                request.getBuilding().getName() + " · " + request.getFloor().getName());
        // From Android O a background start must use startForegroundService, and the service must
        // then call startForeground soon, which onStartCommand does first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, CalibrationService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String place = intent == null ? null : intent.getStringExtra(EXTRA_PLACE);
        startForeground(NOTIFICATION_ID, notification(place));
        // A repeated start only refreshes the notification; listeners and scanners are set up
        // once, until onDestroy clears sensors.
        if (sensors == null) {
            sensors = new SensorSet(this);
            sensors.sensorListener = new SensorDataListener(false);
            for (Sensor sensor : new Sensor[]{sensors.accelerometer, sensors.gyroscope, sensors.magnetometer,
                    sensors.pressure, sensors.light}) {
                // Sensors the device lacks are null in the set and are skipped rather than
                // registered.
                if (sensor != null) {
                    sensors.sensorManager.registerListener(sensors.sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                }
            }
            List<Identifier> uuids = new ArrayList<>();
            // The beacon UUIDs come from the global scan settings' filters, not from the request;
            // when there are none, beacons are scanned without a filter.
            for (Region region : ScanSettings.getInstance().beaconFilters) {
                uuids.add(region.getId1());
            }
            PhoneInHandDetector hub = PhoneInHandDetector.getInstance();
            scanner = ZaltarenSdkInternal.getScanner();
            ScanSettings.configure(true, true, ScanSettings.isGpsEnabled(), ScanSettings.isForegroundScanning());
            scanner.startWithFilter(hub, uuids.isEmpty() ? BeaconScanApi.FilterOption.FilterNone.INSTANCE
                    : new BeaconScanApi.FilterOption.FilterCustomLayouts(uuids));
            scanner.startWithCheck(hub, new BeaconScanApi.CheckOption.CheckWifiVirtualMacSupport(ScanSettings.isVirtualMacActive()));
            scanner.startForeground(null, true, true, false);
        }
        // START_NOT_STICKY keeps the system from recreating the service after it kills it, so a
        // killed recording is not restarted on its own.
        return START_NOT_STICKY;
    }

    private Notification notification(String place) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not add a second one, so this can run on
            // every start; low importance shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.zaltaren_calibration_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user can't swipe the notification away while the service runs.
        return builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.zaltaren_calibration_title))
                .setContentText(place)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        if (sensors != null) {
            // Unregistering without naming a sensor removes this listener from every sensor
            // onStartCommand registered, and clearing sensors below lets a later start set
            // everything up again.
            sensors.sensorManager.unregisterListener(sensors.sensorListener);
            sensors = null;
            // start(listener) removes the hub from the scanners
            scanner.start(PhoneInHandDetector.getInstance());
            scanner.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
