/*
 * Keeps the SDK's shared objects in static fields and hands them out through static getters. init
 * must run first: it keeps the application context, sets the server URL, starts a callback thread,
 * loads or creates the device id, and builds the HTTP client, cache, cartography fetcher, data
 * manager, configuration, directions and navigation managers in dependency order. Most getters
 * call ensureInitialized and throw before init; several parts are built lazily under the class
 * lock. A singleton instance holds the latest published indoor and outdoor locations and the
 * realtime interval.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;

import es.zaltaren.sdk.calibration.CalibrationManager;
import es.zaltaren.sdk.calibration.internal.CalibrationManagerFactory;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.remote.CartographyFetcher;
import es.zaltaren.sdk.communication.remote.CommunicationClient;
import es.zaltaren.sdk.communication.remote.CommunicationClientFactory;
import es.zaltaren.sdk.communication.remote.DataManager;
import es.zaltaren.sdk.communication.remote.common.CacheManager;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.http.HttpClient;
import es.zaltaren.sdk.configuration.ZaltarenSdkConfiguration;
import es.zaltaren.sdk.internal.debug.DebugUploader;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.outdoor.OutdoorLocation;
import es.zaltaren.sdk.internal.receivers.LocationBroadcastReceiver;
import es.zaltaren.sdk.location.internal.ListenerRegistration;
import es.zaltaren.sdk.location.internal.LocationManagerImpl;
import es.zaltaren.sdk.location.internal.alarm.AlarmScheduler;
import es.zaltaren.sdk.location.internal.cache.LocationCache;
import es.zaltaren.sdk.location.internal.estimation.LocationRequester;
import es.zaltaren.sdk.location.internal.cache.LocationStore;
import es.zaltaren.sdk.location.internal.scan.UnifiedScanner;
import es.zaltaren.sdk.location.internal.service.IndoorPositioner;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.directions.route.DirectionsManagerImpl;
import es.zaltaren.sdk.internal.db.ModelApsDao;
import es.zaltaren.sdk.internal.db.SdkDatabase;
import es.zaltaren.sdk.navigation.NavigationManager;
import es.zaltaren.sdk.navigation.NavigationManagerImpl;

import java.io.File;
import java.security.SecureRandom;

import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * The SDK's parts, built once by {@link #init}: the callback thread, the HTTP client with its
 * session, the cartography repository with its cache, and the managers handed out.
 */
public final class ZaltarenSdkInternal {
    /**
     * Preference file and key under which the device id persists across launches.
     */
    private static final String PREFERENCES = "zaltaren_sdk";
    private static final String DEVICE_ID = "device_id";

    /**
     * Set only by init, so whether it is null is the init marker tested by init and
     * ensureInitialized.
     */
    private static Context context;
    private static android.os.Handler callbackHandler;
    private static android.os.Handler mainHandler;
    private static HttpClient httpClient;
    private static CartographyFetcher cartographyFetcher;
    private static CommunicationClient communicationClient;
    private static DataManager communicationManager;
    private static ZaltarenSdkConfiguration configuration;
    private static DirectionsManager directionsManager;
    private static NavigationManager navigationManager;
    private static long deviceId;
    private static CalibrationManager calibrationManager;

    private ZaltarenSdkInternal() {
    }

    /**
     * Being synchronized with the early return, repeated or concurrent calls build everything
     * once; later calls with another context are ignored.
     */
    public static synchronized void init(Context appContext) {
        if (context != null) {
            return;
        }
        // Prefers the application context so the static field does not hold an Activity; falls
        // back to the given context when it returns none.
        context = appContext.getApplicationContext() == null ? appContext : appContext.getApplicationContext();
        Endpoint.setBaseUrl(context.getString(R.string.zaltaren_server_url));
        HandlerThread callbackThread = new HandlerThread("ZaltarenCallbacks");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // yet alive.
        callbackThread.start();
        callbackHandler = new android.os.Handler(callbackThread.getLooper());
        mainHandler = new android.os.Handler(Looper.getMainLooper());
        deviceId = loadDeviceId(context);
        httpClient = new HttpClient();
        // One cache directory under the app's cache dir is shared by the fetcher and the data
        // manager.
        CacheManager cache = new CacheManager(new File(context.getCacheDir(), "zaltaren"));
        cartographyFetcher = new CartographyFetcher(httpClient, cache, callbackHandler);
        communicationManager = new DataManager(context, cartographyFetcher, cache);
        // The configuration takes the HTTP client's auth session, so the client must already
        // exist.
        configuration = new ZaltarenSdkConfiguration(httpClient.authSession);
        // The directions manager shares the one cartography fetcher built above.
        directionsManager = new DirectionsManagerImpl(cartographyFetcher);
        navigationManager = new NavigationManagerImpl();
    }

    /** A random positive number made on first use and kept in the SDK's preferences. */
    private static long loadDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long id = preferences.getLong(DEVICE_ID, 0);
        if (id == 0) {
            // Masking with Long.MAX_VALUE clears the sign bit and OR 1 sets the lowest bit, so the
            // id is positive and nonzero; a raw -2 becomes Long.MAX_VALUE. Being nonzero, it is
            // never mistaken for the missing-key default on the next read.
            id = (new SecureRandom().nextLong() & Long.MAX_VALUE) | 1;
            // apply writes in the background; the id returned is the same either way.
            preferences.edit().putLong(DEVICE_ID, id).apply();
        }
        return id;
    }

    public static void ensureInitialized() {
        if (context == null) {
            throw new IllegalStateException("ZaltarenSdk.init(context) has not been called");
        }
    }

    public static Context getContext() {
        return context;
    }

    public static long getDeviceId() {
        ensureInitialized();
        return deviceId;
    }

    /** The thread the SDK's internal callbacks run on. */
    public static android.os.Handler callbackHandler() {
        ensureInitialized();
        return callbackHandler;
    }

    public static android.os.Handler getHandler() {
        return callbackHandler();
    }

    public static android.os.Handler getMainHandler() {
        ensureInitialized();
        return mainHandler;
    }

    /**
     * Needs no init: before init it returns an empty string instead of throwing.
     */
    public static String userAgentPrefix() {
        return context == null ? "" : context.getPackageName();
    }

    public static HttpClient getHttpClient() {
        ensureInitialized();
        return httpClient;
    }

    public static CartographyFetcher getCartographyFetcher() {
        ensureInitialized();
        return cartographyFetcher;
    }

    /** The cartography fetcher with the positioning engine's calls, made on first use. */
    public static synchronized CommunicationClient getCommunicationClient() {
        ensureInitialized();
        if (communicationClient == null) {
            // Built from the configuration that init sets, so it exists only after init.
            communicationClient = CommunicationClientFactory.create(configuration);
        }
        return communicationClient;
    }

    public static CommunicationManager getCommunicationManager() {
        ensureInitialized();
        return communicationManager;
    }

    /** The calibration manager, made on first use. */
    public static synchronized CalibrationManager getCalibrationManager() {
        ensureInitialized();
        if (calibrationManager == null) {
            calibrationManager = CalibrationManagerFactory.createCalibrationManager(context);
        }
        return calibrationManager;
    }

    /** The AP models' table, in the database of the server the SDK talks to. */
    public static ModelApsDao modelApsDao() {
        ensureInitialized();
        // The database is looked up on each call with the base URL set during init.
        return SdkDatabase.getInstance(context, Endpoint.getBaseUrl()).getModelApDao();
    }

    public static ZaltarenSdkConfiguration getConfiguration() {
        ensureInitialized();
        return configuration;
    }

    // Positioning: the broadcaster of internal results, the shared scanner, the location store
    // and cache, the indoor engine, and the public location manager.
    private static InternalBroadcaster broadcaster;
    private static UnifiedScanner scanner;
    /**
     * Created with the class rather than by init, so their getters work before init.
     */
    private static final LocationStore locationStore = new LocationStore();
    private static final LocationCache locationCache = new LocationCache();
    private static IndoorPositioner indoorPositioner;
    /**
     * Package-private; getLocationManager fills it on first use.
     */
    static LocationManager locationManager;

    public static synchronized InternalBroadcaster getBroadcaster() {
        ensureInitialized();
        if (broadcaster == null) {
            broadcaster = new InternalBroadcaster(context);
        }
        return broadcaster;
    }

    /**
     * Alias of getBroadcaster, returning the same lazily built instance.
     */
    public static InternalBroadcaster getEventBus() {
        return getBroadcaster();
    }

    public static synchronized UnifiedScanner getScanner() {
        ensureInitialized();
        if (scanner == null) {
            scanner = UnifiedScanner.create(context);
        }
        return scanner;
    }

    public static synchronized IndoorPositioner getIndoorLocationManager() {
        ensureInitialized();
        if (indoorPositioner == null) {
            indoorPositioner = new IndoorPositioner(context);
        }
        return indoorPositioner;
    }

    public static LocationStore getLocationStore() {
        return locationStore;
    }

    /**
     * Alias of getLocationStore, returning the same store.
     */
    public static LocationStore getLocationSource() {
        return locationStore;
    }

    public static LocationCache getLocationCache() {
        return locationCache;
    }

    public static ZaltarenSdkConfiguration getSdkConfig() {
        return getConfiguration();
    }

    public static boolean isDebugEnabled() {
        // Reads the configuration each call, so it throws before init.
        return getConfiguration().saveDebugLogs();
    }

    public static File getStorageDir() {
        ensureInitialized();
        // A new File each call; the directory is not created here.
        return new File(context.getFilesDir(), "zaltaren");
    }

    public static String generateSessionId() {
        // A fresh random UUID on each call; nothing is stored.
        return java.util.UUID.randomUUID().toString();
    }

    public static DebugUploader getUploader() {
        // A new uploader per call, all sharing the single HTTP client.
        return new DebugUploader(getHttpClient());
    }

    /**
     * Built with the class, so available without init.
     */
    private static final LocationNotifier locationNotifier = new LocationNotifier();

    public static LocationNotifier getLocationNotifier() {
        return locationNotifier;
    }

    /** The public location manager, made on first use over the indoor engine and the service. */
    public static synchronized LocationManager getLocationManager() {
        ensureInitialized();
        if (locationManager == null) {
            // Builds the indoor positioner through its own synchronized getter; both lock the
            // class monitor, which is reentrant, so the nested call does not block.
            locationManager = new LocationManagerImpl(getIndoorLocationManager(), LocationRequester.create(context),
                    new AlarmScheduler(), new ListenerRegistration(new LocationBroadcastReceiver(), context), context);
        }
        return locationManager;
    }


    /**
     * Created eagerly with the class; its instance fields hold published state apart from the
     * static parts above.
     */
    private static final ZaltarenSdkInternal INSTANCE = new ZaltarenSdkInternal();
    /**
     * Volatile so a value set on one thread is seen on others; each publish replaces the previous
     * one.
     */
    private volatile Location publishedLocation;
    private volatile OutdoorLocation publishedOutdoorLocation;
    /**
     * Stays NEVER until setRealtimeUpdateInterval is called.
     */
    private volatile LocationRequest.RealtimeUpdateInterval realtimeUpdateInterval = LocationRequest.RealtimeUpdateInterval.NEVER;

    public static ZaltarenSdkInternal getInstance() {
        return INSTANCE;
    }

    /** The position shared with the server at the realtime interval. */
    public void publishLocation(Location location) {
        publishedLocation = location;
    }

    /** An outdoor position to share, with its nearest building and the sky's mean SNR. */
    public void publishOutdoor(OutdoorLocation location) {
        publishedOutdoorLocation = location;
    }

    public void setRealtimeUpdateInterval(LocationRequest.RealtimeUpdateInterval interval) {
        realtimeUpdateInterval = interval;
    }

    public static DirectionsManager getDirectionsManager() {
        ensureInitialized();
        return directionsManager;
    }

    public static NavigationManager getNavigationManager() {
        ensureInitialized();
        return navigationManager;
    }
}
