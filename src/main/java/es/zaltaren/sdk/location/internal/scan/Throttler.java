package es.zaltaren.sdk.location.internal.scan;

/**
 * Counts consecutive failed Wi-Fi scan requests for WifiScanner, which calls back when the system
 * throttles them.
 */
final class Throttler {
    int failedScans = 0;
    final ThrottleCallback callback;

    Throttler(ThrottleCallback callback) {
        this.callback = callback;
    }

    interface ThrottleCallback {
        void onThrottled();
    }
}
