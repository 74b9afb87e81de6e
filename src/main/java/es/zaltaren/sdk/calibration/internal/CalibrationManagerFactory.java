/*
 * Builds a CalibrationManagerImpl together with everything it uses. A ScanSource and a
 * CalibrationFiles are bound to the given Context. Two fresh TimedCaches hold beacons and Wi-Fi
 * scan results, and a new saver and uploader are created. The handler, cartography fetcher,
 * phone-in-hand detector and scan settings come from shared SDK accessors, while the caches,
 * files, saver and uploader are new on each call.
 */
package es.zaltaren.sdk.calibration.internal;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.calibration.CalibrationManager;
import es.zaltaren.sdk.communication.remote.CartographyFetcher;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.utils.internal.StringSanitizer;

import java.util.ArrayList;

/**
 * CalibrationManager factory.
 * All dependencies are created here.
 */
public final class CalibrationManagerFactory {

    /**
     * Duration passed to each new beacon TimedCache (60000 ms). The field is package-private and
     * non-final, so a change affects only managers created after it.
     */
    static long beaconCacheDuration = 60000L;
    /**
     * Same role for the Wi-Fi scan cache, also 60000 ms by default.
     */
    static long wifiCacheDuration = 60000L;

    public static CalibrationManager createCalibrationManager(
            Context context
    ) {
        // Build.MODEL goes through StringSanitizer before it becomes the device model stored in
        // every session.
        String deviceModel = StringSanitizer.sanitize(Build.MODEL);
        ScanSource source = new ScanSource(context);
        TimedCache<org.altbeacon.beacon.Beacon> beaconCache = new TimedCache<>(
                new ArrayList<org.altbeacon.beacon.Beacon>(),
                beaconCacheDuration
        );

        TimedCache<ScanResult> wifiCache = new TimedCache<>(
                new ArrayList<ScanResult>(),
                wifiCacheDuration
        );
        CalibrationFiles files = new CalibrationFiles(context);
        Handler handler = ZaltarenSdkInternal.getHandler();
        CartographyFetcher fetcher = ZaltarenSdkInternal.getCartographyFetcher();
        MetadataWriter metadataWriter = new MetadataWriter();
        CalibrationSaver saver = new CalibrationSaver(files, metadataWriter);
        CalibrationUploader uploader = new CalibrationUploader(fetcher, handler);
        PhoneInHandDetector sensorHub = PhoneInHandDetector.getInstance();
        ScanSettings scanSettings = ScanSettings.getInstance();

        return new CalibrationManagerImpl(
                ZaltarenSdk.getDeviceID(),
                deviceModel,
                source,
                beaconCache,
                wifiCache,
                files,
                uploader,
                saver,
                sensorHub,
                scanSettings
        );
    }
}
