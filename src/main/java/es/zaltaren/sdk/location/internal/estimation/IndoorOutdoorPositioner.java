/*
 * Decides between indoor and outdoor positioning and forwards the chosen location, errors and
 * status changes to one listener. setStatus drives the life cycle: INITIALIZING fetches the
 * buildings, which BuildingsLoadCallback handles, and polls every second until they are ready.
 * STARTED then launches an environment task that classifies satellite data as INDOOR or OUTDOOR,
 * and a state loop that each second detects the nearby building by scans or by GPS distance and
 * starts, keeps or stops indoor positioning there. Both tasks share state through fields such as
 * environment, buildings and the LocationController, and stop() cancels them.
 */
package es.zaltaren.sdk.location.internal.estimation;

import android.content.Context;
import android.os.Handler;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.remote.CommunicationClient;
import es.zaltaren.sdk.communication.remote.CommunicationClientFactory;
import es.zaltaren.sdk.configuration.internal.NetworkConfigAdapter;
import es.zaltaren.sdk.configuration.network.internal.NetworkConfig;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.debug.DebugScope;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.OutdoorLocationOptions;
import es.zaltaren.sdk.location.internal.LocationErrors;
import es.zaltaren.sdk.location.internal.buildingdetection.OrganizationBuildingsDownloader;
import es.zaltaren.sdk.location.internal.buildings.BuildingsHolder;
import es.zaltaren.sdk.location.internal.buildings.ScansBasedBuildingDetector;
import es.zaltaren.sdk.location.internal.buildings.resolver.BuildingListener;
import es.zaltaren.sdk.location.internal.buildings.resolver.BuildingResolver;
import es.zaltaren.sdk.location.internal.buildings.resolver.GeofenceBuildingResolver;
import es.zaltaren.sdk.location.internal.buildings.resolver.GeofenceMatcher;
import es.zaltaren.sdk.location.internal.buildings.resolver.ResourceFilters;
import es.zaltaren.sdk.location.internal.debug.DebugLogger;
import es.zaltaren.sdk.location.internal.errors.LocationPermissionException;
import es.zaltaren.sdk.location.internal.errors.SensorUnavailableException;
import es.zaltaren.sdk.location.internal.satellites.GpsLocationProvider;
import es.zaltaren.sdk.location.internal.satellites.SatelliteInfo;
import es.zaltaren.sdk.location.internal.satellites.SatelliteSnapshot;
import es.zaltaren.sdk.location.internal.classifier.config.ClassifierConfig;
import es.zaltaren.sdk.location.internal.scan.UnifiedScanner;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.internal.BuildingModel;
import es.zaltaren.sdk.model.cartography.internal.CartographyModel;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.internal.BuildingLocationInfo;
import es.zaltaren.sdk.utils.internal.GeoDistance;
import es.zaltaren.sdk.utils.geo.ModelLocationCalculator;
import es.zaltaren.sdk.v1.ZaltarenDataManager;
import es.zaltaren.sdk.v1.ZaltarenModelTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

/**
 * Instance state is shared with BuildingsLoadCallback, which writes buildings and buildingsReady,
 * and with the runnables posted from setStatus.
 */
public final class IndoorOutdoorPositioner {

    public final DebugLogger logger;
    public final UnifiedScanner scanner;
    static final String TAG = IndoorOutdoorPositioner.class.getSimpleName();

    public LocationController locationController;
    public ScansBasedBuildingDetector scansDetector;
    /**
     * Stays null until resolveGpsBuildings receives the geofenced buildings; while it is null, the
     * state loop treats a detecting scans detector as having found no building.
     */
    BuildingResolver buildingResolver;
    public BuildingsHolder buildingsHolder;
    public LocationRequest request;
    public List<BuildingModel> buildings;
    public Context context;
    public LocationResultListener listener;
    OrganizationBuildingsDownloader buildingsDownloader;
    public GpsLocationProvider gpsProvider;
    /**
     * Building for which downloadBuildingInfo was last called; the state loop compares the
     * detected building against it to reset the classifier config when the building changes.
     */
    String lastBuildingId;
    Handler environmentHandler;
    Runnable environmentRunnable;
    int environmentInterval;
    private Handler stateHandler;
    private Runnable stateRunnable;
    /**
     * After construction it is written only by notifyStatus; setStatus and the runnables read it
     * to refuse a second start, to end the initialization poll after a stop, and to skip stop work
     * when already stopped.
     */
    ServiceStatus status;
    public int retries;
    /**
     * Set by BuildingsLoadCallback once the list is stored and, in single-building mode, once the
     * requested building is found; the initialization poll moves to STARTED only after this.
     */
    public boolean buildingsReady;
    /**
     * Set by the initialization poll right after it calls setStatus(STARTED), which ends the
     * polling.
     */
    public boolean started;
    /**
     * Written by the environment task and read by the state loop each second; starts as OUTDOOR
     * and is forced to INDOOR in single-building mode.
     */
    IndoorOutdoorEstimator.Environment environment;
    /**
     * Burst-mode counters: snrSamples counts the first classification rounds until it reaches 6,
     * and snrChecks counts rounds within each later burst and is reset to 0 whenever GPS is
     * restarted.
     */
    public int snrChecks;
    public int snrSamples;
    /**
     * Request that startIndoor last built; the state loop reads its building identifier to know
     * where indoor positioning runs. Until then it is a default-built request.
     */
    LocationRequest indoorRequest;
    public long sessionId;
    public boolean prioritizeIndoor;
    /**
     * True while indoor positioning runs in a building taken from the location cache and no indoor
     * location has been sent yet; sendGpsLocation sends nothing during that time.
     */
    boolean usingCachedBuilding;
    ResourceFilters resourceFilters;
    public IndoorOutdoorEstimator estimator;
    public long startTime;

    /**
     * Starts in STOPPED with the OUTDOOR environment and zeroed counters. request is read without
     * null checks by setStatus and the runnables, so it must be set before setStatus(INITIALIZING)
     * is called.
     */
    public IndoorOutdoorPositioner() {
        this.logger = DebugLogger.DebugLoggerFactory.create();
        this.scanner = ZaltarenSdkInternal.getScanner();
        this.lastBuildingId = "";
        this.status = ServiceStatus.STOPPED;
        this.retries = 0;
        this.buildingsReady = false;
        this.started = false;
        this.environment = IndoorOutdoorEstimator.Environment.OUTDOOR;
        this.snrChecks = 0;
        this.snrSamples = 0;
        this.indoorRequest = new LocationRequest.Builder().build();
        this.sessionId = 0L;
        this.prioritizeIndoor = false;
        this.usingCachedBuilding = false;
        this.resourceFilters = new ResourceFilters();
        locationController = new LocationController();
        gpsProvider = new GpsLocationProvider();
    }

    /**
     * Resends the fresher of the last indoor location and the best GPS fix. Without an indoor
     * location it falls back to sendGpsLocation; with an indoor location but no best GPS fix it
     * sends nothing.
     */
    void sendLastKnownPosition() {
        logger.log("sendLastKnownPosition");
        Location indoorLocation = locationController.getLastLocation();
        if (indoorLocation == null){
            sendGpsLocation();
            return;
        }
        android.location.Location outdoorLocation = gpsProvider.bestLocation;
        if (outdoorLocation == null){
            return;
        }
        long timestampIndoor = indoorLocation.getTime();
        long timestampOutdoor = outdoorLocation.getTime();
        logger.log(String.format("sendLastKnownPosition: timestampIndoor: %s timestampOutdoor: %s",
                timestampIndoor, timestampOutdoor));

        // GPS wins unless the indoor fix is more than 30 seconds newer. For example, GPS time
        // 100000 and indoor time 120000 give 130000 > 120000, so GPS is sent; with indoor time
        // 140000 the indoor location is resent, restamped with the current time.
        if (timestampOutdoor + TimeUnit.SECONDS.toMillis(30) > timestampIndoor ){
            sendGpsLocation();
        } else {
            Location modifiedIndoorLocation =
                    new Location.Builder(indoorLocation)
                            .timestamp(System.currentTimeMillis())
                            .build();
            sendLocation(modifiedIndoorLocation);
        }
        return;
    }

    /**
     * If caching is enabled and the cache holds an indoor location whose building is in the
     * downloaded list, indoor positioning starts there right away, before the state loop runs.
     * usingCachedBuilding is set so that GPS locations are held back until the first indoor
     * location is sent.
     */
    void useCachedLocation() {
        Location cachedLocation = ZaltarenSdkInternal.getLocationCache().getCachedLocation();
        if (request.useLocationsCache()
                && cachedLocation != null
                && ZaltarenSdkInternal.getLocationCache().hasIndoorLocation()) {
            BuildingModel buildingData = null;
            // The loop has no break, so with duplicate identifiers the last match is used.
            for (BuildingModel currentBuilding : buildings) {
                if (currentBuilding.getIdentifier()
                        .equals(cachedLocation.getBuildingIdentifier())) {
                    buildingData = currentBuilding;
                }
            }
            if (buildingData != null) {
                DebugScope.barrier();
                usingCachedBuilding = true;
                startIndoor(buildingData);
            }
        } else {
            DebugScope.barrier();
        }
    }

    /**
     * Returns the first building with that identifier, or the BuildingModel.UNKNOWN sentinel
     * rather than null when none matches; buildings must already be loaded.
     */
    BuildingModel findBuilding(String identifier) {
        BuildingModel found = BuildingModel.UNKNOWN;
        for (BuildingModel buildingModel : buildings) {
            if (buildingModel.getIdentifier().equals(identifier)) {
                found = buildingModel;
                break;
            }
        }
        return found;
    }

    /**
     * The listener field is read once into a local variable so the null check and the call use the
     * same reference.
     */
    void sendError(Error error) {
        logger.log("send error: " + error);
        LocationResultListener listener = this.listener;
        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Fetches the building's location info, then its model through the data manager, and once the
     * model finishes computes a classifier config for the estimator. The callbacks for a failed
     * info fetch and a model error do nothing here.
     */
    void downloadBuildingInfo(String buildingIdentifier, NetworkConfig config) {
        ZaltarenSdkInternal.getCommunicationClient().fetchBuildingInfo(buildingIdentifier, config, new es.zaltaren.sdk.utils.Handler<BuildingLocationInfo>() {
            @Override
            public void onSuccess(BuildingLocationInfo buildingLocationInfo) {
                ZaltarenDataManager.getZaltarenDataManager().retrieveModelForBuilding(
                        buildingLocationInfo, false, config,
                        new ZaltarenModelTask.ModelOfBuildingTaskCallback() {
                            @Override
                            public void onAddedToQueue(String buildingIdentifier) {
                            }

                            @Override
                            public void onStarted(String buildingIdentifier) {
                            }

                            @Override
                            public void onStep(String buildingIdentifier,
                                               ZaltarenModelTask.ProcessingSteps step, float stepProgressFactor) {
                            }

                            @Override
                            public void onError(String buildingIdentifier,
                                                ZaltarenModelTask.ModelOfBuildingTaskCallback.ErrorType error) {
                            }

                            // If calculate throws, the estimator falls back to
                            // ClassifierConfig.DEFAULT, so a config is set every time this
                            // callback runs.
                            @Override
                            public void onFinish(String buildingIdentifier) {
                                CommunicationClient comm = CommunicationClientFactory.create(ZaltarenSdkInternal.getSdkConfig());
                                ModelLocationCalculator calculator = new ModelLocationCalculator(buildingLocationInfo,  comm);
                                try {
                                    ClassifierConfig result = calculator.calculate();
                                    IndoorOutdoorPositioner.this.estimator.setConfig(result);

                                } catch (Exception ex) {
                                    IndoorOutdoorPositioner.this.estimator.setConfig(ClassifierConfig.DEFAULT);
                                }
                            }

                            @Override
                            public void onCancel(String buildingIdentifier) {
                            }
                        }
                );
            }

            @Override
            public void onFailure(Error error) {
            }
        });
    }


    /**
     * Logs how many satellites in the most recent snapshot, the last one in the list, have an SNR
     * above zero; an empty list logs 0.
     */
    void logSatellites(List<SatelliteSnapshot> list) {
        int sum = 0;

        if (!list.isEmpty()) {
            SatelliteSnapshot last = list.get(list.size()-1);
            for (SatelliteInfo info : last.satellites) {
                if (info.snr > 0) {
                    sum++;
                }
            }
        }
        logger.log("satellites snr > 0:" + sum);
    }

    /**
     * Points indoor positioning at the given building, records the request in indoorRequest and
     * starts updates unless the controller is already running.
     */
    void startIndoor(Building building) {
        // When a scans detector exists and is not meant to stay on, it is stopped and the
        // same-building check below is skipped. Otherwise, a controller already running in this
        // building makes the call return early, and one running in another building is reset
        // first.
        if ((!request.getOutdoorLocationOptions().isScansBasedDetectorAlwaysOn()) && (scansDetector != null)) {
            scansDetector.stop();
            logger.log("scansBasedBuildingDetector: : stop");
        } else{
            if (LocationController.isRunning()) {
                if (locationController.buildingId.equals(building.getIdentifier())) {
                    return;
                }
                locationController.reset();
            }
        }
        // Start positioning
        DebugScope.barrier();
        LocationRequest.Builder builder = new LocationRequest.Builder(request)
                .buildingIdentifier(building.getIdentifier());

        // Route points from the request take precedence; if the request has none, the building's
        // route points for this device are used, and an empty result adds nothing.
        if (request.isLocationDelimitedByRoute()) {
            List<Point> geolocationPoints = new ArrayList<>();
            if (request.getRoutePoints().size() > 0) {
                geolocationPoints = request.getRoutePoints();
            } else {
                geolocationPoints = building.routePointsForDevice(ZaltarenSdk.getDeviceID());
            }
            if (geolocationPoints.size() > 0) {
                builder.addRoutePoints(geolocationPoints);
            }
        }

        LocationRequest requestToUse = builder.build();
        indoorRequest = requestToUse;
        LocationController controller = locationController;
        LocationResultListener listener = this.listener;
        long sessionId = this.sessionId;
        // If the controller still reports running at this point, only indoorRequest and the logs
        // change.
        if (!LocationController.isRunning()) {
            controller.listener = listener;
            long now = System.currentTimeMillis();
            // A building without calibrations is not requested again until 20 minutes have passed
            if (!controller.buildingId.equals(requestToUse.getBuildingIdentifier())
                    || controller.state != LocationController.LocationState.BUILDING_WITH_NO_CALIBRATIONS
                    || now - controller.lastUpdate >= 1200000L) {
                // Reached when the building differs, when the state is anything but
                // BUILDING_WITH_NO_CALIBRATIONS, or when 1200000 ms have passed. For the same
                // uncalibrated building last updated 300000 ms ago, nothing restarts. The reset
                // clears the last location and the not-in-building count before updates start with
                // the current sessionId.
                controller.lastLocation = null;
                controller.userNotInBuildingCount = 0;
                controller.state = LocationController.LocationState.STARTING;
                controller.lastUpdate = System.currentTimeMillis();
                controller.buildingId = requestToUse.getBuildingIdentifier();
                ZaltarenSdkInternal.getIndoorLocationManager().startUpdates(
                        requestToUse, controller.locationListener, false, sessionId);
            }
        }
        logger.log("Starting indoor at " + building.getIdentifier());
        logger.log("Indoor LocationRequest: " + indoorRequest);
    }

    void sendLocation(Location location) {
        StringBuilder builder = new StringBuilder();
        if (location.isIndoor()) {
            // An indoor location ends the cached-building phase, which lets sendGpsLocation send
            // again.
            usingCachedBuilding = false;
            CartesianCoordinate coordinate = location.getCartesianCoordinate();
            builder.append("indoor building: ")
                    .append(location.getBuildingIdentifier())
                    .append(" floor: ")
                    .append(location.getFloorIdentifier())
                    .append(" x: ")
                    .append(coordinate.getX())
                    .append(" y: ")
                    .append(coordinate.getY())
                    .append(" acc: ");
        } else {
            Coordinate coordinate = location.getCoordinate();
            builder.append("outdoor lat: ")
                    .append(coordinate.getLatitude())
                    .append(" lon: ")
                    .append(coordinate.getLongitude())
                    .append(" acc: ");
        }
        builder.append(location.getAccuracy());
        // notifyEnabled follows the kind of the last location sent: true after an indoor location
        // and false after an outdoor one.
        locationController.notifyEnabled = location.isIndoor();
        logger.log("send location: " + builder.toString());
        LocationResultListener listener = this.listener;
        if (listener != null) listener.onLocation(location);
    }

    public static boolean prioritizeIndoorOverGps() {
        return ZaltarenSdkInternal.getConfiguration().hasToPrioritizeIndoorOverGps();
    }

    /**
     * The delay is in milliseconds; the runnables reschedule themselves through this method to
     * form repeating loops.
     */
    static void schedule(Handler handler, Runnable runnable, int timeToNext) {
        handler.postDelayed(runnable, timeToNext);
    }

    /**
     * Only records and reports the status; setStatus is what performs the transitions.
     */
    void notifyStatus(ServiceStatus status){
        this.status = status;
        logger.log("send state: " + status);
        LocationResultListener listener = this.listener;
        if (listener != null){
            listener.onStatusChanged(status);
        }
    }

    /**
     * Joins the GPS building identifiers into one string, sends it as a single-element array and
     * fetches their cartography. On success buildingResolver becomes a geofence resolver over the
     * result; an error stops the service.
     */
    void resolveGpsBuildings(List<BuildingModel> buildings){
        String[] gpsBuildingsIds = {ResourceFilters.ResourceFilterHolder.joinIds(ResourceFilters.ResourceFilterHolder.getGpsBuildingIds(buildings))};
        ResourceFilters.ResourceFetchCallback callback = new ResourceFilters.ResourceFetchCallback(this.resourceFilters, new BuildingListener(){

            @Override
            public void onBuildingsFound(List<? extends CartographyModel> buildings) {
                buildingResolver =
                        new GeofenceBuildingResolver(buildings,
                                new GeofenceMatcher());
            }

            @Override
            public void onError(Error error) {
                sendError(error);
                setStatus(ServiceStatus.STOPPED);
            }
        });
        ZaltarenSdkInternal.getCommunicationClient().fetchCartography(gpsBuildingsIds,
                new NetworkConfigAdapter().build(), callback);
    }

    /**
     * Sends the GPS fix as a Location stamped with the current time rather than the fix time. The
     * last location is preferred over the best one; if neither exists, or while
     * usingCachedBuilding is set, nothing is sent.
     */
    final void sendGpsLocation() {
        if (usingCachedBuilding) {
            return;
        }
        android.location.Location location = gpsProvider.lastLocation;
        if (location == null) {
            location = gpsProvider.bestLocation;
        }
        if (location != null) {
            Point position = new Point(new Coordinate(location.getLatitude(), location.getLongitude()));
            Location outdoorLocation = new Location.Builder(System.currentTimeMillis(), "ZALTAREN_PROVIDER", position, location.getAccuracy())
                    .deviceId(String.valueOf(ZaltarenSdk.getDeviceID()))
                    .bearing(Angle.fromDegrees(location.getBearing()))
                    .build();
            sendLocation(outdoorLocation);
        }
    }

    /**
     * Only resets the controller; the callers that need the scans detector restart it separately.
     */
    void stopIndoor() {
        locationController.reset();
        logger.log("stop indoor");
    }

    /**
     * Reads the first building to open the logger, so the list must not be empty;
     * BuildingsLoadCallback checks this before calling.
     */
    void logStarted(List<BuildingModel> buildingData) {
        logger.open(sessionId, buildingData.get(0).getIdentifier());
        logger.log("Indoor-outdoor started");
        logger.log("Location Request: " + request);
        logger.log(buildingData.size() + " buildings downloaded");
        logger.log("prioritize indoor: " + prioritizeIndoor);
        logger.log("building detector mode: " +
                request.getOutdoorLocationOptions().getBuildingDetector());
    }

    /**
     * Hands every building identifier to the scans detector's scanner and starts a download of all
     * building models; a download failure stops the service.
     */
    void downloadAllBuildings(List<BuildingModel> buildings){
        List<String> identifiers = new ArrayList<>();
        for (BuildingModel currentBuilding : buildings){
            identifiers.add(currentBuilding.getIdentifier());
        }
        this.scansDetector.scanner.remote.macs = identifiers;
        NetworkConfig config = new NetworkConfigAdapter().build();
        // The downloader is kept in a field so that stop() can cancel its coroutine job.
        this.buildingsDownloader = new OrganizationBuildingsDownloader(ZaltarenSdkInternal.getCommunicationClient());
        es.zaltaren.sdk.utils.Handler<Object> handler = new es.zaltaren.sdk.utils.Handler<Object>() {
            @Override
            public void onSuccess(Object o) {
                logger.log("scansBasedBuildingDetector: all buildings models updated");
            }

            @Override
            public void onFailure(Error error) {
                logger.log("scansBasedBuildingDetector: error downloading buildings models");
                sendError(error);
                setStatus(ServiceStatus.STOPPED);
            }
        };
        // Launches the download of all the buildings models in the downloader's scope
        this.buildingsDownloader.downloadAll(config, handler);
    }

    /**
     * Performs a status transition. INITIALIZING and STARTED post runnables on new
     * android.os.Handler instances, which need a thread with a Looper. STOPPED delegates to
     * stop(), and NO_OUTDOOR_LOCATION only notifies.
     */
    public final void setStatus(ServiceStatus status){
        switch (status) {
            // Stop the service and all the pending work it's doing
            case STOPPED:
                stop();
                break;
            // Start a worker that waits until we have the building list
            // and the first outdoor location
            case INITIALIZING: {
                // The organization's buildings go to BuildingsLoadCallback, which sets buildingsReady.
                prioritizeIndoor = prioritizeIndoorOverGps();
                // The fetch runs through a callback that may stop the service; the poll below
                // notices this through status.
                ZaltarenSdkInternal.getCartographyFetcher().fetchBuildings(new NetworkConfigAdapter().build(),
                        new BuildingsLoadCallback(this));
                final Handler initialHandler = new Handler();
                Runnable initialRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Ends polling after a stop, because stop() does not remove this runnable.
                        if (IndoorOutdoorPositioner.this.status == ServiceStatus.STOPPED){
                            return;
                        }
                        // Any indoor positioning already running, for example one started from the
                        // cached location, is stopped on each poll run until started is set.
                        if (LocationController.isRunning()){
                            IndoorOutdoorPositioner.this.stopIndoor();
                        }
                        if(IndoorOutdoorPositioner.this.started){
                            return;
                        }
                        // Without a scans detector, an outdoor fix is required. Each run without
                        // one counts a retry. On the 30th retry, about 30 seconds in,
                        // NO_OUTDOOR_LOCATION is reported once, because the test is equality, and
                        // polling continues.
                        if (IndoorOutdoorPositioner.this.scansDetector == null && gpsProvider.lastRawLocation == null) {
                            retries++;
                            if (retries == 30) {
                                logger.log("Error initializing: unable to get an outdoor location " +
                                        "after 30 retries");
                                setStatus(ServiceStatus.NO_OUTDOOR_LOCATION);
                                initialHandler.postDelayed(this, 1000);
                                return;
                            } else{
                                initialHandler.postDelayed(this, 1000);
                                return;
                            }
                        }
                        // Proceeds only in INITIALIZING or NO_OUTDOOR_LOCATION, so a fix that
                        // arrives after the warning still leads to STARTED.
                        if (IndoorOutdoorPositioner.this.status != ServiceStatus.INITIALIZING && IndoorOutdoorPositioner.this.status != ServiceStatus.NO_OUTDOOR_LOCATION) {
                            return;
                        }            
                        IndoorOutdoorPositioner.this.logger.log("Initialization success");
                        // Moves to STARTED once BuildingsLoadCallback has marked the buildings
                        // ready; otherwise the poll tries again in one second.
                        if (buildingsReady) {
                            initialHandler.removeCallbacks(this);
                            IndoorOutdoorPositioner.this.setStatus(ServiceStatus.STARTED);
                            started = true;
                            return;
                        } 
                        initialHandler.postDelayed(this, 1000);
                    }
                };
                initialHandler.postDelayed(initialRunnable, 1000);
                // Sets status to INITIALIZING now, before the first poll run checks it one second
                // later.
                notifyStatus(ServiceStatus.INITIALIZING);
                break;
            }
            // Notify the status to the listener the first time and start the whole positioning
            // (buildings detection, indoor and/or outdoor location handling)
            case STARTED: {
                DebugScope.barrier();
                // A second start only reports alreadyStarted; status becomes STARTED at the end of
                // this case through notifyStatus.
                if (this.status == ServiceStatus.STARTED) {
                    sendError(LocationErrors.alreadyStarted());
                    return;
                }
                OutdoorLocationOptions outdoorOptions = request.getOutdoorLocationOptions();
                boolean isSingleBuilding = request.useGlobalLocation();
                boolean isGlobalContinuous = outdoorOptions.useContinuousMode();
                int snrSamplingRate = outdoorOptions.getBurstInterval();
                String requestBuildingId = request.getBuildingIdentifier();
                // There are three environment modes. Single-building mode fixes INDOOR and
                // schedules no environment task. Continuous global mode classifies every second.
                // Otherwise GPS is sampled in bursts separated by the burst interval.
                if (!request.useGlobalLocation()) {
                	// Positioning in a single building: the environment is always indoor and GPS is stopped.
                    environment = IndoorOutdoorEstimator.Environment.INDOOR;
                    gpsProvider.stop();
                } else if (outdoorOptions.useContinuousMode()) {
                	// Starts the first task that checks the satellites quality in the background.
                	// reads satellites data continuously and classifies the environment each second
                    final Handler initialHandler  = new Handler();
                    // Classifies the recent snapshots when there are any and keeps the previous
                    // environment otherwise, then reschedules itself every 1000 ms through the
                    // fields set below.
                    Runnable initialRunnable = new Runnable() {
                        @Override
                        public void run() {
                            List<SatelliteSnapshot> satellites = gpsProvider.getRecentSnapshots();

                            logSatellites(satellites);
                            if (!satellites.isEmpty()){
                                environment = estimator.classify(satellites);

                                logger.log(
                                        String.format(
                                                "Detected environment: %s averageSnr: %s",
                                                environment, estimator.getMeanSignal()));
                            }


                            schedule(environmentHandler, environmentRunnable, environmentInterval);
                        }
                    };
                    // These fields let the runnable reschedule itself and let stop() remove it.
                    int time = 1000;
                    this.environmentInterval = time;
                    this.environmentRunnable = initialRunnable;
                    this.environmentHandler = initialHandler;
                    schedule(initialHandler, initialRunnable, time);
                } else {
                	// Starts a task that reads satellites data in a set interval.
                	// The first cycles feed the estimator,
                	// then the ones that follow let the estimation stabilize.
                	// After that the task stops for the set interval before restarting.
                    outdoorOptions.getBurstInterval();
                    // The burst interval is taken as seconds: 60 gives 60000 ms before the first
                    // burst and between the end of one burst and the start of the next.
                    int timeToNext = outdoorOptions.getBurstInterval() * 1000;
                    final Handler initialHandler  = new Handler();
                    Runnable initialRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // GPS is started at the beginning of each burst and the check counter
                            // is reset; start failures are only printed.
                            if (!gpsProvider.started) {
                                try {
                                    gpsProvider.start(context);
                                } catch (SensorUnavailableException | LocationPermissionException e) {
                                    e.printStackTrace();
                                }
                                snrChecks = 0;
                            }
                            List<SatelliteSnapshot> satellites = gpsProvider.getRecentSnapshots();

                            logger.log("satellites: " + satellites.size());
                            
                            // Starting from zero counters, the first 6 runs each add a sample and
                            // classify. The next 5 runs, with snrChecks 0 to 4, only wait one
                            // second. The runs with snrChecks 5 to 9 classify, and when snrChecks
                            // reaches 10 GPS stops and the next burst is scheduled. Later bursts
                            // skip the sample phase: 5 waiting runs, then 5 classifying runs.
                            if (snrSamples > 5) {
                                if (snrChecks < 5) {
                                    schedule(environmentHandler, environmentRunnable, 1000);
                                    snrChecks++;
                                    return;
                                }
                                snrChecks++;
                            } else {
                                snrSamples++;
                            }
                            // Each classifying run overwrites environment, which the state loop
                            // reads on its next run.
                            environment = estimator.classify(satellites);
                            logger.log(
                                    String.format("Detected environment: %s averageSnr: %s",
                                            environment,
                                                    estimator.getMeanSignal()));

                            if (snrSamples > 5 && snrChecks >= 10) {
                                gpsProvider.stop();
                                schedule(environmentHandler, environmentRunnable, environmentInterval);
                            } else {
                                schedule(environmentHandler, environmentRunnable, 1000); // Continue carousel
                            }
                        }
                    };
                    this.environmentInterval = timeToNext;
                    this.environmentRunnable = initialRunnable;
                    this.environmentHandler = initialHandler;
                    schedule(initialHandler, initialRunnable, timeToNext);
                }
                // Every second, checks the environment and the detected building
                // to choose between the indoor and the outdoor location
                Handler initialHandler  = new Handler();
                // The state loop runs every second, starting one second after the start. It reads
                // environment from the environment task, picks the building and chooses which
                // location to send.
                this.stateHandler = initialHandler;
                this.stateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        IndoorOutdoorEstimator.Environment environment = IndoorOutdoorPositioner.this.environment;
                        boolean shouldSendOutdoorLocation = true;
                        BuildingModel currentBuilding = null;
                        if (IndoorOutdoorPositioner.this.scansDetector != null) {
                            // Scans-based building detection
                            String buildingId = "-1";
                            // Ten or more not-in-building counts from the controller mean the user
                            // has left; if indoor positioning runs, it stops and the scans
                            // detector starts again.
                            boolean notInBuilding = locationController.userNotInBuildingCount>=10;
                            if (LocationController.isRunning()){
                                if (notInBuilding) {
                                    logger.log("scansBasedBuildingDetector: : start");
                                    stopIndoor();
                                    if (IndoorOutdoorPositioner.this.scansDetector != null){
                                        IndoorOutdoorPositioner.this.scansDetector.start();
                                        logger.log("scansBasedBuildingDetector: : start");
                                    }
                                }else{
                                    currentBuilding = findBuilding(indoorRequest.getBuildingIdentifier());
                                }
                            }
                            
                            // A building found by the scans detector wins. While the detector is
                            // still detecting, the geofence resolver is tried on the best GPS fix.
                            // "-1" means no building.
                            if (IndoorOutdoorPositioner.this.scansDetector.buildingId != null) {
                                buildingId = IndoorOutdoorPositioner.this.scansDetector.buildingId;
                            } else if (IndoorOutdoorPositioner.this.scansDetector.detecting){
                                if (buildingResolver == null){
                                    buildingId =  "-1";
                                } else {
                                    android.location.Location bestLocation = gpsProvider.bestLocation;
                                    // Before the first GPS fix there is nothing to resolve.
                                    buildingId = bestLocation == null ? "-1" : buildingResolver.resolve(bestLocation);
                                }
                            }
                            // The last matching building wins because the loop has no break; an
                            // identifier not in the list leaves currentBuilding as it was set
                            // above, which may be the running building or null.
                            if (!buildingId.equals("-1")){
                                DebugScope.barrier();
                                logger.log("scansBasedBuildingDetector: building detected: " + buildingId);
                                for (BuildingModel building : buildings){
                                    if (building.getIdentifier().equals(buildingId)){
                                        currentBuilding = building;
                                    }
                                }
                                
                            }
                            // Outdoor is chosen when no building was found, or when the user was
                            // counted as out of the building even though a building was detected.
                            shouldSendOutdoorLocation = currentBuilding == null || notInBuilding;
                        } else {
                            // GPS-based building detection: distance from the GPS location to the building
                            android.location.Location lastGpsBestLocation = IndoorOutdoorPositioner.this.gpsProvider.bestLocation;
                            // Without a best GPS fix, the rest of this run is skipped and the loop
                            // only reschedules.
                            if (lastGpsBestLocation == null) {
                                logger.log("gpsBasedBuildingDetecto: googleLocation is null");
                                schedule(initialHandler, this, 1000);
                                return;
                            }
                            float buildingDistance = 0f;
                            if (LocationController.isRunning()) {
                                currentBuilding = findBuilding(indoorRequest.getBuildingIdentifier());
                                // While indoor positioning runs, the GPS accuracy is subtracted
                                // from the distance to that building, and negative or NaN results
                                // become 0. For example, distance 130 with accuracy 40 gives 90,
                                // which keeps indoor because it is not above 100.
                                buildingDistance = GeoDistance.distance(currentBuilding, lastGpsBestLocation) - lastGpsBestLocation.getAccuracy();
                                if (!(buildingDistance > 0)) {
                                    buildingDistance = 0;
                                }
                                logger.log("distance to positioning building: " + buildingDistance);
                            } else {
                                // Otherwise the nearest building is found by sorting a copy of the
                                // holder's list by distance to the fix, and its raw distance is
                                // used without subtracting the accuracy; an empty holder list
                                // leaves currentBuilding null.
                                if (!buildingsHolder.buildings.isEmpty() && lastGpsBestLocation != null) {
                                    ArrayList<BuildingModel> buildingDataCopy = new ArrayList<>(IndoorOutdoorPositioner.this.buildingsHolder.buildings);
                                    kotlin.collections.CollectionsKt.sortWith(buildingDataCopy, new BuildingsHolder.DistanceComparator(lastGpsBestLocation));
                                    currentBuilding = buildingDataCopy.get(0);
                                }
                                buildingDistance = GeoDistance.distance(currentBuilding, lastGpsBestLocation);
                                logger.log("distance to nearest building: " + (currentBuilding!=null ? currentBuilding.getIdentifier() : null) + " : " + buildingDistance);
                            }
                            // Outdoor is chosen when the distance is more than 100 or when no
                            // building was found.
                            shouldSendOutdoorLocation = currentBuilding == null || buildingDistance > 100;
                        }
                        
                        logger.log("shouldSendOutdoorLocation: " + shouldSendOutdoorLocation);
                        if (!shouldSendOutdoorLocation) {
                        	// There is a building in range.
                        	// Start indoor positioning and send location if check passes
                            OutdoorLocationOptions outdoorLocationOptions = request.getOutdoorLocationOptions();
                            // The classifier config is reset from the request options when the
                            // building changes; a building info download below then replaces it.
                            if (!lastBuildingId.equals(currentBuilding.getIdentifier())) {
                                // When the building changes, the estimator config is first reset
                                // from the request's options; the download below may replace it
                                // once the building's model is ready.
                                IndoorOutdoorPositioner.this.estimator.setConfig(ClassifierConfig
                                        .fromOptions(outdoorLocationOptions));
                            }

                            // The server-side config is fetched only when the options do not
                            // override it, the building has changed and the identifier is not
                            // "-1"; lastBuildingId is updated only here.
                            if (!outdoorLocationOptions.overrideSnrServervalue() && !lastBuildingId.equals(currentBuilding.getIdentifier()) && !currentBuilding.getIdentifier().equals("-1")) {
                                lastBuildingId = currentBuilding.getIdentifier();
                                downloadBuildingInfo(currentBuilding.getIdentifier(), new NetworkConfigAdapter().build());
                            }

                            LocationController.LocationState indoorStatus = locationController.state;
                            logger.log("indoor status: " + indoorStatus);
                            if (LocationController.isRunning()) {
                                // In the same building, GPS is kept when the environment is not
                                // INDOOR, indoor is not prioritized and the open sky detector is
                                // on; this path sends something only in global mode. Otherwise the
                                // last indoor location is sent while the controller is RUNNING or
                                // STARTING, and global mode falls back to the last known position.
                                // Having no indoor location yet in a building without radios
                                // reports noLocation.
                                if (currentBuilding.getIdentifier().equals(indoorRequest.getBuildingIdentifier())) {
                                	//Is indoor, so continue listening
                                    // If the environment is not indoor, indoor is not prioritized and enableOpenSkyDetector is enabled then the GPS will continue to be used.
                                    if (( environment != IndoorOutdoorEstimator.Environment.INDOOR) && !prioritizeIndoor && request.getOutdoorLocationOptions().enableOpenSkyDetector()){
                                        if (request.useGlobalLocation()){
                                            sendLastKnownPosition();
                                        }
                                    } else {
                                        Location lastIndoorLocation = locationController.getLastLocation();
                                        if (lastIndoorLocation == null) {
                                            if (!currentBuilding.hasRadios){
                                                sendError(LocationErrors.noLocation());
                                            }
                                            if (request.useGlobalLocation()){
                                                sendLastKnownPosition();
                                            }
                                        } else if (indoorStatus == LocationController.LocationState.RUNNING ||  indoorStatus == LocationController.LocationState.STARTING) {
                                            sendLocation(lastIndoorLocation);
                                        } else {
                                            if (request.useGlobalLocation()){
                                                sendLastKnownPosition();
                                            }
                                        }
                                    }
                                } else {
                                	// Positioning in another building: restart indoor positioning there
                                    logger.log(String.format(
                                            "stop positioning in building %s and start in building %s",
                                            indoorRequest.getBuildingIdentifier(), currentBuilding.getIdentifier()));
                                    // When the user moves to another building, indoor positioning
                                    // restarts there. The last known position is sent, even
                                    // outside global mode, when the environment is OUTDOOR and
                                    // indoor is not prioritized or the open sky detector is on.
                                    stopIndoor();
                                    startIndoor(currentBuilding);
                                    if (environment == IndoorOutdoorEstimator.Environment.OUTDOOR  && (!prioritizeIndoor || request.getOutdoorLocationOptions().enableOpenSkyDetector())) {
                                        sendLastKnownPosition();
                                    }
                                }
                            } else {
                                // When indoor positioning is not running, single-building mode
                                // reports noLocation for an uncalibrated building on each such
                                // run. Indoor positioning is then requested again, which
                                // startIndoor skips for the same uncalibrated building within 20
                                // minutes of the last attempt.
                                if (!request.useGlobalLocation()
                                        && indoorStatus == LocationController.LocationState.BUILDING_WITH_NO_CALIBRATIONS) {
                                    sendError(LocationErrors.noLocation());
                                }
                                startIndoor(currentBuilding);
                                if (request.useGlobalLocation()) {
                                    sendLastKnownPosition();
                                }
                            }
                        } else {
                            // With no building in range, global mode sends the last known
                            // position, and any running indoor positioning stops while the scans
                            // detector restarts.
                            if (request.useGlobalLocation()){
                                sendLastKnownPosition();
                            }
                            if (LocationController.isRunning()) {
                                stopIndoor();
                                if (IndoorOutdoorPositioner.this.scansDetector != null)
                                {
                                    IndoorOutdoorPositioner.this.scansDetector.start();
                                    logger.log("scansBasedBuildingDetector: : start");
                                }
                            }
                        }

                        // Every run that reaches this point reschedules itself for one second
                        // later.
                        schedule(initialHandler, this, 1000);
                    }
                };
                // The first state run happens one second from now; notifyStatus then records
                // STARTED, so a repeated start is refused.
                schedule(initialHandler, stateRunnable, 1000);
                notifyStatus(ServiceStatus.STARTED);
                break;
            }
            case NO_OUTDOOR_LOCATION:
                notifyStatus(ServiceStatus.NO_OUTDOOR_LOCATION);
                break;
        }
    }

    /**
     * Stops every task. The logger, scanner, scans detector and downloader job are stopped even
     * when the status is already STOPPED; everything after the status check runs only when coming
     * from another status.
     */
    public final void stop() {
        logger.log("Stop indoor-outdoor");
        logger.close();
        if (this.scansDetector != null){
            this.scanner.stop();
            this.scansDetector.stop();
            // The downloader is used as a coroutine scope: its Job is cancelled, and a scope
            // without a Job throws IllegalStateException.
            CoroutineScope scope = this.buildingsDownloader;
            if (scope != null) {
                Job job = scope.getCoroutineContext().get(Job.Key);
                if (job != null) {
                    job.cancel(null);
                } else {
                    throw new IllegalStateException("Scope cannot be cancelled because it " +
                            "does not have a job: " + scope);
                }
            }
        }
        // Returning here avoids a second STOPPED notification.
        if (status == ServiceStatus.STOPPED){
            return;
        }
        locationController.reset();
        if (gpsProvider.started) {
            gpsProvider.stop();
        }
        // Removing both runnables ends the self-rescheduling loops; the initialization poll is not
        // removed here and ends itself when it sees STOPPED.
        Handler stateHandler = this.stateHandler;
        if (stateHandler !=null && stateRunnable != null) {
            stateHandler.removeCallbacks(stateRunnable);
        }
        Handler runnableHandler = this.environmentHandler;
        if (runnableHandler!=null && environmentRunnable != null)
            runnableHandler.removeCallbacks(this.environmentRunnable);
        notifyStatus(ServiceStatus.STOPPED);
    }
}
