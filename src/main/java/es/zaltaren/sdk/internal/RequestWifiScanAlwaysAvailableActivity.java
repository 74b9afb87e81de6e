/*
 * Launches the system request to allow Wi-Fi scanning while Wi-Fi is off and records the answer.
 * onCreate sets the showing flag and starts the request, onActivityResult stores whether the user
 * refused and finishes, and onDestroy clears the flag.
 */
package es.zaltaren.sdk.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import es.zaltaren.sdk.internal.permissions.WifiPermissionUtils;

/**
 * Asks the user to allow Wi-Fi scanning while Wi-Fi is off, and remembers a refusal.
 */
public class RequestWifiScanAlwaysAvailableActivity extends Activity {
    private static final int REQUEST_SCAN_ALWAYS_AVAILABLE = 1;
    /**
     * Static and volatile so code on other threads reads the current value through isShowing.
     */
    private static volatile boolean showing = false;

    public static boolean isShowing() {
        return showing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showing = true;
        startActivityForResult(new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE), REQUEST_SCAN_ALWAYS_AVAILABLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN_ALWAYS_AVAILABLE) {
            // Any result other than RESULT_OK, including backing out of the dialog, is stored as a
            // refusal.
            WifiPermissionUtils.setScanRequestRefused(this, resultCode != RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        showing = false;
        super.onDestroy();
    }
}
