package es.zaltaren.sdk.location.internal.utils;

/**
 * Wi-Fi helpers for the positioning messages.
 */
public final class WifiUtils {
    private WifiUtils() {
    }

    /**
     * Channels of the 5 GHz band lie between 4900 and 5900 MHz.
     */
    public static boolean is5GHz(int frequencyMhz) {
        return frequencyMhz > 4900 && frequencyMhz < 5900;
    }
}
