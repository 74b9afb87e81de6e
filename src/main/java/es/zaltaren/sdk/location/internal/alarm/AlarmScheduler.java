/*
 * schedule replaces any earlier alarm, records the interval in ZaltarenSdkInternal and arms a
 * repeating broadcast to this package; cancel removes it and records NEVER. Both are synchronized,
 * so the manager and pending intent fields change together.
 */
package es.zaltaren.sdk.location.internal.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.receivers.LocationBroadcastReceiver;
import es.zaltaren.sdk.location.LocationRequest;

/**
 * The realtime publication's clock: a repeating alarm at the request's realtime interval, from the
 * session's start time, that LocationBroadcastReceiver receives.
 */
public class AlarmScheduler {
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    public synchronized void schedule(LocationRequest.RealtimeUpdateInterval interval, long timeMs, Context context) {
        // Cancelling first keeps a single alarm alive.
        cancel();
        ZaltarenSdkInternal.getInstance().setRealtimeUpdateInterval(interval);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(LocationBroadcastReceiver.ACTION_REALTIME_UPDATE).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Units are milliseconds: with timeMs T and an interval of 5000, the first broadcast comes
        // at T+5000 and then every 5000; RTC does not wake a sleeping device.
        alarmManager.setRepeating(AlarmManager.RTC, timeMs + interval.getInterval(), interval.getInterval(), pendingIntent);
    }

    public synchronized void cancel() {
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }
        // Runs even when nothing was scheduled, so the recorded interval is NEVER after every
        // cancel.
        ZaltarenSdkInternal.getInstance().setRealtimeUpdateInterval(LocationRequest.RealtimeUpdateInterval.NEVER);
    }
}
