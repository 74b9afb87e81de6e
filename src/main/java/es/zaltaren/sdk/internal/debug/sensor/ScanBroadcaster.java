/*
 * Template for debug scan broadcasts. send turns each reading into a Parcelable through the
 * subclass's createParcelable, stamping all of them with the same timestamp. It then sends them in
 * one intent whose action and extra key the subclass supplies.
 */
package es.zaltaren.sdk.internal.debug.sensor;

import android.content.Intent;
import android.os.Parcelable;

import es.zaltaren.sdk.internal.InternalBroadcaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts each raw scan, one parcelable record per reading, for debug tools listening to the
 * SDK's local broadcasts.
 */
public abstract class ScanBroadcaster {
    private final InternalBroadcaster broadcaster;

    protected ScanBroadcaster(InternalBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    protected abstract String getIntentAction();

    protected abstract String getIntentExtra();

    protected abstract Parcelable createParcelable(long timestamp, Object reading);

    public final void send(long timestamp, List<?> readings) {
        ArrayList<Parcelable> records = new ArrayList<>();
        for (Object reading : readings) {
            records.add(createParcelable(timestamp, reading));
        }
        // An empty readings list still sends an intent, carrying an empty list.
        broadcaster.sendBroadcast(new Intent(getIntentAction()).putParcelableArrayListExtra(getIntentExtra(), records));
    }
}
