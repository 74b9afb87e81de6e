package es.zaltaren.sdk.calibration.internal;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * The readings heard within the last duration milliseconds; older ones are dropped as new ones
 * come.
 */
final class TimedCache<T> {
    private final List<T> items;
    private final List<Long> times = new ArrayList<>();
    private final long duration;

    TimedCache(List<T> items, long duration) {
        this.items = items;
        this.duration = duration;
    }

    synchronized void add(T item) {
        long now = SystemClock.elapsedRealtime();
        while (!times.isEmpty() && now - times.get(0) > duration) {
            times.remove(0);
            items.remove(0);
        }
        items.add(item);
        times.add(now);
    }

    synchronized void clear() {
        items.clear();
        times.clear();
    }
}
