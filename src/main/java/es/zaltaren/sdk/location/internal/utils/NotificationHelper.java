/*
 * Builds the ongoing notification that keeps a positioning service in the foreground, titled from
 * a string resource and shown with the app's own icon. On Android 8.0 and above it first registers
 * a low-importance channel and builds the notification on that channel; below that it uses the
 * builder that takes no channel.
 */
package es.zaltaren.sdk.location.internal.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * The foreground notification used when a request asks for a foreground service and gives none,
 * on its own channel from Android Oreo.
 */
public final class NotificationHelper {
    /**
     * Package-private, so other classes in this package can post to the same channel by this id.
     */
    static final String CHANNEL_ID = "zaltaren_positioning";

    private NotificationHelper() {
    }

    public static Notification defaultNotification(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists makes no duplicate, so this step can run
            // each time a notification is built.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.zaltaren_positioning_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setOngoing keeps the user from swiping the notification away while the service is
        // running.
        return builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getString(R.string.zaltaren_positioning_notification))
                .setOngoing(true)
                .build();
    }
}
