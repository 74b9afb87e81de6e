package es.zaltaren.sdk.internal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the realtime alarm that AlarmScheduler sets for a running request and hands each tick
 * to the registered listeners, on the main thread.
 */
public class LocationBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_REALTIME_UPDATE = "es.zaltaren.sdk.internal.ACTION_REALTIME_UPDATE";

    public List<Listener> listeners;

    public interface Listener {
        void onRealtimeUpdate();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<Listener> current = listeners;
        if (current == null) {
            return;
        }
        for (Listener listener : new ArrayList<>(current)) {
            listener.onRealtimeUpdate();
        }
    }
}
