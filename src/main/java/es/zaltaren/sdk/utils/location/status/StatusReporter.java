package es.zaltaren.sdk.utils.location.status;

import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.location.LocationStatus;

/**
 * Hands the statuses that the sensor layer and the dispatcher report to the running request's
 * listener, on the main thread. With no request running they are dropped.
 */
public final class StatusReporter {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile Listener listener;

    private StatusReporter() {
    }

    public static void setListener(Listener statusListener) {
        listener = statusListener;
    }

    public static void report(final LocationStatus status) {
        final Listener target = listener;
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onStatusChanged(status);
            }
        });
    }

    public interface Listener {
        void onStatusChanged(LocationStatus status);
    }
}
