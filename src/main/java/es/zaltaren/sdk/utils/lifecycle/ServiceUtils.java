/*
 * Holds one service in the foreground with a partial CPU wake lock. prepare must run before
 * attach, because attach only acquires an existing lock. The foreground notification is handled
 * separately by startForeground and detach, and the wake lock by attach and release.
 */
package es.zaltaren.sdk.utils.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps a service working in the foreground: a partial wake lock held from attach to release,
 * and the foreground notification from startForeground to detach.
 */
public final class ServiceUtils {
    /**
     * One fixed id, so a second startForeground call replaces this service's notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 7301;
    private final Service service;
    private PowerManager.WakeLock wakeLock;

    public ServiceUtils(Service service) {
        this.service = service;
    }

    public void prepare() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            // The tag carries the service's class name so the lock can be told apart in system
            // wake-lock reports.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zaltaren:" + service.getClass().getSimpleName());
        }
    }

    public void attach() {
        // Wake locks are reference-counted by default; checking isHeld keeps repeated attach calls
        // from stacking up, so one release frees the lock.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void startForeground(Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification);
    }

    public void detach() {
        // true also removes the foreground notification.
        service.stopForeground(true);
    }

    public void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
