package es.zaltaren.sdk;

import android.content.Context;

import es.zaltaren.sdk.calibration.CalibrationManager;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.configuration.ZaltarenSdkConfiguration;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.navigation.NavigationManager;

/**
 * The SDK's entry point: {@link #init} once when the app starts, then the configuration and the
 * managers.
 */
public final class ZaltarenSdk {
    private ZaltarenSdk() {
    }

    public static void init(Context context) {
        ZaltarenSdkInternal.init(context);
    }

    public static ZaltarenSdkConfiguration configuration() {
        return ZaltarenSdkInternal.getConfiguration();
    }

    /** This device's identifier, the same on every start of the app. */
    public static long getDeviceID() {
        return ZaltarenSdkInternal.getDeviceId();
    }

    public static CalibrationManager calibrationManager() {
        return ZaltarenSdkInternal.getCalibrationManager();
    }

    public static CommunicationManager communicationManager() {
        return ZaltarenSdkInternal.getCommunicationManager();
    }

    /** Positioning: requests of positions, their updates and their end. */
    public static LocationManager locationManager() {
        return ZaltarenSdkInternal.getLocationManager();
    }

    public static DirectionsManager directionsManager() {
        return ZaltarenSdkInternal.getDirectionsManager();
    }

    public static NavigationManager navigationManager() {
        return ZaltarenSdkInternal.getNavigationManager();
    }
}
