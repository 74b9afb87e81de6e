package es.zaltaren.sdk.v1.provider;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import es.zaltaren.sdk.internal.capture.MessageRouter;
import es.zaltaren.sdk.internal.tasks.PeriodicTask;
import es.zaltaren.sdk.v1.messages.Messages;

/**
 * Reports device features that change positioning (phone in hand, Bluetooth on) as feature
 * messages, and tells the dispatcher when Bluetooth is switched off. Bluetooth is checked every
 * minute and on each adapter state change.
 */
final class FeatureReporter {

    interface Callback {
        void onBleDisabled();
    }

    boolean inHand = false;
    long sessionTimestamp = 0L;
    final PeriodicTask periodicTask;
    Callback bleCallback;
    private final MessageRouter messageRouter;

    FeatureReporter(Context context, MessageRouter messageRouter) {
        this.messageRouter = messageRouter;
        this.periodicTask = new PeriodicTask(context, BluetoothAdapter.ACTION_STATE_CHANGED, new PeriodicTask.Listener() {
            @Override
            public void onUpdate() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                boolean enabled = adapter != null && adapter.isEnabled();
                reportFeature(Messages.Feature.Features.BLE, enabled);
                Callback callback = bleCallback;
                if (!enabled && callback != null) {
                    callback.onBleDisabled();
                }
            }
        });
    }

    void reportFeature(Messages.Feature.Features feature, boolean enabled) {
        messageRouter.route(Messages.ZaltarenMessage.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setTimestampSession(sessionTimestamp)
                .setFeature(Messages.Feature.newBuilder().setFeature(feature).setEnabled(enabled))
                .build());
    }
}
