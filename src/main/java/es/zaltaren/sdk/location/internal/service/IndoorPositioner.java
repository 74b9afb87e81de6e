/*
 * Runs one positioning session at a time. startUpdates resets the previous session, checks the
 * fine location permission, reports STARTING and fetches the building asynchronously. On success
 * it re-enters start, which builds the sensor hub, the dispatcher, the step and motion providers
 * and the stillness feed, then reports CALCULATING. Positions come back as local ACTION_POSE
 * broadcasts, and reset undoes start. The public methods and start lock on this instance, and the
 * session id keeps a late building result from starting a replaced session.
 */
package es.zaltaren.sdk.location.internal.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationServices;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.capture.MessageRouter;
import es.zaltaren.sdk.internal.capture.analytics.SensorAnalytics;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.internal.LocationErrors;
import es.zaltaren.sdk.location.internal.cache.LocationStore;
import es.zaltaren.sdk.location.internal.debug.DebugLogger;
import es.zaltaren.sdk.location.internal.messaging.MessageGenerator;
import es.zaltaren.sdk.location.internal.motion.MotionLocationProvider;
import es.zaltaren.sdk.location.internal.motion.StepLengthAdjuster;
import es.zaltaren.sdk.location.internal.outdoor.OutdoorLocationReporter;
import es.zaltaren.sdk.location.internal.sensor.ErrorListener;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensor.SensorHub;
import es.zaltaren.sdk.location.internal.sensor.SessionException;
import es.zaltaren.sdk.location.internal.sensing.data.AccelerometerData;
import es.zaltaren.sdk.location.internal.utils.LocationUtils;
import es.zaltaren.sdk.location.internal.utils.PositionFilter;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.internal.BuildingLocationInfo;
import es.zaltaren.sdk.utils.location.status.StatusReporter;
import es.zaltaren.sdk.v1.provider.ServerDispatcher;

/**
 * The indoor engine behind a request in one building: it loads the building, starts the sensors,
 * the dispatcher and the still/moving energy saving, and delivers the positions the dispatcher
 * broadcasts, the statuses and the errors to the listener on the main thread.
 */
public final class IndoorPositioner {
    /**
     * The action and the extra key of the local broadcast that poseReceiver takes positions from;
     * the extra holds a serialized Location.
     */
    static final String ACTION_POSE = "ZALTAREN_POSE";
    static final String EXTRA_LOCATION = "es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION";

    private final Context context;
    /**
     * deliverError posts through this handler, so onError runs on the main thread whatever thread
     * found the error.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocalBroadcastManager broadcastManager;
    private LocationListener listener;
    private LocationRequest request;
    private SensorHub sensorHub;
    private ServerDispatcher dispatcher;
    private MessageRouter messageRouter;
    private StepLengthAdjuster stepProvider;
    private MotionLocationProvider motionProvider;
    private boolean running;
    /**
     * Id of the latest startUpdates call, compared in start to drop the building results of an
     * older session.
     */
    private long session;

    /**
     * While the energy saving has the positioning sensors off, the accelerometer keeps feeding
     * the still/moving detection at the normal rate, so that movement can wake them again.
     */
    private final SensorEventListener stillnessFeed = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The fields are read once into locals, so the checks and the call use the same
            // objects even if reset clears the fields meanwhile.
            StepLengthAdjuster target = stepProvider;
            SensorHub hub = sensorHub;
            // Samples pass only while the hub is in SAVING; in STARTED or STOPPED, or before start
            // has run, they are dropped.
            if (target != null && hub != null && hub.state == SensorHub.State.SAVING) {
                // Stamped with wall-clock milliseconds rather than the event's own timestamp,
                // which counts nanoseconds since boot.
                target.onSample(new AccelerometerData(System.currentTimeMillis(), event.values, 0f));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final BroadcastReceiver poseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = (Location) intent.getSerializableExtra(EXTRA_LOCATION);
            // The field is null after reset, so a broadcast arriving after the session ended, or
            // one without a Location, is dropped.
            LocationListener target = listener;
            if (location != null && target != null) {
                target.onLocationChanged(location);
            }
        }
    };

    public IndoorPositioner(Context context) {
        this.context = context;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Starts positioning in the request's building. With overwriting, a previous session was
     * just stopped.
     */
    public synchronized void startUpdates(final LocationRequest request, final LocationListener listener, boolean overwriting, final long sessionId) {
        // reset clears listener and running, so it must come before the new request and listener
        // are stored; the other order would drop the new listener.
        reset();
        this.request = request;
        this.listener = listener;
        this.session = sessionId;
        // Without the permission, the error goes to the new listener, running stays false and
        // nothing is fetched or started.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            deliverError(LocationErrors.locationPermissionDenied());
            return;
        }
        running = true;
        // The status listener reads the field at each status rather than capturing the argument,
        // so it goes silent once reset sets the field to null.
        StatusReporter.setListener(new StatusReporter.Listener() {
            @Override
            public void onStatusChanged(LocationStatus status) {
                LocationListener target = IndoorPositioner.this.listener;
                if (target != null) {
                    target.onStatusChanged(status);
                }
            }
        });
        StatusReporter.report(LocationStatus.STARTING);
        // The fetch completes after this method has returned and released the lock. Success
        // re-enters through the synchronized start; failure reports buildingNotFound and sets
        // running to false.
        ZaltarenSdkInternal.getCommunicationManager().fetchBuildingInfo(request.getBuildingIdentifier(),
                new es.zaltaren.sdk.utils.Handler<BuildingInfo>() {
                    @Override
                    public void onSuccess(BuildingInfo buildingInfo) {
                        start(buildingInfo, request, sessionId);
                    }

                    @Override
                    public void onFailure(Error error) {
                        deliverError(LocationErrors.buildingNotFound());
                    }
                });
    }

    private synchronized void start(BuildingInfo buildingInfo, LocationRequest request, long sessionId) {
        // Example: session 1's fetch is still pending when startUpdates runs with session 2, so
        // when session 1's building arrives, 1 differs from 2 and nothing starts. A reset or an
        // error in between leaves running false, with the same effect.
        if (!running || sessionId != session) {
            return;
        }
        // One router is shared by the dispatcher, its outdoor reporter and the motion provider.
        messageRouter = new MessageRouter();
        // Any error from a sensor session reaches the listener as sensorUnavailable.
        sensorHub = new SensorHub(context, ZaltarenSdkInternal.getScanner(), new ErrorListener() {
            @Override
            public void onError(SessionException exception) {
                deliverError(LocationErrors.sensorUnavailable());
            }
        });
        dispatcher = new ServerDispatcher(context, new MessageGenerator(ZaltarenSdk.getDeviceID()), messageRouter,
                new SensorAnalytics(DebugLogger.DebugLoggerFactory.create()),
                new OutdoorLocationReporter(LocationServices.getFusedLocationProviderClient(context), messageRouter),
                new LocationUtils(), true);
        dispatcher.initialize(buildingInfo, new BuildingLocationInfo(buildingInfo), context, broadcastManager, sessionId);
        // The receiver is registered before the sensors and positioning start, so the first
        // positions broadcast are received.
        broadcastManager.registerReceiver(poseReceiver, new IntentFilter(ACTION_POSE));
        sensorHub.start(request);
        dispatcher.startPositioning(request, false);
        stepProvider = new StepLengthAdjuster(new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()),
                PhoneInHandDetector.getInstance());
        motionProvider = new MotionLocationProvider(sensorHub, dispatcher, messageRouter,
                PositionFilter.create(buildingInfo.getBuilding(), false, 0), buildingInfo.getBuilding(), 0);
        stepProvider.start(motionProvider);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // On a device without an accelerometer, no stillness feed is registered.
        if (accelerometer != null) {
            sensorManager.registerListener(stillnessFeed, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Reported only once everything above is running; STARTING was reported before the
        // building fetch.
        StatusReporter.report(LocationStatus.CALCULATING);
    }

    /**
     * Applies the route fields of an update to the running request.
     */
    public synchronized void updateRequest(LocationRequest update) {
        // When no session runs, the update fails through the broadcaster, tagged with its route
        // id, and nothing is stored.
        if (!running) {
            ZaltarenSdkInternal.getBroadcaster().notifyErrorOnLocationUpdate(update.getRouteId(), LocationErrors.noLocation());
            return;
        }
        // The builder starts from the running request, so only the route fields change.
        request = new LocationRequest.Builder(request)
                .locationDelimitedByRoute(update.isLocationDelimitedByRoute())
                .routeId(update.getRouteId())
                .addRoutePoints(update.getRoutePoints())
                .build();
        // The dispatcher and its message generator each hold the request, so both are replaced;
        // while the building is still loading, only this field changes.
        if (dispatcher != null) {
            dispatcher.messageGenerator.request = request;
            dispatcher.locationRequest = request;
        }
        ZaltarenSdkInternal.getBroadcaster().notifyUpdateApplied(update.getRouteId());
    }

    /**
     * Stops the scanners, the sensors, the dispatcher and the energy saving.
     */
    public synchronized void reset() {
        // A non-null step provider means start ran to the end. The stillness feed is unregistered
        // before the step provider stops, so it no longer passes samples on.
        if (stepProvider != null) {
            ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(stillnessFeed);
            stepProvider.stop();
            motionProvider.stop();
            stepProvider = null;
        }
        if (dispatcher != null) {
            // The pose receiver is registered together with the dispatcher in start, so it is
            // unregistered under the same check.
            broadcastManager.unregisterReceiver(poseReceiver);
            dispatcher.stopPositioning(false);
            dispatcher = null;
        }
        if (sensorHub != null) {
            sensorHub.stop();
            sensorHub = null;
        }
        // After this, no status, broadcast or building result reaches the old listener, and start
        // returns early because running is false.
        StatusReporter.setListener(null);
        LocationStore.clearCurrent();
        running = false;
        listener = null;
    }

    private void deliverError(final Error error) {
        // The listener is read now, and running is set false, so a building fetch that is still
        // pending returns early in start.
        final LocationListener target = listener;
        running = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onError(error);
                }
            }
        });
    }
}
