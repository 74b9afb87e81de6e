/*
 * Routes indoor positioning between a cloud server and an in-phone server, and turns their
 * responses into Location objects for the rest of the SDK. initialize() must run first: it builds
 * the coordinate converter and both servers, and startPositioning() throws if it has not.
 * startPositioning() then uses the request's indoor provider to pick the current server and starts
 * capture, feature tracking and outdoor updates. Servers call back into onMessage() and
 * onResponse(), and only traffic from the current server is routed. A positioning pose either goes
 * to the pedometer for dead reckoning or is broadcast locally. In HYBRID mode the connection state
 * handler can swap servers through the fallback callbacks, and stopPositioning() undoes the start.
 */
package es.zaltaren.sdk.v1.provider;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.capture.MessageRouter;
import es.zaltaren.sdk.internal.capture.SamplerBase;
import es.zaltaren.sdk.internal.capture.StepClock;
import es.zaltaren.sdk.internal.capture.StepSampler;
import es.zaltaren.sdk.internal.capture.analytics.SensorAnalytics;
import es.zaltaren.sdk.internal.tasks.PeriodicTask;
import es.zaltaren.sdk.communication.remote.CommunicationClient;
import es.zaltaren.sdk.communication.remote.CommunicationClientFactory;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.internal.cache.LocationCache;
import es.zaltaren.sdk.location.internal.cache.LocationStore;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.location.internal.messaging.MessageGenerator;
import es.zaltaren.sdk.location.internal.outdoor.OutdoorLocationReporter;
import es.zaltaren.sdk.location.internal.outdoor.OutdoorLocationReporterFailureListener;
import es.zaltaren.sdk.location.internal.utils.LocationUtils;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.internal.BuildingLocationInfo;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.helpers.NetworkUtils;
import es.zaltaren.sdk.utils.location.status.StatusReporter;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.nat.NativePedometer;
import es.zaltaren.sdk.v1.nat.PedometerController;
import es.zaltaren.sdk.v1.proto.common.ClientInfoMessages;
import es.zaltaren.sdk.v1.provider.cloud.ConnectivityMonitor;
import es.zaltaren.sdk.v1.provider.cloud.CloudServer;
import es.zaltaren.sdk.v1.provider.cloud.ConnectionStateHandler;
import es.zaltaren.sdk.v1.provider.common.ServerBase;
import es.zaltaren.sdk.v1.provider.common.ServerListener;
import es.zaltaren.sdk.v1.provider.inphone.PhoneServer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Timer;

/**
 * Acts as the listener for both servers and for the connection state handler, so every server
 * callback and every fallback request arrives here.
 */
public final class ServerDispatcher
        implements ConnectionStateHandler.ConnectionStateListener, ServerListener {

    private static final String TAG = ServerDispatcher.class.getSimpleName();

    /**
     * Set from each positioning response that has a pose and cleared on OUTOFBUILDING;
     * switchServer() pushes it to the new server, so it may push null.
     */
    public Location lastLocation;
    /**
     * Assigned in initialize(); toLocation() reads its building id, so no response can be
     * converted before initialize() has run.
     */
    private BuildingLocationInfo buildingLocationInfo;
    public MessageGenerator messageGenerator;
    /**
     * Replaced by the request's setting on each startPositioning(); it decides whether poses go to
     * the pedometer or are broadcast.
     */
    public boolean deadReckoningEnabled = true;
    /**
     * When true, poses from the in-phone provider are also stored in the SDK location store.
     */
    private final boolean sendToSdk;

    private Context context;
    private FeatureReporter featureReporter;
    private boolean initialized = false;
    /**
     * initialize() fills this with exactly the CLOUD and PHONE entries, and startPositioning() and
     * switchServer() look servers up here.
     */
    private final EnumMap<ServerBase.ServerDescriptor, ServerBase> servers =
            new EnumMap<>(ServerBase.ServerDescriptor.class);
    /**
     * Null until startPositioning(); sendLocation(), onMessage() and onResponse() dereference it
     * without a check, so they expect positioning to have started.
     */
    public ServerBase currentServer;

    // Default
    private int updateInterval = 1000;
    private LocalBroadcastManager broadcastManager;
    private LocationRequest.IndoorProvider indoorProvider;
    public LocationRequest locationRequest;
    private LocationUtils locationUtils;
    public CoordinateConverter coordinateConverter;
    /**
     * Zero until initialize(); afterwards it is stamped on every response and passed to the
     * message generator, capture and feature reporter.
     */
    private long sessionTimestamp = 0;
    private ConnectionStateHandler connectionHandler;
    private ConnectivityMonitor connectivityMonitor;

    private MessageRouter messageRouter;

    private PedometerController pedometerController;
    private final SensorAnalytics sensorAnalytics;
    private SamplerBase stepSampler;
    private final OutdoorLocationReporter outdoorLocationReporter;


    /**
     * Only stores the collaborators. The servers, converter, broadcast manager and reporters stay
     * unset until initialize().
     */
    public ServerDispatcher(
            Context context,
            MessageGenerator messageGenerator,
            MessageRouter messageRouter,
            SensorAnalytics sensorAnalytics,
            OutdoorLocationReporter outdoorLocationReporter,
            LocationUtils locationUtils,
            boolean sendToSdk) {
        this.context = context;
        this.messageGenerator = messageGenerator;
        this.messageRouter = messageRouter;
        this.locationUtils = locationUtils;
        this.sensorAnalytics = sensorAnalytics;
        this.outdoorLocationReporter = outdoorLocationReporter;
        this.sendToSdk = sendToSdk;
    }

    /**
     * Called by the connection state handler; it only acts in HYBRID mode, so the other providers
     * keep the server chosen at start.
     */
    @Override
    public final void fallbackToCloud() {
        if (indoorProvider != LocationRequest.IndoorProvider.HYBRID) {
            return;
        }

        switchServer(ServerBase.ServerDescriptor.CLOUD);
    }

    @Override
    public final void fallbackToPhone() {
        if (indoorProvider != LocationRequest.IndoorProvider.HYBRID) {
            return;
        }

        switchServer(ServerBase.ServerDescriptor.PHONE);
    }

    /**
     * Synchronized with initialize(), startPositioning() and stopPositioning(), so a swap never
     * interleaves with them. Example: in HYBRID mode on CLOUD, fallbackToPhone() stops the cloud
     * server, starts the phone server at the same interval and pushes the last pose.
     */
    private synchronized void switchServer(ServerBase.ServerDescriptor serverDescriptor) {
        if (!initialized) {
            return;
        }

        if (currentServer == null) {
            return;
        }

        if (indoorProvider != LocationRequest.IndoorProvider.HYBRID) {
            return;
        }

        // Asking for the server already in use does nothing, so a running stream is not restarted.
        if (currentServer.getDescriptor() == serverDescriptor) {
            return;
        }

        currentServer.stop();
        currentServer = servers.get(serverDescriptor);
        currentServer.start(updateInterval);

        // If there was previous position, push right after starting the new stream.
        currentServer.pushLocation(lastLocation);
    }

    /**
     * Forwards a pose to whichever server is current; it is used to seed a server with a cached
     * location.
     */
    public final void sendLocation(es.zaltaren.sdk.model.location.Location location) {
        currentServer.pushLocation(location);
    }

    @Override
    public final void onMessage(Messages.ZaltarenMessage zaltarenMessage) {
        // Any provider other than INPHONE is treated as the cloud server.
        ServerBase.ServerDescriptor server =
                zaltarenMessage.getProvider() == ClientInfoMessages.Provider.INPHONE
                        ? ServerBase.ServerDescriptor.PHONE
                        : ServerBase.ServerDescriptor.CLOUD;
        // Messages feed the connection handler's tracking only in HYBRID mode, the only mode where
        // it can trigger a switch.
        if (indoorProvider == LocationRequest.IndoorProvider.HYBRID) {
            connectionHandler.trackMessage(zaltarenMessage);
        }

        zaltarenMessage.getTimestamp();
        zaltarenMessage.getSubmessageCase();
        zaltarenMessage.toString().replace("\n", " ").replaceAll("\\s+", " ");

        // PING messages skip the in-hand check. For others, the feature is reported only when the
        // detected state differs from the last reported one, so an unchanged state is not resent.
        if (zaltarenMessage.getSubmessageCase() != Messages.ZaltarenMessage.SubmessageCase.PING) {
            boolean inHand = PhoneInHandDetector.getInstance().inHand;
            if (featureReporter.inHand != inHand) {
                featureReporter.reportFeature(Messages.Feature.Features.PHONE_IN_HAND, inHand);
                featureReporter.inHand = inHand;
            }
        }

        // Messages from the inactive server are not routed, but the event bus below still receives
        // every message.
        if (currentServer.getDescriptor() == server) {
            messageRouter.route(zaltarenMessage);
        }

        ZaltarenSdkInternal.getEventBus().notifyMessageInfo(zaltarenMessage);
    }

    @Override
    public final void onResponse(Responses.Response response) {

        // The response is rebuilt with the session timestamp first, so tracking, routing and
        // conversion all see the stamped copy.
        response = Responses.Response.newBuilder(response)
                .setTimestampSession(sessionTimestamp).build();
        final ClientInfoMessages.Provider provider = response.getProvider();

        final ServerBase.ServerDescriptor server =
                provider == ClientInfoMessages.Provider.INPHONE
                        ? ServerBase.ServerDescriptor.PHONE
                        : ServerBase.ServerDescriptor.CLOUD;

        response.getProvider();
        response.getResponseSubmessageCase();
        response.getTimestamp();
        response.toString().replace("\n", " ").replaceAll("\\s+", " ");

        // As with messages, responses are tracked for connection state only in HYBRID mode, before
        // the current-server filter.
        if (indoorProvider == LocationRequest.IndoorProvider.HYBRID) {
            connectionHandler.trackResponse(response);
        }

        ZaltarenSdkInternal.ensureInitialized();

        // A response from the inactive server stops here after tracking: it is not routed, not
        // converted, and no positioning mode event is sent.
        if (currentServer.getDescriptor() != server) {
            return;
        }

        messageRouter.route(response);
        switch (response.getResponseSubmessageCase()) {
            // A positioning response without a pose changes nothing: lastLocation is kept and
            // nothing is stored or broadcast.
            case POSITIONING:
                if (response.getPositioning().hasPose()) {
                    final es.zaltaren.sdk.model.location.Location location =
                            toLocation(response);
                    lastLocation = location;
                    // Only in-phone poses go to the SDK location store, and only when the
                    // dispatcher was built with sendToSdk set.
                    if (sendToSdk && response.getProvider() == ClientInfoMessages.Provider.INPHONE) {
                        ZaltarenSdkInternal.getLocationStore().store(location);
                    }

                    ZaltarenSdkInternal.getLocationSource();
                    // Every pose is stored statically in LocationStore, whatever the provider.
                    LocationStore.store(location);
                    // With dead reckoning on, the pose is handed to the pedometer and not
                    // broadcast here. Without it, or before a pedometer exists, the pose is
                    // broadcast at once.
                    if (deadReckoningEnabled && pedometerController != null) {
                        if (!pedometerController.isActive()) {
                            pedometerController.start();
                        }
                        // The pedometer takes the server pose; no broadcast is sent from here
                        es.zaltaren.sdk.model.location.Location serverLocation =
                                new Location.Builder(toLocation(response)).build();
                        if (pedometerController.isActive()) {
                            pedometerController.serverLocation = serverLocation;
                            if (serverLocation != null) {
                                NativePedometer nativePedometer = pedometerController.nativePedometer;
                                if (nativePedometer != null) {
                                    // The native pedometer gets the server pose as float cartesian
                                    // x and y plus the cartesian bearing in radians.
                                    nativePedometer.setServerPose(
                                            (float) serverLocation.getCartesianCoordinate().getX(),
                                            (float) pedometerController.serverLocation.getCartesianCoordinate().getY(),
                                            (float) pedometerController.serverLocation.getCartesianBearing().radians());
                                }
                            }
                        }
                    } else {
                        sendBroadcastPose(location);
                    }
                }
                break;
            case OUTOFBUILDING:
                // Clearing the last pose means a later server switch pushes null, not a position
                // from inside the building.
                lastLocation = null;
                if (deadReckoningEnabled && pedometerController != null) {
                    pedometerController.stop();
                }
                StatusReporter.report(LocationStatus.USER_NOT_IN_BUILDING);
                break;
            // Both cases report that the position is still being calculated and leave lastLocation
            // as it was.
            case UNKNOWN:
            case INVALID:
                StatusReporter.report(LocationStatus.CALCULATING);
                break;
            default:
                response.getResponseSubmessageCase();
                break;
        }
        // Sent after every response from the current server, carrying "PHONE" or "CLOUD" as the
        // mode name.
        ZaltarenSdkInternal.getEventBus().notifyPositioningMode(server.name());
    }


    /**
     * Builds a Location from the response's pose. The cartesian x and y are converted to a
     * geographic coordinate, the level becomes a string floor id, and the radius is the accuracy.
     * The converged flags set the HIGH or LOW quality of the position and the bearing.
     */
    private es.zaltaren.sdk.model.location.Location toLocation(Responses.Response response) {
        final CoordinateConverter converter = this.coordinateConverter;

        Responses.Positioning positioning = response.getPositioning();

        final ClientInfoMessages.Pose pose = positioning.getPose();
        final CartesianCoordinate coordinates = new CartesianCoordinate(pose.getX(), pose.getY());

        Coordinate coordinate = converter.toCoordinate(coordinates);
        Point position = new Point(
                buildingLocationInfo.buildingId,
                String.valueOf(positioning.getLevel()),
                coordinate,
                coordinates);

        Location.Builder builder = new Location.Builder(
                response.getTimestamp(),
                "ZALTAREN_PROVIDER",
                position,
                positioning.getRadius())
                .quality(positioning.getConverged() ? Location.Quality.HIGH : Location.Quality.LOW)
                .deviceId(String.valueOf(ZaltarenSdk.getDeviceID()));

        // Bearing normalized to [0, 360)
        float degrees = (float) Math.toDegrees(pose.getBearing());
        // One addition of 360 is enough for a bearing in (-2π, 0) radians; for example -π/2 gives
        // -90 degrees, which becomes 270.
        if (degrees < 0) {
            degrees += 360;
        }
        Location.Quality yawQuality =
                positioning.getYawConverged() ? Location.Quality.HIGH : Location.Quality.LOW;
        // The converter turns the pose bearing into an angle, and 90 degrees is added before
        // storing it as the cartesian bearing; for example, 30 from the converter is stored as
        // 120.
        double cartesianBearingDegrees = converter.toAngle(Angle.fromRadians(pose.getBearing())).degrees();
        builder.cartesianBearing(
                Angle.fromDegrees(degrees),
                Angle.fromDegrees(cartesianBearingDegrees + 90),
                yawQuality);

        return builder.build();
    }

    /**
     * Must run before startPositioning(). It derives the converter from the building's dimensions,
     * center and rotation and shares it with the message generator. It creates both servers with
     * this dispatcher as their listener and returns this for chaining. The context passed here
     * goes to the monitor and feature reporter; the field keeps the constructor's context.
     */
    public final synchronized ServerDispatcher initialize(
            BuildingInfo buildingInfo,
            BuildingLocationInfo buildingLocationInfo,
            Context context,
            LocalBroadcastManager broadcastManager,
            long sessionTimestamp
    ) {
        this.sessionTimestamp = sessionTimestamp;
        coordinateConverter = new CoordinateConverter(
                buildingInfo.getBuilding().getDimensions(),
                buildingInfo.getBuilding().getCenter(),
                buildingInfo.getBuilding().getRotation());
        this.buildingLocationInfo = buildingLocationInfo;

        this.broadcastManager = broadcastManager;

        messageGenerator.timestampSession = sessionTimestamp;
        messageGenerator.buildingInfo = buildingInfo;
        messageGenerator.coordinateConverter = coordinateConverter;

        ServerBase cloud = new CloudServer(
                buildingLocationInfo,
                messageGenerator,
                ServerDispatcher.this);
        // Only the phone server gets a communication client, created from the SDK configuration.
        CommunicationClient communicationClient = CommunicationClientFactory
                .create(ZaltarenSdkInternal.getSdkConfig());
        ServerBase phone = new PhoneServer(
                buildingLocationInfo,
                messageGenerator,
                communicationClient,
                ServerDispatcher.this);

        // A repeated initialize() replaces both map entries with new server instances.
        servers.put(ServerBase.ServerDescriptor.CLOUD, cloud);
        servers.put(ServerBase.ServerDescriptor.PHONE, phone);

        connectivityMonitor = new ConnectivityMonitor(context);

        stepSampler = new StepSampler(PhoneInHandDetector.getInstance(),
                ScanSettings.createDefault(),
                new StepClock());

        featureReporter = new FeatureReporter(context, messageRouter);
        connectionHandler = new ConnectionStateHandler();
        // Set last, so the initialized guards in startPositioning() and switchServer() only pass
        // once every collaborator exists.
        initialized = true;
        return ServerDispatcher.this;
    }

    /**
     * With isServerSwitch set, it restarts the server side but leaves the capture router, step
     * sampler and analytics running.
     */
    public final synchronized void startPositioning(final LocationRequest locationRequest, boolean isServerSwitch) {
        // This method must be called only after initialize it.
        if (!initialized) {
            throw new IllegalStateException(
                    "ServerDispatcher is not initialized. You must call initialize() first");
        }

        this.locationRequest = locationRequest;
        indoorProvider = locationRequest.getIndoorProvider();
        this.deadReckoningEnabled = locationRequest.useDeadReckoning();

        // The pedometer controller is created once and reused by later starts.
        if (this.deadReckoningEnabled) {
            if (this.pedometerController == null)
                this.pedometerController = new PedometerController(this);
            this.pedometerController.start();
        }

        // Fresh MAC lists mean each session starts with no Wi-Fi or BLE devices recorded as seen.
        messageGenerator.seenWifiMacs = new ArrayList<>();
        messageGenerator.seenBleMacs = new ArrayList<>();
        messageGenerator.request = locationRequest;

        indoorProvider.name();
        // INPHONE uses the phone server. SUPPORT uses the cloud when the network is connected and
        // otherwise falls back to the phone, setting the handler state to match. Every other
        // provider starts on the cloud server.
        switch (indoorProvider) {
            case INPHONE:
                currentServer = servers.get(ServerBase.ServerDescriptor.PHONE);
                break;
            case SUPPORT:
                ServerBase cloudServer = servers.get(ServerBase.ServerDescriptor.CLOUD);
                if (NetworkUtils.isConnected(context)) {
                    currentServer = cloudServer;
                    connectionHandler.setState(ConnectionStateHandler.ConnectionState.CONNECTED);
                } else {
                    // With no network, the cloud server is started and stopped at once before the
                    // phone server takes over.
                    cloudServer.start(updateInterval);
                    cloudServer.stop();

                    currentServer = servers.get(ServerBase.ServerDescriptor.PHONE);
                    connectionHandler.setState(ConnectionStateHandler.ConnectionState.NOT_CONNECTED);
                }
                break;
            default:
                // CLOUD, and HYBRID until the connection handler switches, use the cloud server.
                currentServer = servers.get(ServerBase.ServerDescriptor.CLOUD);
                break;
        }

        // Connectivity monitoring starts only for the CLOUD provider. It gets the system
        // ConnectivityManager, posts an immediate check and listens for connectivity broadcasts.
        // stopPositioning() unregisters it for any provider.
        if (indoorProvider == LocationRequest.IndoorProvider.CLOUD) {
            // Start listening for connectivity changes.
            ConnectivityMonitor monitor = this.connectivityMonitor;
            monitor.connectivityManager =
                    (ConnectivityManager) monitor.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            monitor.handler.post(monitor.connectivityCheck);
            LocalBroadcastManager.getInstance(monitor.context).registerReceiver(monitor.receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Capture, step sampling and analytics start only for a real session start, not for a
        // server switch.
        if (!isServerSwitch) {
            // Start Capturing Message Router
            messageRouter.start(locationRequest,
                    sessionTimestamp,
                    buildingLocationInfo.floorPlan,
                    buildingLocationInfo.getBuildingInfo());

            stepSampler.start(sessionTimestamp);

            sensorAnalytics.start(locationRequest, sessionTimestamp,
                    buildingLocationInfo.floorPlan, buildingLocationInfo.getBuildingInfo());
        }

        // Start tracking feature changes
        featureReporter.sessionTimestamp = sessionTimestamp;
        PeriodicTask periodicTask = featureReporter.periodicTask;
        // The running flag stops a second timer from being scheduled. The first update fires after
        // 10,000 ms and then every 60,000 ms at a fixed rate.
        if (periodicTask.listener != null && !periodicTask.running) {
            PeriodicTask.UpdateTask updateTask = periodicTask.new UpdateTask();
            (periodicTask.timer = new Timer()).scheduleAtFixedRate(updateTask, 10000L, 60000L);
            periodicTask.register();
            periodicTask.resume();
            periodicTask.running = true;
        }

        // Use last location as a initial position
        Location lastLocation = ZaltarenSdkInternal.getLocationSource().getLastLocation();

        if (locationRequest.useLocationsCache()) {
            ZaltarenSdkInternal.getLocationSource();
            if (LocationCache.hasIndoorLocation()) {
                // This pose goes to the current server before that server is started just below.
                sendLocation(lastLocation);
            }
        }

        // start listening to the server
        currentServer.start(updateInterval);
        // Start the track of the connection state.
        connectionHandler.listener = this;
        // Start listening for outdoor locations.
        com.google.android.gms.location.LocationRequest request =
                new com.google.android.gms.location.LocationRequest();
        // Outdoor fixes are requested every 50,000 ms, accepted as often as every 5,000 ms, at
        // balanced power, and a failure goes to the reporter's failure listener.
        request.setInterval(50000L);
        request.setFastestInterval(5000L);
        request.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        outdoorLocationReporter.fusedClient.requestLocationUpdates(request, outdoorLocationReporter.locationCallback, null)
                .addOnFailureListener(new OutdoorLocationReporterFailureListener(outdoorLocationReporter));
        // Start tracking if the BLE feature is disabled.
        featureReporter.bleCallback = new FeatureReporter.Callback() {
            // The callback keeps the request from this start call, so the BLE check uses that
            // session's settings.
            @Override
            public final void onBleDisabled() {
                // only report disabled BLE, when user wants BLE
                if (locationRequest.useBle()) {
                    StatusReporter.report(LocationStatus.BLE_SENSOR_DISABLED_BY_USER);
                }
            }
        };
    }

    /**
     * Every server is released, even when positioning never started. The rest of the teardown runs
     * only while the current server reports itself active.
     */
    public final synchronized void stopPositioning(boolean isServerSwitch) {
        for (ServerBase server : servers.values()) {
            server.release();
        }
        if (currentServer != null && currentServer.isActive()) {
            outdoorLocationReporter.fusedClient.removeLocationUpdates(outdoorLocationReporter.locationCallback);
            for (ServerBase server : servers.values()) {
                server.pause();
            }

            // Stop getting notified for server changes.
            connectionHandler.listener = null;

            // Stop listening for network changes.
            ConnectivityMonitor monitor = this.connectivityMonitor;
            LocalBroadcastManager.getInstance(monitor.context).unregisterReceiver(monitor.receiver);
            monitor.handler.removeCallbacks(monitor.connectivityCheck);
            // Mirrors startPositioning(): on a server switch the router and step sampler keep
            // running.
            if (!isServerSwitch) {
                messageRouter.stop();
                stepSampler.stop();
            }
            // The pedometer is stopped only if dead reckoning was on for the session that is
            // ending.
            if (deadReckoningEnabled && pedometerController != null) {
                pedometerController.stop();
            }

            // Resetting the session timestamp to zero ends the feature reporter's session.
            featureReporter.sessionTimestamp = 0L;
            PeriodicTask periodicTask = featureReporter.periodicTask;
            // Cancelling the timer and clearing running lets the next startPositioning() schedule
            // a fresh timer.
            if (periodicTask.running) {
                Timer timer = periodicTask.timer;
                if (timer != null) {
                    timer.cancel();
                }
                periodicTask.unregister();
                periodicTask.pause();
                periodicTask.running = false;
            }
        }

    }

    /**
     * Sends a copy of the given location over the local broadcast manager set in initialize(),
     * under the ZALTAREN_POSE action, so it must not run before initialize().
     */
    public final void sendBroadcastPose(es.zaltaren.sdk.model.location.Location position) {
        Intent poseIntent = new Intent("ZALTAREN_POSE");
        poseIntent.putExtra("es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION",
                new Location.Builder(position).build()
        );
        broadcastManager.sendBroadcast(poseIntent);
    }
}
