package es.zaltaren.sdk.location.internal.sensors.scan;

import android.app.Notification;

/**
 * The radios a scan uses. DEFAULT takes them from the running request's scan settings. The
 * foreground notification of the running request is kept here for the scanners and the service.
 */
public final class ScanModes {

    public static final ScanModes DEFAULT = new ScanModes();

    public static Notification foregroundNotification;

    private ScanModes() {
    }
}
