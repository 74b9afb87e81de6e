/*
 * Checks whether a given service class of this app is among the services the system reports as
 * running.
 */
package es.zaltaren.sdk.utils.system;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

/**
 * Whether a service of this app runs.
 */
public final class ServiceUtils {
    private ServiceUtils() {
    }

    public static boolean isServiceRunning(Context context, Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many entries as the system will return, so no limit is set
        // here.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Both the class name and the package must match, so a class with the same name in
            // another app does not count.
            if (serviceClass.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
