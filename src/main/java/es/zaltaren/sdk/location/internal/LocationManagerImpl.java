/*
 * Implements the public LocationManager, choosing between an indoor positioner and a global
 * requester for each session. requestLocationUpdates validates the request and resolves the
 * foreground notification. It reuses the running session when the request is equal, and otherwise
 * tears it down, schedules the realtime alarm, starts one positioner and attaches the listener
 * registration. updateLocationParameters validates parameter changes, partly against fetched
 * building data, then queues them in updatesList and forwards them to the running positioner.
 * updateReceiver later matches each result broadcast to a queued entry by route id. The session
 * fields are shared by these methods; the synchronized ones guard them, but the parameter-update
 * path takes no lock.
 */
package es.zaltaren.sdk.location.internal;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.remote.CartographyFetcher;
import es.zaltaren.sdk.configuration.internal.NetworkConfigAdapter;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.configuration.network.internal.NetworkConfig;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.error.impl.ErrorImpl;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.debug.DebugScope;
import es.zaltaren.sdk.internal.receivers.LocationBroadcastReceiver;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.location.LocationParametersUpdate;
import es.zaltaren.sdk.location.LocationParametersUpdateListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.internal.alarm.AlarmScheduler;
import es.zaltaren.sdk.location.internal.cache.CacheConfig;
import es.zaltaren.sdk.location.internal.estimation.LocationRequester;
import es.zaltaren.sdk.location.internal.sensors.scan.ScanModes;
import es.zaltaren.sdk.location.internal.service.IndoorPositioner;
import es.zaltaren.sdk.location.internal.utils.NotificationHelper;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.internal.BuildingData;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerImpl implements LocationManager {

    private final static String TAG = LocationManagerImpl.class.getSimpleName();
    /**
     * The listener entry hooked into LocationBroadcastReceiver; requestLocationUpdates attaches it
     * and removeUpdates detaches it.
     */
    private final ListenerRegistration updateListener;
    /**
     * Start time of the latest session, handed to both the alarm scheduler and the positioner.
     */
    private long lastUpdateTime = 0;
    /**
     * Any value other than STATE_STOPPED means a session is live and must be removed before a
     * different request starts.
     */
    private int state = STATE_STOPPED;
    private final IndoorPositioner indoorPositioner;
    private final LocationRequester globalPositioner;
    private final AlarmScheduler alarmScheduler;
    /**
     * Request and listener of the running session; null when stopped.
     */
    private ActiveRequest activeSession;
    /**
     * Latest request, without its notification; addUpdate reads it to pick the positioner.
     */
    private LocationRequest request;
    /**
     * Pending parameter updates awaiting a result broadcast, cleared whenever a new session
     * starts.
     */
    private ArrayList<UpdateEntry> updatesList = new ArrayList<>();

    /**
     * We handle the results of location parameter updates
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean result = intent.getBooleanExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_RESULT", false);
            int identifier = intent.getIntExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_IDENTIFIER", 0);
            // A missing identifier reads as 0 and is ignored.
            if (identifier == 0) {
                return;
            }

            UpdateEntry lastUpdate = new UpdateEntry();
            // The first entry with a matching route id wins, so when two pending updates share an
            // id, the earlier one receives every result.
            for (UpdateEntry pending : updatesList) {
                if (pending.update.getRouteId() == identifier) {
                    lastUpdate = pending;
                    break;
                }
            }
            // Stops when no entry matched. addUpdate is only reached after route id 0 has been
            // rejected, so queued entries never carry 0.
            if (lastUpdate.update.getRouteId() == 0) {
                return;
            }

            final UpdateEntry entry = lastUpdate;
            // Listeners are notified on the main thread
            if (result) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        entry.listener.onApplied(entry.update);
                    }
                });
            } else {
                // The error is read on the receiver's thread, before the runnable is posted.
                final Error error = intent.getParcelableExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_ERROR");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        entry.listener.onError(error);
                    }
                });
            }
        }
    };
    private Context context;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Thrown straight to the caller of requestLocationUpdates, not reported through the listener.
     */
    public final class NotificationChannelException extends RuntimeException {
        public NotificationChannelException(String message) {
            super(message);
        }
    }

    public enum LocationErrorCode {
        LOCATION_SYSTEM_STOPPED(1),
        INVALID_ARGUMENTS(2);

        /**
         * Sent as the error code by buildError: 1 for a stopped system, 2 for bad arguments.
         */
        final int code;

        LocationErrorCode(int code) {
            this.code = code;
        }
    }

    public LocationManagerImpl(IndoorPositioner indoorPositioner, LocationRequester globalPositioner, AlarmScheduler alarmScheduler, ListenerRegistration updateListener, Context context) {
        this.indoorPositioner = indoorPositioner;
        this.globalPositioner = globalPositioner;
        this.alarmScheduler = alarmScheduler;
        this.updateListener = updateListener;
        this.context = context;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public synchronized boolean isRunning() {
        // True while either positioner is active; updateLocationParameters and addUpdate depend on
        // it.
        return indoorPositioner.isRunning() || globalPositioner.isActive();
    }

    @Override
    public synchronized void removeUpdates(LocationListener listener) {
        // Removing the result receiver first means later update results reach no listener.
        localBroadcastManager.unregisterReceiver(updateReceiver);
        // Mirrors requestLocationUpdates, which only schedules the alarm when the interval is not
        // NEVER; the running session's request decides, as request may already hold the next one.
        if (activeSession != null && !activeSession.request.getRealtimeUpdateInterval().equals(LocationRequest.RealtimeUpdateInterval.NEVER)) {
            alarmScheduler.cancel();
        }
        // Detaches the shared registration: clears its listener, drops it from the receiver's list
        // and unregisters it from the context.
        ListenerRegistration registration = this.updateListener;
        registration.listener = null;
        LocationBroadcastReceiver receiver = registration.receiver;
        List<LocationBroadcastReceiver.Listener> listeners = receiver.listeners;
        if (listeners != null && listeners.contains(registration)) {
            receiver.listeners.remove(registration);
        }
        try {
            registration.context.unregisterReceiver(registration.receiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered
        }
        // The session and state are reset even if nothing was running, so calling this twice is
        // harmless for these fields.
        activeSession = null;
        globalPositioner.stopUpdates();
        indoorPositioner.reset();
        state = STATE_STOPPED;
    }

    /**
     * Values for state: stopped, indoor positioner running, global requester running.
     */
    private static final int STATE_STOPPED = 1;
    private static final int STATE_BUILDING = 2;
    private static final int STATE_GLOBAL = 3;

    @Override
    public synchronized void requestLocationUpdates(LocationRequest locationRequest, LocationListener locationListener) {
        DebugScope.barrier();
        // Null arguments throw; a request with neither BLE nor Wi-Fi is reported to the listener
        // and leaves the running session untouched.
        if (locationRequest == null) throw new IllegalArgumentException("locationRequest was null");
        if (locationListener == null) throw new IllegalArgumentException("locationListener was null");
        if (!locationRequest.useBle() && !locationRequest.useWifi()) {
            locationListener.onError(LocationErrors.noScanModeEnabled());
            return;
        }

        if (locationRequest.useForegroundService()) {
            Notification notification = locationRequest.getForegroundServiceNotification();
            if (notification == null) {
                notification = NotificationHelper.defaultNotification(context);
                locationRequest = new LocationRequest.Builder(locationRequest).foregroundServiceNotification(notification).build();
            } else {
                PackageManager pm = this.context.getPackageManager();
                int targetVersion;

                try {
                    targetVersion = pm.getApplicationInfo(this.context.getPackageName(), 0).targetSdkVersion;
                } catch (PackageManager.NameNotFoundException e) {
                    // When the package lookup fails, targetVersion is 0, so the channel check
                    // below is skipped.
                    targetVersion = 0;
                }

                // Check if the notification has a channel id when both the device and the target SDK are Oreo or later
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
                        (targetVersion >= Build.VERSION_CODES.O) &&
                        (notification.getChannelId() == null || notification.getChannelId().isEmpty())) {
                    throw new NotificationChannelException("Notification does not have a channel id, which is mandatory on Android Oreo and later. Please create one");
                }
            }
            // Static slot read by ZaltarenLocationService and the scanner when they start in the
            // foreground; null when no foreground service is wanted.
            ScanModes.foregroundNotification = notification;
        } else {
            ScanModes.foregroundNotification = null;
        }

        // With the notification removed, the equality check below compares only positioning
        // settings.
        LocationRequest noFgsLocationRequest = new LocationRequest.Builder(locationRequest)
                .foregroundServiceNotification(null)
                .build();


        request = noFgsLocationRequest;
        // The cache config follows the newest request, even when the session is reused.
        ZaltarenSdkInternal.getLocationCache().config = CacheConfig.fromRequest(request);
        // An equal request only swaps the listener: a second call with the same settings and a new
        // listener keeps the alarm, the positioner and lastUpdateTime unchanged.
        if (activeSession != null && request.equals(activeSession.request)) {
            activeSession.listener = locationListener;
            return;
        }

        boolean isOverWriting = false;
        if (state != STATE_STOPPED) {
            // Reentrant on this monitor. The old session is fully torn down first, and
            // isOverWriting tells the new positioner that it replaces one.
            this.removeUpdates(locationListener);
            isOverWriting = true;
        }
        lastUpdateTime = System.currentTimeMillis();

        if (!request.getRealtimeUpdateInterval().equals(LocationRequest.RealtimeUpdateInterval.NEVER)) {
            alarmScheduler.schedule(request.getRealtimeUpdateInterval(), lastUpdateTime, context);
        }

        activeSession = new ActiveRequest(request, locationListener, this);
        // Updates queued for the previous session are dropped, so their results are no longer
        // delivered.
        updatesList.clear();

        // Registered for every new session; removeUpdates unregisters it.
        localBroadcastManager.registerReceiver(updateReceiver, new IntentFilter("es.zaltaren.sdk.internal.ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE"));

        if (!request.useGlobalLocation()) {
            indoorPositioner.startUpdates(request, activeSession, isOverWriting, lastUpdateTime);
            state = STATE_BUILDING;
        } else {
            globalPositioner.startUpdates(request, activeSession, isOverWriting, lastUpdateTime);
            state = STATE_GLOBAL;
        }

        updateListener.listener = locationListener;
        LocationBroadcastReceiver receiver = updateListener.receiver;
        // The receiver's list is created lazily on first use.
        if (receiver.listeners == null) {
            receiver.listeners = new ArrayList<>();
        }
        receiver.listeners.add(updateListener);
        updateListener.register();
    }

    @Override
    public void updateLocationParameters(LocationParametersUpdate update, LocationParametersUpdateListener listener) {
        // Not synchronized. Validation errors are reported synchronously on the caller's thread,
        // while the building path reports from the fetcher's callback.
        if (!isRunning()) {
            listener.onError(buildError(LocationErrorCode.LOCATION_SYSTEM_STOPPED, "Trying to update location system when it is stopped. Use requestLocationUpdates instead to start it."));
        } else {
            if (update.getUpdateDevicesToFollow()) {
                for (String dev : update.getDevicesToFollow()) {
                    // matches needs the whole string to be digits: "123" passes, while "12a" and
                    // "" fail. The first bad id aborts before any id is applied.
                    if (dev.length() == 0 || !dev.matches("\\d+")) {
                        ErrorImpl.Builder builder = new ErrorImpl.Builder();
                        builder.code = LocationErrorCode.INVALID_ARGUMENTS.code;
                        builder.domain = Error.Domain.LOCATION;
                        builder.message = "Device identifier must be a string that contains digits and must not be empty. ";
                        listener.onError(builder.build());
                        return;
                    }
                }
                // Devices to follow are applied directly and confirmed at once; they are never
                // queued in updatesList.
                ZaltarenSdkInternal.getLocationNotifier().updateDevicesToFollow(update.getDevicesToFollow());
                listener.onApplied(update);
            } else {
                if (update.getRouteId() == 0) {
                    listener.onError(buildError(LocationErrorCode.INVALID_ARGUMENTS, "Invalid route identifier. Must be greated than 0"));
                    return;
                }

                // An update not bounded by a route needs no building check and is queued at once.
                if (!update.isLocationDelimitedByRoute()) {
                    addUpdate(update, listener);
                } else {
                    if (update.getBuildingIdentifier().length() == 0) {
                        listener.onError(buildError(LocationErrorCode.INVALID_ARGUMENTS, "Building identifier property is empty"));
                    } else {
                        // Cache-first, without images, so validation can use stored building data.
                        NetworkOptions networkOptions = new NetworkOptionsImpl.Builder()
                                .setPreloadImages(false)
                                .setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST)
                                .build();
                        CartographyFetcher cartographyFetcher = ZaltarenSdkInternal.getCartographyFetcher();
                        String buildingId = update.getBuildingIdentifier();
                        NetworkConfig config = new NetworkConfigAdapter().fromOptions(networkOptions);
                        cartographyFetcher.fetchBuilding(buildingId, config, new es.zaltaren.sdk.utils.Handler<BuildingData>() {
                            @Override
                            public void onSuccess(BuildingData buildingData) {

                                LocationParametersUpdate newUpdate = update;
                                // An update with no points takes the building's route points for
                                // this device; with none configured it fails.
                                if (newUpdate.getRoutePoints().size() == 0) {
                                    List<Point> points = buildingData.getBuilding().routePointsForDevice(ZaltarenSdk.getDeviceID());
                                    if (points.size() <= 0) {
                                        listener.onError(buildError(LocationErrorCode.INVALID_ARGUMENTS, "Unable to find a route to follow. Add poins to the update of configure them on dashboard."));
                                        return;
                                    } else {
                                        newUpdate = new LocationParametersUpdate.Builder(update).addRoutePoints(points).build();
                                    }
                                }

                                boolean validPoints = true;
                                // Every point must lie inside the building; the first one outside
                                // stops the check.
                                for (Point point : newUpdate.getRoutePoints()) {
                                    if (!buildingData.containsPoint(point)) {
                                        validPoints = false;
                                        break;
                                    }
                                }

                                if (!validPoints) {
                                    listener.onError(buildError(LocationErrorCode.INVALID_ARGUMENTS, "Invalid points included. Points must be indoors, they have to include a valid floor and the need to be inside the building dimensions."));
                                } else {
                                    addUpdate(newUpdate, listener);
                                }
                            }

                            @Override
                            public void onFailure(Error error) {
                                // Any fetch failure, network or unknown id, is reported as
                                // INVALID_ARGUMENTS.
                                listener.onError(buildError(LocationErrorCode.INVALID_ARGUMENTS, "Unable to find building with this identifier. A network error is also possible; in that case try it later"));
                            }
                        });
                    }
                }
            }
        }
    }

    private void addUpdate(LocationParametersUpdate update, LocationParametersUpdateListener listener) {
        // Queued before forwarding so that updateReceiver can find the listener when the result
        // broadcast arrives.
        updatesList.add(new UpdateEntry(update, listener));
        // The forwarded request carries only the route-related fields of the update, not the
        // session's other settings.
        LocationRequest updatedRequest = new LocationRequest.Builder()
                .buildingIdentifier(update.getBuildingIdentifier())
                .locationDelimitedByRoute(update.isLocationDelimitedByRoute())
                .addRoutePoints(update.getRoutePoints())
                .routeId(update.getRouteId())
                .build();
        // Forwarded only while running, to whichever positioner the current request selected;
        // otherwise the entry just stays queued.
        if (this.isRunning()) {
            if (request.useGlobalLocation()) {
                globalPositioner.updateLocationRequest(updatedRequest);
            } else {
                indoorPositioner.updateRequest(updatedRequest);
            }
        }
    }

    private static Error buildError(LocationErrorCode code, String reason) {
        // Every error built here is in the LOCATION domain, with the enum's numeric code and the
        // given message.
        ErrorImpl.Builder builder = new ErrorImpl.Builder();
        builder.domain = Error.Domain.LOCATION;
        builder.code = code.code;
        builder.message = reason;
        return builder.build();
    }
}
