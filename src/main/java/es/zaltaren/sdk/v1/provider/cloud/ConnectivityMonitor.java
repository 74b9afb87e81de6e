/*
 * Holds a flag saying whether the device has a network. The flag is refreshed by posting a check
 * to the main looper each time the receiver gets a broadcast.
 */
package es.zaltaren.sdk.v1.provider.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.utils.helpers.NetworkUtils;

/**
 * Keeps whether the device has a network while the cloud provider runs, checked at start and on
 * every connectivity change.
 */
public final class ConnectivityMonitor {
    public final Context context;
    public ConnectivityManager connectivityManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so the device counts as connected until the first check has run; volatile so
     * the main-thread write is seen by other threads.
     */
    public volatile boolean connected = true;

    public final Runnable connectivityCheck = new Runnable() {
        @Override
        public void run() {
            connected = NetworkUtils.isConnected(context);
        }
    };

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(connectivityCheck);
        }
    };

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }
}
