/*
 * register() subscribes the receiver to ACTION_REALTIME_UPDATE on the given context; the receiver
 * then calls onRealtimeUpdate, which reads LocationStore and hands the position to
 * ZaltarenSdkInternal rather than to the listener itself.
 */
package es.zaltaren.sdk.location.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.receivers.LocationBroadcastReceiver;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.internal.cache.LocationStore;
import es.zaltaren.sdk.model.location.Location;

/**
 * The running request's place among the realtime receiver's listeners: at each realtime tick,
 * while a listener is set, the current position is published.
 */
public final class ListenerRegistration implements LocationBroadcastReceiver.Listener {
    LocationListener listener;
    final LocationBroadcastReceiver receiver;
    final Context context;

    public ListenerRegistration(LocationBroadcastReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    void register() {
        IntentFilter filter = new IntentFilter(LocationBroadcastReceiver.ACTION_REALTIME_UPDATE);
        // From API 33 a not-exported flag can be passed, so broadcasts from other apps do not
        // reach this receiver; earlier versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onRealtimeUpdate() {
        Location location = LocationStore.getCurrentLocation();
        // A tick with no listener, or after the current position was cleared, publishes nothing.
        if (listener != null && location != null) {
            ZaltarenSdkInternal.getInstance().publishLocation(location);
        }
    }
}
