package es.zaltaren.sdk.internal.capture;

import android.os.SystemClock;

/**
 * Monotonic milliseconds for step timing.
 */
public final class StepClock {
    public long now() {
        return SystemClock.elapsedRealtime();
    }
}
