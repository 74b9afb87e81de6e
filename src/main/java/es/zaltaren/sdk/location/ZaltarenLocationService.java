/*
 * Runs one positioning session per start command and talks to its callers only through local
 * broadcasts. onCreate registers two receivers. The command receiver starts or stops the session.
 * The request receiver forwards changed request parameters to a running LocationController.
 * onStartCommand must store the LocationRequest from the start intent before a start command
 * arrives, because the start command and later publishing read it. Each location from the
 * positioner is broadcast as a "taskExecuted" intent, then published through ZaltarenSdkInternal
 * on the handler thread. Outdoor fixes are tagged with the nearest fetched building.
 * stopPositioning tears down the positioner and both receivers and stops the service.
 */
package es.zaltaren.sdk.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import es.zaltaren.sdk.configuration.internal.NetworkConfigAdapter;
import es.zaltaren.sdk.configuration.network.internal.NetworkConfig;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.error.impl.ErrorImpl;
import es.zaltaren.sdk.internal.InternalBroadcaster;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.internal.LocationErrors;
import es.zaltaren.sdk.location.internal.estimation.HmmIndoorOutdoorEstimator;
import es.zaltaren.sdk.location.internal.estimation.LocationResultListener;
import es.zaltaren.sdk.location.internal.estimation.IndoorOutdoorPositioner;
import es.zaltaren.sdk.location.internal.estimation.LocationController;
import es.zaltaren.sdk.location.internal.estimation.ServiceStatus;
import es.zaltaren.sdk.location.internal.buildings.BuildingsHolder;
import es.zaltaren.sdk.location.internal.buildings.ScansBasedBuildingDetector;
import es.zaltaren.sdk.location.internal.errors.LocationPermissionException;
import es.zaltaren.sdk.location.internal.errors.SensorUnavailableException;
import es.zaltaren.sdk.location.internal.classifier.config.ClassifierConfig;
import es.zaltaren.sdk.location.internal.sensors.scan.ScanModes;
import es.zaltaren.sdk.location.internal.service.ForegroundServiceHelper;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.internal.BuildingModel;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.outdoor.OutdoorLocation;
import es.zaltaren.sdk.utils.lifecycle.ServiceUtils;

import java.util.Collection;
import java.util.List;

/**
 * Service that runs the positioning and exchanges commands, status, locations and errors
 * with its callers through local broadcasts.
 */
public class ZaltarenLocationService extends Service {

    /**
     * Values of the "command" extra on "fromActivityToServiceCommIntent" broadcasts; any other
     * value, including ACTION_INVALID when the extra is missing, is ignored.
     */
    public final static int ACTION_START_POSITIONING = 1;
    public final static int ACTION_STOP_POSITIONING = 3;
    public final static int ACTION_INVALID = -1;

    private final static String TAG = ZaltarenLocationService.class.getSimpleName();

    public final static String ZALTAREN_LOCATION_SERVICE_ACTION = "ZALTAREN_LOCATION_SERVICE_ACTIONS";
    /**
     * Static, so one helper is shared by every service instance and by the static start and stop
     * methods.
     */
    private static final ForegroundServiceHelper foregroundHelper = new ForegroundServiceHelper(ZaltarenLocationService.class);

    /**
     * Set only in onStartCommand, with useForegroundService turned off; the start command and the
     * posted publishing runnables dereference it.
     */
    private LocationRequest locationRequest;
    /**
     * Taken from the start command, 0 when the extra is absent, and copied into the positioner.
     */
    private long sessionId;

    //Commands to identify caller-to-service messages and vice-versa
    public static final int CALLER_STATUS_COMMAND = 1;
    /**
     * CALLER_* values go in the "command" extra of "taskExecuted" broadcasts: 1 comes with a
     * "status" int, 2 with a "location" and 3 with an "error".
     */
    public static final int CALLER_LOCATION_COMMAND = 2;
    public static final int CALLER_ERROR_COMMAND = 3;

    /**
     * One positioner per service instance; the start command resets its counters and flags and
     * replaces its listener, request and estimator, so a repeated start begins from a clean state.
     */
    private IndoorOutdoorPositioner positioner = new IndoorOutdoorPositioner();
    /**
     * Holds the request's original foreground flag, because the stored request has it cleared; it
     * decides both the promotion in onStartCommand and the release in onDestroy.
     */
    private boolean foregroundEnabled;
    private boolean redeliverIntent;

    /**
     * We listen for location request updates
     */
    private BroadcastReceiver locationRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationRequest request = intent.getParcelableExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST");
            // Try to update the request. Fail if there is no pipeline running
            if (LocationController.isRunning()) {
                LocationController.updateRequest(request);
                return;
            }
            // With no running controller the change cannot be applied, so an error with code 1 in
            // the LOCATION domain goes out through the SDK broadcaster, keyed by the request's
            // route id so the caller can match it to its update.
            InternalBroadcaster broadcaster = ZaltarenSdkInternal.getBroadcaster();
            int routeId = request.getRouteId();
            ErrorImpl.Builder builder = new ErrorImpl.Builder();
            builder.domain = Error.Domain.LOCATION;
            builder.code = 1;
            builder.message = "User not inside a building. Use this option again when inside";
            broadcaster.notifyErrorOnLocationUpdate(routeId, builder.build());
        }
    };

    /**
     * We broadcastStatus to the activities
     *
     * @param status current status to send.
     */
    private void broadcastStatus(ServiceStatus status) {
        Intent taskExecuted = new Intent("taskExecuted");
        taskExecuted.putExtra("command", CALLER_STATUS_COMMAND);

        // INITIALIZING maps to 1, STARTED to 2 and NO_OUTDOOR_LOCATION to 3; every other status,
        // including the STOPPED sent by stopPositioning, is sent as 0.
        int internalStatus;
        switch (status) {
            case INITIALIZING:
                internalStatus = 1;
                break;
            case STARTED:
                internalStatus = 2;
                break;
            case NO_OUTDOOR_LOCATION:
                internalStatus = 3;
                break;
            default:
                internalStatus = 0;
                break;
        }

        taskExecuted.putExtra("status", internalStatus);
        //sends broadcast
        LocalBroadcastManager.getInstance(this).sendBroadcast(taskExecuted);
    }

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("command", ACTION_INVALID);

            switch (command) {
                case ACTION_START_POSITIONING:

                    sessionId = intent.getLongExtra("sessionId", 0);

                    // A new listener is built for every start, so its lastUpdateTime filter begins
                    // again at 0 in each session.
                    LocationResultListener listener = new LocationResultListener() {
                        private long lastUpdateTime = 0;

                        @Override
                        public void onStatusChanged(ServiceStatus status) {
                            broadcastStatus(status);
                        }

                        @Override
                        public void onError(Error error) {
                            Intent taskExecuted = new Intent("taskExecuted");
                            taskExecuted.putExtra("command", CALLER_ERROR_COMMAND);
                            taskExecuted.putExtra("error", error);
                            LocalBroadcastManager.getInstance(ZaltarenLocationService.this).sendBroadcast(taskExecuted);
                        }

                        @Override
                        public void onLocation(final Location location) {
                            // Every location is broadcast at once, unfiltered; only the publishing
                            // to the SDK below is filtered and deferred to the handler.
                            Intent taskExecuted = new Intent("taskExecuted");
                            taskExecuted.putExtra("command", CALLER_LOCATION_COMMAND);
                            taskExecuted.putExtra("location", location);
                            LocalBroadcastManager.getInstance(ZaltarenLocationService.this).sendBroadcast(taskExecuted);
                            if (location.isOutdoor()) {
                                // Only outdoor fixes strictly newer than the last one are
                                // published: times 1000, 1000, 2000 publish the first and third,
                                // while the second is only broadcast.
                                if (location.getTime() > lastUpdateTime) {
                                    lastUpdateTime = location.getTime();
                                    // The handler was created when the service was constructed, so
                                    // publishing runs on that thread's looper and not on the
                                    // thread that delivered the location.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The interval is checked when the runnable runs, so a
                                            // NEVER interval suppresses publishing but not the
                                            // broadcast above.
                                            if (locationRequest.getRealtimeUpdateInterval().equals(LocationRequest.RealtimeUpdateInterval.NEVER)) {
                                                return;
                                            }
                                            Coordinate locationCoord = location.getCoordinate();
                                            // Filled asynchronously by the fetchBuildings success
                                            // callback in the start command.
                                            Collection<BuildingModel> buildings = positioner.buildings;
                                            android.location.Location locationLocation = new android.location.Location("");
                                            locationLocation.setLatitude(locationCoord.getLatitude());
                                            locationLocation.setLongitude(locationCoord.getLongitude());
                                            float minDistance = Float.MAX_VALUE;
                                            String buildingId = "";
                                            // The outdoor location is assigned to the closest building
                                            for (Building building : buildings) {
                                                android.location.Location auxLocation = new android.location.Location("");
                                                auxLocation.setLatitude(building.getCenter().getLatitude());
                                                auxLocation.setLongitude(building.getCenter().getLongitude());
                                                float distance = auxLocation.distanceTo(locationLocation);
                                                // Strict comparison keeps the earlier building on a
                                                // tie: distances of 120 m then 45 m pick the second
                                                // building. With no buildings, buildingId keeps its
                                                // initial value.
                                                if (distance < minDistance) {
                                                    buildingId = building.getIdentifier();
                                                    minDistance = distance;
                                                }
                                            }
                                            float meanSignal = positioner.estimator.getMeanSignal();
                                            OutdoorLocation outdoorLocation = OutdoorLocation.of(location, buildingId, meanSignal);
                                            ZaltarenSdkInternal.getInstance().publishOutdoor(outdoorLocation);
                                        }
                                    });
                                }
                            } else {
                                // Indoor locations skip the time filter; every one is posted for
                                // publishing.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (locationRequest.getRealtimeUpdateInterval().equals(LocationRequest.RealtimeUpdateInterval.NEVER)) {
                                            return;
                                        }
                                        ZaltarenSdkInternal.getInstance().publishLocation(location);
                                    }
                                });
                            }
                        }
                    };

                    try {
                        LocationRequest request = locationRequest;
                        positioner.listener = listener;
                        positioner.request = request;
                        positioner.retries = 0;
                        positioner.buildingsReady = false;
                        positioner.started = false;
                        positioner.sessionId = sessionId;
                        // With GPS_PROXIMITY no scanning is started; the positioner gets a fresh
                        // BuildingsHolder and its controller starts unflagged.
                        OutdoorLocationOptions.BuildingDetector buildingDetector = request.getOutdoorLocationOptions()
                                .getBuildingDetector();
                        positioner.gpsProvider.minAccuracy = positioner.request.getOutdoorLocationOptions()
                                .getMinimumOutdoorLocationAccuracy();
                        positioner.gpsProvider.filterEnabled = positioner.request.getOutdoorLocationOptions()
                                .isOutdoorPositionsEnabled();
                        if (buildingDetector == OutdoorLocationOptions.BuildingDetector.GPS_PROXIMITY) {
                            positioner.locationController.started = false;
                            positioner.buildingsHolder = new BuildingsHolder();
                        } else {
                            // A sensor is scanned when either the request or the detector asks for
                            // it: a BLE-only request with a Wi-Fi detector turns both on.
                            boolean useWifi = request.useWifi() || buildingDetector.useWifi();
                            boolean useBle = request.useBle() || buildingDetector.useBle();
                            positioner.locationController.started = request.getOutdoorLocationOptions()
                                    .centerPositionInBuildingDuringTransition();
                            // The scanner is started before the scans detector is created, because
                            // the detector is built on top of it and started immediately.
                            positioner.scanner.startForeground(ScanModes.foregroundNotification, useWifi, useBle,
                                    positioner.request.autoEnableBleDuringPositioning());
                            (positioner.scansDetector = ScansBasedBuildingDetector.create(buildingDetector,
                                    positioner.scanner, positioner.logger)).start();
                            positioner.logger.log("scansBasedBuildingDetector: : start");
                        }
                        positioner.startTime = System.currentTimeMillis();
                        NetworkConfig config = new NetworkConfigAdapter().defaultConfig();
                        // The fetch is asynchronous; until it succeeds the positioner keeps
                        // whatever building list it already held.
                        ZaltarenSdkInternal.getCartographyFetcher().fetchBuildings(config,
                                new es.zaltaren.sdk.utils.Handler<List<BuildingModel>>() {
                                    @Override
                                    public void onSuccess(List<BuildingModel> buildings) {
                                        positioner.buildings = buildings;
                                    }

                                    @Override
                                    public void onFailure(Error error) {
                                    }
                                });
                        positioner.context = context;
                        positioner.snrChecks = 0;
                        positioner.snrSamples = 0;
                        OutdoorLocationOptions outdoorLocationOptions = request.getOutdoorLocationOptions();
                        (positioner.estimator = new HmmIndoorOutdoorEstimator())
                                .setConfig(ClassifierConfig.fromOptions(outdoorLocationOptions));
                        positioner.gpsProvider.start(context);
                        // The INITIALIZING status is set only after GPS, scanning and the
                        // estimator are all set up.
                        positioner.setStatus(ServiceStatus.INITIALIZING);
                    } catch (LocationPermissionException ex) {
                        // On a permission or sensor failure the error is broadcast with
                        // CALLER_ERROR_COMMAND, and stopPositioning ends the session; it also
                        // unregisters both receivers, so this instance accepts no further
                        // commands.
                        Error error = LocationErrors.locationPermissionDenied();
                        Intent taskExecuted = new Intent("taskExecuted");
                        taskExecuted.putExtra("command", CALLER_ERROR_COMMAND);
                        taskExecuted.putExtra("error", error);
                        LocalBroadcastManager.getInstance(ZaltarenLocationService.this).sendBroadcast(taskExecuted);
                        stopPositioning();
                    } catch (SensorUnavailableException ex) {
                        Error error = LocationErrors.sensorUnavailable();
                        Intent taskExecuted = new Intent("taskExecuted");
                        taskExecuted.putExtra("command", CALLER_ERROR_COMMAND);
                        taskExecuted.putExtra("error", error);
                        LocalBroadcastManager.getInstance(ZaltarenLocationService.this).sendBroadcast(taskExecuted);
                        stopPositioning();
                    }
                    break;

                case ACTION_STOP_POSITIONING:
                    stopPositioning();
                    break;

                default:
                    //NOOP
            }
        }
    };

    /**
     * Stop positioning and unregister all receivers on fly
     */
    private void stopPositioning() {
        // STOPPED is broadcast, as status 0, before the positioner is stopped.
        broadcastStatus(ServiceStatus.STOPPED);
        positioner.stop();
        // The receivers were registered in onCreate; once removed, only a newly created service
        // instance listens again. This method also runs from onDestroy after stopSelf.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationRequestReceiver);
        stopSelf();
    }

    /**
     * The request travels as an intent extra that onStartCommand reads back. Without a foreground
     * service, startService can throw IllegalStateException when the app may not start background
     * services; that is reported to the listener instead of being thrown.
     */
    public static void start(Context context, LocationRequest request, LocationResultListener listener) {
        Intent intent = new Intent(context, ZaltarenLocationService.class);
        intent.putExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST", request);
        if (request.useForegroundService()) {
            foregroundHelper.start(context, intent);
        } else {
            try {
                context.startService(intent);
            } catch (IllegalStateException ex) {
                listener.onError(LocationErrors.foregroundServiceError(ex.getMessage()));
            }
        }
    }

    /**
     * Stopping delegates entirely to the helper; no stop command is broadcast here.
     */
    public static void stop(Context context) {
        foregroundHelper.stop(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the service only through local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        // Registered once per instance, so commands are heard from creation until stopPositioning.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("fromActivityToServiceCommIntent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(locationRequestReceiver, new IntentFilter("updateLocationRequestIntent"));
    }

    @Override
    public void onDestroy() {
        stopPositioning();
        // Undoes the prepare and attach done in onStartCommand, guarded by the same flag.
        if (foregroundEnabled) {
            lifecycleHelper.detach();
            lifecycleHelper.release();
        }
        super.onDestroy();
    }

    private final ServiceUtils lifecycleHelper = new ServiceUtils(this);
    private final Handler handler = new Handler();

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST")) {
                locationRequest = intent.getExtras().getParcelable("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST");
                foregroundEnabled = locationRequest.useForegroundService();
                redeliverIntent = false;
                // The foreground flag is cleared on the stored copy; the original choice survives
                // only in foregroundEnabled.
                locationRequest = new LocationRequest.Builder(locationRequest).useForegroundService(false).build();
            }
        }

        //sends broadcast
        Intent taskExecuted = new Intent("taskExecuted");
        // Unlike the other "taskExecuted" broadcasts, this one carries no "command" extra.
        taskExecuted.putExtra("param1", "valueOfParam1");
        LocalBroadcastManager.getInstance(this).sendBroadcast(taskExecuted);

        // Promotion uses the notification that LocationManagerImpl stored in ScanModes, and it
        // repeats on every start command while the flag is set.
        if (foregroundEnabled) {
            lifecycleHelper.prepare();
            lifecycleHelper.attach();
            lifecycleHelper.startForeground(ScanModes.foregroundNotification);
        }
        foregroundHelper.attach(this);
        // START_REDELIVER_INTENT would make the system restart the service with the last intent
        // after the process is killed; START_NOT_STICKY does not restart it.
        return redeliverIntent ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }
}
