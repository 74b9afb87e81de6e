package es.zaltaren.sdk.location.internal.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service as a foreground service and stops it, leaving the foreground first when the
 * running instance has attached itself.
 */
public final class ForegroundServiceHelper {
    private final Class<? extends Service> serviceClass;
    private Service attached;

    public ForegroundServiceHelper(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public void start(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public synchronized void attach(Service service) {
        attached = service;
    }

    public synchronized void stop(Context context) {
        if (attached != null) {
            attached.stopForeground(true);
            attached = null;
        }
        context.stopService(new Intent(context, serviceClass));
    }
}
