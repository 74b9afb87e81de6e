/*
 * Stores one boolean in private shared preferences. shouldSkipScanRequest reads it and returns
 * false until setScanRequestRefused has written it.
 */
package es.zaltaren.sdk.internal.permissions;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers that the user refused "scanning always available", so Wi-Fi scans stop asking.
 */
public final class WifiPermissionUtils {
    private static final String PREFERENCES = "es.zaltaren.sdk.wifi";
    private static final String KEY_REFUSED = "scan_always_available_refused";

    private WifiPermissionUtils() {
    }

    public static boolean shouldSkipScanRequest(Context context) {
        return preferences(context).getBoolean(KEY_REFUSED, false);
    }

    public static void setScanRequestRefused(Context context, boolean refused) {
        // apply writes to disk in the background, but the next read sees the new value at once.
        preferences(context).edit().putBoolean(KEY_REFUSED, refused).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
