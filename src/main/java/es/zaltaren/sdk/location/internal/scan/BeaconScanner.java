package es.zaltaren.sdk.location.internal.scan;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import es.zaltaren.sdk.internal.debug.sensor.BleScansBroadcaster;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Ranges BLE beacons through the shared BeaconManager. Each batch is sorted and handed to the
 * listener and the broadcaster on the main-looper handler.
 */
public class BeaconScanner implements BeaconConsumer {
    static final String TAG = BeaconScanner.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter;
    private final Context context;
    private final BeaconManager beaconManager;

    /* Region without identifiers */
    private static final Region region = new Region("region_id_1", null, null, null);
    /**
     * Only these uuids, plus any identifiers the caller passes in, survive filterBeaconsByUuid.
     * ALL is not among them.
     */
    static final Identifier[] knownIdentifiers = {
            Identifier.parse(BeaconType.KONTAKT.uuid),
            Identifier.parse(BeaconType.BZONE.uuid),
            Identifier.parse(BeaconType.ZALTAREN.uuid),
            Identifier.parse(BeaconType.ZALTAREN_BATTERY.uuid),
    };

    /**
     * Matched verbatim against the string form of each ranged beacon's uuid in the range callback.
     */
    static final String[] ignoredUuids = {
            BeaconType.BZONE.uuid,
            BeaconType.ZALTAREN_BATTERY.uuid,
    };

    ScanListener listener;
    final BleScansBroadcaster bleScansBroadcaster;
    private boolean bluetoothSupported;
    private boolean bluetoothWasDisabled = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While posted, this re-enables Bluetooth every 5000 ms and then reposts itself. stopScanning
     * and destroy are what end the chain.
     */
    private final Runnable ensureBluetoothRunnable = new Runnable(){
        @Override
        public void run() {
            enableBluetooth();
            handler.postDelayed(ensureBluetoothRunnable,5000);
        }
    };

    /**
     * Toggles the adapter off and on between the unbind and bind calls, then reposts itself. It repeats
     * until it is removed from the handler.
     */
    private final Runnable rescanRunnable = new Runnable(){
        @Override
        public void run() {
            beaconManager.unbind(BeaconScanner.this);
            bluetoothAdapter.disable();
            bluetoothAdapter.enable();
            beaconManager.bind(BeaconScanner.this);
            // Re-run every 4 minutes
            handler.postDelayed(this, 240000);
        }
    };

    private final RangeNotifier rangeNotifier =
            new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(
                        final Collection<Beacon> beaconsAllUuids, Region region) {
                    // Sort the beacons in descending order
                    final List<Beacon> beacons = new ArrayList<>(beaconsAllUuids);
                    // Passing compareTo first gives descending order of RSSI. For example, values
                    // 3, 9, 5 come out as 9, 5, 3.
                    Collections.sort(beacons, new Comparator<Beacon>() {
                        @Override
                        public int compare(Beacon beacon, Beacon compareTo) {
                            return Integer.valueOf(compareTo.getRssi()).compareTo(beacon.getRssi());
                        }
                    });

                    // Only beacons whose uuid string appears here keep their data fields as extra data. All other
                    // beacons are left exactly as ranged.
                    final List<String> list = new ArrayList<>(Arrays.asList(ignoredUuids));
                    for (Beacon beacon : beacons) {
                        // Beacons whose uuid is in the list get their value updated
                        if (list.contains(beacon.getId1().toString())) {
                            beacon.setExtraDataFields(beacon.getDataFields());
                        }
                    }
                    // Delivery is posted to the main looper, so both consumers run there after
                    // this callback returns. The timestamp is taken at delivery, not at ranging.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            long timeMillis = System.currentTimeMillis();
                            beacons.size();
                            // listener is still null until startScanning runs, and
                            // bleScansBroadcaster is optional.
                            if (listener != null) {
                                listener.onBeaconsRanged(new BleScanData(timeMillis, beacons));
                            }
                            if (bleScansBroadcaster != null) {
                                bleScansBroadcaster.send(timeMillis, beacons);
                            }
                        }
                    });
                }
            };

    public BeaconScanner(Context context, BleScansBroadcaster bleScansBroadcaster, UnsupportedCallback unsupportedCallback) {
        this.context = context;
        this.bleScansBroadcaster = bleScansBroadcaster;

        beaconManager = BeaconManager.getInstanceForApplication(context);
        // On this path bluetoothAdapter stays null. The false bluetoothSupported flag keeps start,
        // stop and destroy away from the adapter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothSupported = false;
            unsupportedCallback.onScanningUnsupported();
            return;
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            bluetoothSupported = false;
            unsupportedCallback.onScanningUnsupported();
            return;
        }
        bluetoothSupported = true;

        // iBeacon layout
        if (!beaconManager.isBound(this)) {

            // The parser is added only when isBound(this) is false. Layout: matcher 0215 at bytes 2-3,
            // identifiers at 4-19, 20-21 and 22-23, power at byte 24, data at byte 25.
            List<BeaconParser>beaconParsers = beaconManager.getBeaconParsers();
            BeaconParser iBeaconParser = new BeaconParser();
            iBeaconParser.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
            beaconParsers.add(iBeaconParser);
        }

        // Both calls get the same value, 1500.
        beaconManager.setForegroundScanPeriod(1500);
        beaconManager.setBackgroundScanPeriod(1500);


    }

    /**
     * Keeps each beacon whose uuid equals a known or extra identifier, in input order. The break
     * adds each beacon at most once. extraIdentifiers must not be null, and an empty input gives
     * an empty list.
     */
    static ArrayList<Beacon> filterBeaconsByUuid(Collection<Beacon> beacons, List<Identifier> extraIdentifiers) {
        Set<Identifier> identifiers = new HashSet<>();
        identifiers.addAll(Arrays.asList(BeaconScanner.knownIdentifiers));
        identifiers.addAll(extraIdentifiers);
        ArrayList<Beacon> filteredBeacons = new ArrayList<>();
        for (Beacon beacon : beacons) {
            for (Identifier identifier : identifiers) {
                if (beacon.getId1().equals(identifier)) {
                    filteredBeacons.add(beacon);
                    break;
                }
            }
        }

        return filteredBeacons;
    }

    private void enableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    public final void ensureBeaconServiceBound() {
        if (!beaconManager.isAnyConsumerBound()) {
            beaconManager.disableForegroundServiceScanning();
        }
    }

    public final void startForegroundScanning(Notification notification) {
        if (!beaconManager.isAnyConsumerBound()) {
            // Uses a fixed notification id, and runs only while no consumer is bound.
            beaconManager.enableForegroundServiceScanning(notification, 191919);
        }
    }

    /**
     * Starts BLE scanning.
     */
    public final synchronized void startScanning(ScanListener scanListener, boolean useBluetoothMonitor) {
        // The listener is replaced even without Bluetooth support. In that case nothing else
        // happens.
        listener = scanListener;

        if (bluetoothSupported) {
            // Captured before enableBluetooth so destroy can turn the adapter back off. A later
            // call, with the adapter already enabled here, keeps it.
            bluetoothWasDisabled |= !bluetoothAdapter.isEnabled();
            this.enableBluetooth();
            if (useBluetoothMonitor) {
                // Each call posts another self-rescheduling chain. removeCallbacks in stopScanning
                // removes every pending copy.
                handler.post(ensureBluetoothRunnable);
            }
            // A scanner still bound from before stopScanning ranges again at once; otherwise
            // onBeaconServiceConnect starts ranging when the service connects.
            if (!beaconManager.isBound(this)) {
                beaconManager.bind(this);
            } else {
                onBeaconServiceConnect();
            }
            // Runs only on one specific device model, and only with the monitor on. The first run
            // comes after 240000 ms, which is 4 minutes.
            if (useBluetoothMonitor && Build.MODEL.equals("HUAWEI GRA-L09")) {
                handler.postDelayed(rescanRunnable, 240000);
            }
        }

    }

    /**
     * Stops BLE scanning
     */
    public final synchronized void stopScanning() {
        // Cancels the posted runnables but leaves Bluetooth enabled. Restoring the earlier state
        // is left to destroy. RemoteException is swallowed.
        if (bluetoothSupported) {
            try {
                beaconManager.removeRangeNotifier(rangeNotifier);
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) { /*ignored*/ }
            handler.removeCallbacks(ensureBluetoothRunnable);
            handler.removeCallbacks(rescanRunnable);
        }
    }

    /**
     * Interacts with context
     */

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return context.bindService(intent, serviceConnection, flags);
    }

    public final void destroy() {
        if (bluetoothSupported) {
            beaconManager.unbind(this);
        }
        // The flag can only become true when Bluetooth is supported, so the adapter is non-null
        // here.
        if (bluetoothWasDisabled) {
            bluetoothAdapter.disable();
            bluetoothWasDisabled = false;
        }
        // A null token clears every pending post on this handler, including result deliveries that
        // are still queued.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void onBeaconServiceConnect() {
        // The notifier is registered once the service connects. Ranging then uses the region with
        // no identifiers.
        beaconManager.addRangeNotifier(rangeNotifier);
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) { /*ignored*/ }
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    /**
     * knownIdentifiers parses these strings, and the range callback compares them verbatim against
     * the uuid's string form.
     */
    enum BeaconType {
        ALL("00000000-0000-0000-0000-000000000000"),
        KONTAKT("f7826da6-4fa2-4e98-8024-bc5b71e0893e"),
        ZALTAREN("73697475-6d73-6974-756d-736974756d15"),
        ZALTAREN_BATTERY("65732e73-6974-756d-2e62-617474657279"),
        BZONE("ebefd083-70a2-47c8-9837-e7b5634df524");

        final String uuid;

        BeaconType(String uuid) {
            this.uuid = uuid;
        }
    }

    /**
     * Notify on Scan results
     */

    public interface ScanListener {
        void onBeaconsRanged(BleScanData data);
    }


    public interface UnsupportedCallback {
        void onScanningUnsupported();
    }

}
