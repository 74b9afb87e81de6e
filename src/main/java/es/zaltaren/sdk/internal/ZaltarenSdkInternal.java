package es.zaltaren.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;

import es.zaltaren.sdk.calibration.CalibrationManager;
import es.zaltaren.sdk.calibration.internal.CalibrationManagerFactory;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.remote.CartographyFetcher;
import es.zaltaren.sdk.communication.remote.DataManager;
import es.zaltaren.sdk.communication.remote.common.CacheManager;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.http.HttpClient;
import es.zaltaren.sdk.configuration.ZaltarenSdkConfiguration;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.directions.route.DirectionsManagerImpl;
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
    private static final String PREFERENCES = "zaltaren_sdk";
    private static final String DEVICE_ID = "device_id";

    private static Context context;
    private static android.os.Handler callbackHandler;
    private static android.os.Handler mainHandler;
    private static HttpClient httpClient;
    private static CartographyFetcher cartographyFetcher;
    private static DataManager communicationManager;
    private static ZaltarenSdkConfiguration configuration;
    private static DirectionsManager directionsManager;
    private static NavigationManager navigationManager;
    private static long deviceId;
    private static CalibrationManager calibrationManager;

    private ZaltarenSdkInternal() {
    }

    public static synchronized void init(Context appContext) {
        if (context != null) {
            return;
        }
        context = appContext.getApplicationContext() == null ? appContext : appContext.getApplicationContext();
        Endpoint.setBaseUrl(context.getString(R.string.zaltaren_server_url));
        HandlerThread callbackThread = new HandlerThread("ZaltarenCallbacks");
        callbackThread.start();
        callbackHandler = new android.os.Handler(callbackThread.getLooper());
        mainHandler = new android.os.Handler(Looper.getMainLooper());
        deviceId = loadDeviceId(context);
        httpClient = new HttpClient();
        CacheManager cache = new CacheManager(new File(context.getCacheDir(), "zaltaren"));
        cartographyFetcher = new CartographyFetcher(httpClient, cache, callbackHandler);
        communicationManager = new DataManager(context, cartographyFetcher, cache);
        configuration = new ZaltarenSdkConfiguration(httpClient.authSession);
        directionsManager = new DirectionsManagerImpl(cartographyFetcher);
        navigationManager = new NavigationManagerImpl();
    }

    /** A random positive number made on first use and kept in the SDK's preferences. */
    private static long loadDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long id = preferences.getLong(DEVICE_ID, 0);
        if (id == 0) {
            id = (new SecureRandom().nextLong() & Long.MAX_VALUE) | 1;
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

    public static ZaltarenSdkConfiguration getConfiguration() {
        ensureInitialized();
        return configuration;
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
