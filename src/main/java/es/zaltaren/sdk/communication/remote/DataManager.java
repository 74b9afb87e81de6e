/*
 * Serves cartography, event and account requests by checking arguments on the caller's thread,
 * queueing the work on one private background HandlerThread, and handing results back through
 * handlers whose callbacks are posted to the Android main looper. Work on the background thread
 * either delegates to the CartographyFetcher repository or builds an ApiRequest from a UrlBuilder
 * path, an Endpoint, the repository's auth headers and a parser, and passes it to the repository's
 * dispatcher with a network config. Between the network result and the caller, static helpers
 * convert coordinates between building-local Cartesian space and geographic coordinates and attach
 * full POI categories to POIs by identifier. Overloads without a config, or with a deprecated Map,
 * build a default or mapped CommunicationConfig and call the full variant. Event occurrences are
 * sent once and, on failure, retried a single time 30 seconds later.
 */
package es.zaltaren.sdk.communication.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.CommunicationConfig;
import es.zaltaren.sdk.communication.CommunicationConfigImpl;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.common.CacheManager;
import es.zaltaren.sdk.communication.remote.common.UrlBuilder;
import es.zaltaren.sdk.communication.remote.handling.NoOpResponseHandler;
import es.zaltaren.sdk.communication.remote.handling.RequestPolicy;
import es.zaltaren.sdk.communication.remote.parser.EventParsers;
import es.zaltaren.sdk.communication.remote.json.ListParser;
import es.zaltaren.sdk.communication.remote.parser.cartography.CalibratedAreaParsers;
import es.zaltaren.sdk.communication.remote.parser.cartography.FloorParsers;
import es.zaltaren.sdk.communication.remote.parser.geofence.GeofenceParsers;
import es.zaltaren.sdk.communication.remote.parser.cartography.OutdoorPoiParsers;
import es.zaltaren.sdk.communication.remote.parser.cartography.PoiParsers;
import es.zaltaren.sdk.communication.remote.parser.cartography.ScanParsers;
import es.zaltaren.sdk.configuration.internal.ConfigMapper;
import es.zaltaren.sdk.configuration.internal.NetworkConfigAdapter;
import es.zaltaren.sdk.configuration.internal.RequestConfig;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.configuration.network.internal.NetworkConfig;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.debug.DebugScope;
import es.zaltaren.sdk.internal.capture.MessageRouter;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.cartography.calibration.internal.CalibrationScans;
import es.zaltaren.sdk.model.cartography.internal.BuildingData;
import es.zaltaren.sdk.model.cartography.internal.CartesianShape;
import es.zaltaren.sdk.model.cartography.internal.CartographyModel;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.internal.handler.CallbackHandler;
import es.zaltaren.sdk.utils.internal.handler.ErrorCallbackHandler;
import es.zaltaren.sdk.v1.ZaltarenEvent;
import es.zaltaren.sdk.v1.ZaltarenRouteCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request methods that go through workerHandler return the result of post, so true only means the
 * task was queued; when an argument check fails they return false and the handler is never called.
 * Callbacks handed to the repository are usually wrapped by toMainThread, so the caller's success
 * and failure methods run on the main looper, while intermediate steps such as coordinate
 * conversion run on whichever thread delivers the network result.
 */
public class DataManager implements CommunicationManager {

    private static final String TAG = DataManager.class.getSimpleName();

    /**
     * Used only to hand to MessageRouter.reset when internal state is cleared.
     */
    private final Context context;
    /**
     * Supplies the session, auth headers, dispatcher and executors that the requests built here
     * need, and performs the fetches this class delegates; it is also handed to the nested
     * OrganizationThemeCallback and PrefetchCallback so they can continue work after the first
     * call returns.
     */
    public final CartographyFetcher repository;
    /**
     * Bound to the looper of the thread started in the constructor; runnables posted here,
     * including the delayed occurrence retries, run one at a time in queue order, so tasks posted
     * by this class never overlap each other.
     */
    protected final android.os.Handler workerHandler;

    /**
     * Only cleared here, and synchronously on the calling thread in invalidateCache rather than
     * through the worker queue.
     */
    private CacheManager cache;

    /**
     * Each instance starts its own HandlerThread; start must come before getLooper, otherwise
     * there is no looper for the handler to attach to.
     */
    public DataManager(Context context, CartographyFetcher repository, CacheManager cache) {
        this.context = context;
        this.repository = repository;
        this.cache = cache;
        HandlerThread workerThread = new HandlerThread("DataManagerThread");
        workerThread.start();
        // HandlerThread.getLooper waits until the started thread has prepared its looper, so
        // workerHandler can accept posts as soon as the constructor returns.
        workerHandler = new android.os.Handler(workerThread.getLooper());
    }

    /**
     * Rejects a null handler up front, then reads the buildings through the repository on the
     * worker thread; the caller receives a new ArrayList built from whatever collection the
     * repository produced.
     */
    @Override
    public boolean fetchBuildings(final CommunicationConfig config,
            final Handler<Collection<Building>> handler) {
        if (handler == null) return false;

        // The wrapping order matters: toMainThread is outermost, so the hop to the main looper
        // happens first and the ArrayList copy then runs on the main thread; failures are handled
        // by CallbackHandler, which is given handler.
        final Handler mainHandler = toMainThread(new CallbackHandler<Collection<Building>>(handler) {
            @Override
            public void onSuccess(Collection<Building> buildings) {
                handler.onSuccess(new ArrayList(buildings));
            }
        });
        // Handler.post returns false when the worker looper is quitting, which is the only case
        // besides failed checks in which this method returns false.
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkConfig networkConfig = new NetworkConfigAdapter(config).getNetworkConfig();
                repository.fetchBuildings(networkConfig, mainHandler);
            }
        });
    }

    /**
     * Equivalent to the full variant with a default CommunicationConfigImpl.
     */
    @Override
    public boolean fetchBuildings(final Handler<Collection<Building>> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchBuildings(config, handler);
    }

    /**
     * Converts the legacy map with ConfigMapper.fromMap and then follows exactly the same path as
     * the config-based overload.
     */
    @Override
    @Deprecated
    public boolean fetchBuildings(final Map<String, Object> config, final Handler<Collection<Building>> handler) {
        return fetchBuildings(ConfigMapper.fromMap(config), handler);
    }

    /**
     * Returns false for a null or empty id or a null handler before posting anything. On the
     * worker thread loadBuildingFloors builds and dispatches the floors request, delivers the list
     * on the main looper and then caches the floors when the config enables caching.
     */
    @Override
    public boolean fetchFloorsFromBuilding(final String buildingId, final CommunicationConfig config,
            final Handler<Collection<Floor>> handler) {
        if (buildingId == null || buildingId.isEmpty() || handler == null) {
            return false;
        }
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                loadBuildingFloors(buildingId, new NetworkConfigAdapter(config), mainHandler);
            }
        });
    }

    @Override
    public boolean fetchFloorsFromBuilding(final String buildingId,
            final Handler<Collection<Floor>> handler) {
        // This overload wraps explicitly built default NetworkOptions in the config instead of
        // using the no-argument CommunicationConfigImpl constructor.
        CommunicationConfig config = new CommunicationConfigImpl(new NetworkOptionsImpl.Builder().build());
        return fetchFloorsFromBuilding(buildingId, config, handler);
    }

    @Override
    @Deprecated
    public boolean fetchFloorsFromBuilding(final Building building,
            final Handler<Collection<Floor>> handler) {
        CommunicationConfig config = new CommunicationConfigImpl(new NetworkOptionsImpl.Builder().build());
        // building must be non-null here, because its identifier is read on the caller's thread
        // before the id-based checks run; the remaining checks are those of the full variant.
        return fetchFloorsFromBuilding(building.getIdentifier(), config, handler);
    }

    @Override
    @Deprecated
    public boolean fetchFloorsFromBuilding(final Building building,
            final Map<String, Object> config, final Handler<Collection<Floor>> handler) {
        return fetchFloorsFromBuilding(building.getIdentifier(), ConfigMapper.fromMap(config),
                handler);
    }

    /**
     * Both checks return false before anything is posted. On the worker thread loadIndoorPois
     * loads POI categories first, then the indoor POI list, and merges them so each POI carries
     * the full category object.
     */
    @Override
    public boolean fetchIndoorPOIsFromBuilding(final String buildingId, final CommunicationConfig config,
            final Handler<Collection<Poi>> handler) {
        if (handler == null) return false;
        if (buildingId == null || buildingId.isEmpty()) return false;
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                loadIndoorPois(buildingId, new NetworkConfigAdapter(config), mainHandler);
            }
        });
    }

    @Override
    public boolean fetchIndoorPOIsFromBuilding(final String buildingId,
            final Handler<Collection<Poi>> handler) {
        // Uses a default CommunicationConfigImpl and then the same checks and flow as the full
        // variant.
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchIndoorPOIsFromBuilding(buildingId, config, handler);
    }

    @Override
    @Deprecated
    public boolean fetchIndoorPOIsFromBuilding(final Building building,
            final Handler<Collection<Poi>> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchIndoorPOIsFromBuilding(building.getIdentifier(), config, handler);
    }

    @Override
    @Deprecated
    public boolean fetchIndoorPOIsFromBuilding(final Building building,
            final Map<String, Object> config, final Handler<Collection<Poi>> handler) {
        // The legacy map becomes a CommunicationConfig via ConfigMapper.fromMap; building must be
        // non-null because its identifier is read first.
        return fetchIndoorPOIsFromBuilding(building.getIdentifier(), ConfigMapper.fromMap(config), handler);
    }

    /**
     * Same two-step flow as the indoor variant, with loadOutdoorPois requesting the exterior POI
     * list after the categories have arrived.
     */
    @Override
    public boolean fetchOutdoorPOIsFromBuilding(final String buildingId,
            final CommunicationConfig config,
            final Handler<Collection<Poi>> handler) {
        if (handler == null) return false;
        if (buildingId == null || buildingId.isEmpty()) return false;
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                loadOutdoorPois(buildingId, new NetworkConfigAdapter(config), mainHandler);
            }
        });
    }

    @Override
    public boolean fetchOutdoorPOIsFromBuilding(final String buildingId,
            final Handler<Collection<Poi>> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchOutdoorPOIsFromBuilding(buildingId, config, handler);
    }

    @Override
    @Deprecated
    public boolean fetchOutdoorPOIsFromBuilding(final Building building,
            final Handler<Collection<Poi>> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchOutdoorPOIsFromBuilding(building.getIdentifier(), config, handler);
    }

    @Override
    @Deprecated
    public boolean fetchOutdoorPOIsFromBuilding(final Building building,
            final Map<String, Object> config, final Handler<Collection<Poi>> handler) {
        return fetchOutdoorPOIsFromBuilding(building.getIdentifier(), ConfigMapper.fromMap(config), handler);
    }

    /**
     * With caching enabled in the config, loadPoiCategories also requests both icon variants of
     * every category before the list is handed back to the caller.
     */
    @Override
    public boolean fetchPoiCategories(final CommunicationConfig config,
            final Handler<Collection<PoiCategory>> handler) {
        if (handler == null) return false;
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                loadPoiCategories(new NetworkConfigAdapter(config), mainHandler);
            }
        });
    }

    @Override
    public boolean fetchPoiCategories(final Handler<Collection<PoiCategory>> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchPoiCategories(config, handler);
    }

    @Override
    @Deprecated
    public boolean fetchPoiCategories(final Map<String, Object> config,
            final Handler<Collection<PoiCategory>> handler) {
        return fetchPoiCategories(ConfigMapper.fromMap(config), handler);
    }

    /**
     * selected chooses which of the two icon variants is fetched; the deprecated Normal and
     * Selected wrappers below pass false and true respectively, with either the default or a
     * mapped config.
     */
    @Override
    public boolean fetchPoiCategoryIcon(final PoiCategory poiCategory,
            final boolean selected,
            final CommunicationConfig config, final Handler<Bitmap> handler) {
        if (poiCategory == null) {
            return false;
        }
        if (handler == null) {
            return false;
        }

        // The repository receives the main-thread wrapper directly, so the Bitmap is delivered on
        // the main looper with no further processing here.
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkConfig networkConfig = new NetworkConfigAdapter(config).getNetworkConfig();
                repository.fetchPoiCategoryIcon(poiCategory, selected, networkConfig, mainHandler);
            }
        });
    }

    @Override
    public boolean fetchPoiCategoryIcon(final PoiCategory poiCategory, final boolean selected,
            final Handler<Bitmap> handler) {
        return fetchPoiCategoryIcon(poiCategory, selected, new CommunicationConfigImpl(), handler);
    }

    @Override
    @Deprecated
    public boolean fetchPoiCategoryIconNormal(final PoiCategory poiCategory,
            final Handler<Bitmap> handler) {
        return fetchPoiCategoryIcon(poiCategory, false, handler);
    }

    @Override
    @Deprecated
    public boolean fetchPoiCategoryIconNormal(final PoiCategory poiCategory,
            final Map<String, Object> config, final Handler<Bitmap> handler) {
        return fetchPoiCategoryIcon(poiCategory, false, ConfigMapper.fromMap(config), handler);
    }

    @Override
    @Deprecated
    public boolean fetchPoiCategoryIconSelected(final PoiCategory poiCategory,
            final Handler<Bitmap> handler) {
        return fetchPoiCategoryIcon(poiCategory, true, handler);
    }

    @Override
    @Deprecated
    public boolean fetchPoiCategoryIconSelected(final PoiCategory poiCategory,
            final Map<String, Object> config, final Handler<Bitmap> handler) {
        return fetchPoiCategoryIcon(poiCategory, true, ConfigMapper.fromMap(config), handler);
    }

    /**
     * The organization is read from the repository's session on the worker thread, so it reflects
     * the state when the task runs rather than when this method was called. Without one, a
     * credentials check is started whose OrganizationThemeCallback receives mainHandler in both of
     * its handler slots; with one, the theme is loaded directly for that organization.
     */
    @Override
    public boolean fetchOrganizationTheme(Handler<OrganizationTheme> handler) {
        if (handler == null) {
            return false;
        }

        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                OrganizationDetails organization = repository.session.account.organization;
                // No organization known yet
                if (organization == null) {
                    repository.validateUserCredentials(
                            new CartographyFetcher.OrganizationThemeCallback(repository, mainHandler, mainHandler));
                    return;
                }
                repository.loadOrganizationTheme(mainHandler, organization);
            }
        });

    }

    /**
     * Resets MessageRouter state for the stored context on the worker thread, so the reset runs
     * after tasks already waiting in the queue; the returned flag only says whether the task was
     * queued.
     */
    public final boolean clearInternalState() {
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageRouter.reset(context);
            }
        });
    }

    /**
     * Fetches the building's full data with a null network config and builds a route calculator
     * from its building, floors and route graph. The calculator is constructed on the thread that
     * delivers the data; only the success or failure call is moved to the main looper.
     */
    @Deprecated
    public final boolean fetchRouteCalculator(final Building building,
            final Handler<ZaltarenRouteCalculator> handler) {
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                repository.fetchBuildingData(building.getIdentifier(), null, new Handler<BuildingData>() {
                    @Override
                    public void onSuccess(BuildingData buildingData) {
                        ZaltarenRouteCalculator calculator =
                                new ZaltarenRouteCalculator(buildingData.getBuilding(),
                                        buildingData.getFloors(), buildingData.routeGraph);
                        mainHandler.onSuccess(calculator);
                    }

                    @Override
                    public void onFailure(Error error) {
                        mainHandler.onFailure(error);
                    }
                });
            }
        });
    }

    /**
     * Runs immediately on the calling thread, not through workerHandler, so it can take effect
     * before fetches that are still waiting in the worker queue.
     */
    @Override
    public void invalidateCache() {
        cache.clear();
    }

    /**
     * Builds the events request here rather than through a repository helper: the URL comes from
     * the building id and events.json, the headers from the repository's auth provider, and the
     * parsed events are delivered on the main looper through the dispatcher.
     */
    @Override
    public boolean fetchEventsFromBuilding(final String buildingId,
            final CommunicationConfig config, final Handler<Collection<ZaltarenEvent>> handler) {
        if (handler == null || buildingId == null || buildingId.isEmpty()) {
            return false;
        }
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkConfig networkConfig = new NetworkConfigAdapter(config).getNetworkConfig();
                String url = UrlBuilder.build(buildingId, "events.json");
                // The request, including its headers, is built at run time on the worker thread,
                // so it reflects the session and auth state when the task runs.
                ApiRequest request = new ApiRequest<>(repository.session, Endpoint.BUILDING_EVENTS, url,
                        repository.authProvider.getHeaders(), new RequestPolicy(), new EventParsers.EventsParser(),
                        "fetchBuildingEvents");
                // The building id is passed to the dispatcher alongside the request as a
                // one-element array, together with the caller's network config and the
                // repository's executor.
                repository.dispatcher.dispatch(networkConfig, mainHandler, request, new String[]{buildingId},
                        repository.executor);
            }
        });
    }

    @Override
    public boolean fetchEventsFromBuilding(final String buildingId, final Handler<Collection<ZaltarenEvent>> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchEventsFromBuilding(buildingId, config, handler);
    }

    @Deprecated
    @Override
    public boolean fetchEventsFromBuilding(final Building building,
            final Handler<Collection<ZaltarenEvent>> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchEventsFromBuilding(building.getIdentifier(), config, handler);
    }

    @Deprecated
    @Override
    public boolean fetchEventsFromBuilding(final Building building,
            final Map<String, Object> config, final Handler<Collection<ZaltarenEvent>> handler) {
        return fetchEventsFromBuilding(building.getIdentifier(), ConfigMapper.fromMap(config), handler);
    }

    /**
     * Adapts the config on the caller's thread and leaves every argument check to
     * loadBuildingInfo, which also posts the work; its return value is passed straight through.
     */
    @Override
    public boolean fetchBuildingInfo(final String buildingId, final CommunicationConfig config,
            final Handler<BuildingInfo> handler) {
        return loadBuildingInfo(buildingId, new NetworkConfigAdapter(config), handler);
    }

    @Override
    public boolean fetchBuildingInfo(final String buildingId, final Handler<BuildingInfo> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchBuildingInfo(buildingId, config, handler);
    }

    @Deprecated
    @Override
    public boolean fetchBuildingInfo(final Building building,
            final Handler<BuildingInfo> handler) {
        // Like the deprecated floors overload, this one wraps explicitly built default
        // NetworkOptions; building must be non-null since its identifier is read first.
        CommunicationConfig config = new CommunicationConfigImpl(new NetworkOptionsImpl.Builder().build());
        return fetchBuildingInfo(building.getIdentifier(), config, handler);
    }

    @Deprecated
    @Override
    public boolean fetchBuildingInfo(final Building building,
            final Map<String, Object> config, final Handler<BuildingInfo> handler) {
        return fetchBuildingInfo(building.getIdentifier(), ConfigMapper.fromMap(config), handler);
    }

    /**
     * Takes no config: the request is dispatched with a SERVER_FIRST cache strategy built from
     * fresh NetworkOptions. The calibrated areas are converted to geographic points by
     * buildShapes, then posted to the main thread, where they are copied into a new ArrayList for
     * the caller.
     */
    @Override
    public boolean fetchCalibratedArea(final Building building,
            final Floor floor,
            final Handler<Collection<CalibrationArea>> handler) {
        final Handler mainHandler =
                toMainThread(new CallbackHandler<Collection<CalibrationArea>>(handler) {
                    @Override
                    public void onSuccess(Collection<CalibrationArea> areas) {
                        handler.onSuccess(new ArrayList(areas));
                    }
                });

        if (building == null || floor == null) {
            return false;
        }

        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // areasHandler sits between the dispatcher and mainHandler, so the coordinate
                // conversion in buildShapes runs on the thread that delivers the response and only
                // the converted list is posted to the main looper.
                CallbackHandler<List<CartesianShape>> areasHandler =
                        new CallbackHandler<List<CartesianShape>>(mainHandler) {
                            @Override
                            public void onSuccess(List<CartesianShape> areas) {
                                List<CartesianShape> shapes = buildShapes(building, floor, areas);
                                mainHandler.onSuccess(shapes);
                            }
                        };
                // The path is derived from the floor's own building identifier and floor
                // identifier; building is used only for the coordinate conversion.
                String url = UrlBuilder.build(floor.getBuildingIdentifier(), floor.getIdentifier(),
                        "calibrated_areas.json");
                ApiRequest request = new ApiRequest<>(repository.session, Endpoint.CALIBRATED_AREAS, url,
                        repository.authProvider.getHeaders(), new RequestPolicy(),
                        new CalibratedAreaParsers.CalibratedAreasParser(), "fetchCalibratedArea");
                RequestDispatcher dispatcher = repository.dispatcher;
                new NetworkConfigAdapter();
                // The cache strategy is fixed to SERVER_FIRST for this request, independent of any
                // options the app passes to other calls.
                dispatcher.dispatch(NetworkConfigAdapter.fromNetworkOptions(new NetworkOptionsImpl.Builder()
                        .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build()), areasHandler, request,
                        new String[]{floor.getIdentifier()}, repository.executor);
            }
        });
    }

    /**
     * Same flow as fetchCalibratedArea but for BLE scans: the parsed CalibrationScans object is
     * updated in place by applyCalibrationPoints, and that same instance is then delivered on the
     * main thread.
     */
    @Override
    public boolean fetchCalibrationBleScans(Building building,
            Floor floor, Handler<Scans> handler) {
        final Handler mainHandler =
                toMainThread(new CallbackHandler<CalibrationScans>(handler) {
                    @Override
                    public void onSuccess(CalibrationScans calibrationScans) {
                        handler.onSuccess(calibrationScans);
                    }
                });

        if (building == null || floor == null) {
            return false;
        }

        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                CallbackHandler<CalibrationScans> scansHandler =
                        new CallbackHandler<CalibrationScans>(mainHandler) {
                            @Override
                            public void onSuccess(CalibrationScans calibrationScans) {
                                // applyCalibrationPoints has to run before mainHandler.onSuccess,
                                // because the object is changed in place and the caller receives
                                // this very instance.
                                applyCalibrationPoints(calibrationScans, building, floor);
                                mainHandler.onSuccess(calibrationScans);
                            }
                        };
                String url = UrlBuilder.build(floor.getBuildingIdentifier(), floor.getIdentifier(),
                        "ble_scans.json");
                ApiRequest request = new ApiRequest<>(repository.session, Endpoint.CALIBRATION_BLE_SCANS, url,
                        repository.authProvider.getHeaders(), new RequestPolicy(), new ScanParsers.ScansParser(),
                        "fetchCalibrationBleScans");
                RequestDispatcher dispatcher = repository.dispatcher;
                new NetworkConfigAdapter();
                dispatcher.dispatch(NetworkConfigAdapter.fromNetworkOptions(new NetworkOptionsImpl.Builder()
                        .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build()), scansHandler, request,
                        new String[]{floor.getIdentifier()}, repository.executor);
            }
        });
    }

    /**
     * Geofences arrive with geographic coordinates; buildGeofenceModels adds a Cartesian point for
     * each, and the list is then copied into a List of Geofence on the main thread. The config
     * adapter is created on the caller's thread, before the null check on building.
     */
    @Override
    public boolean fetchGeofencesFromBuilding(final Building building,
            final CommunicationConfig config,
            final Handler<List<Geofence>> handler) {
        final NetworkConfigAdapter configAdapter = new NetworkConfigAdapter(config);
        final Handler mainHandler =
                toMainThread(new CallbackHandler<List<CartographyModel>>(handler) {
                    @Override
                    public void onSuccess(List<CartographyModel> geofences) {
                        handler.onSuccess(new ArrayList<Geofence>(geofences));
                    }
                });
        if (building == null) {
            return false;
        }

        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The identifier and network config are read at run time inside the task; building
                // was checked for null before posting.
                String buildingId = building.getIdentifier();
                NetworkConfig networkConfig = configAdapter.getNetworkConfig();
                CallbackHandler<List<CartographyModel>> geofencesHandler =
                        new CallbackHandler<List<CartographyModel>>(mainHandler) {
                            @Override
                            public void onSuccess(List<CartographyModel> cartographyModels) {
                                List<CartographyModel> geofences =
                                        buildGeofenceModels(building, cartographyModels);
                                mainHandler.onSuccess(geofences);
                            }
                        };
                String url = UrlBuilder.build(buildingId, "geofences.json");
                ApiRequest request = new ApiRequest<>(repository.session, Endpoint.INTERNAL_GEOFENCES, url,
                        repository.authProvider.getHeaders(), new RequestPolicy(),
                        new GeofenceParsers.GeofencesParser(), "fetchInternalGeofences");
                // The caller's own network config is used here, unlike the calibration fetches,
                // which fix their cache strategy.
                repository.dispatcher.dispatch(networkConfig, geofencesHandler, request, new String[]{buildingId},
                        repository.executor);
            }
        });
    }

    @Override
    public boolean fetchGeofencesFromBuilding(final Building building,
            final Handler<List<Geofence>> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchGeofencesFromBuilding(building, config, handler);
    }

    @Deprecated
    @Override
    public boolean fetchGeofencesFromBuilding(final Building building,
            final Map<String, Object> config, final Handler<List<Geofence>> handler) {
        return fetchGeofencesFromBuilding(building, ConfigMapper.fromMap(config), handler);
    }

    /**
     * Follows the BLE variant step for step with the wifi_scans.json path, its own endpoint and
     * label; both share applyCalibrationPoints, so a change there affects both kinds of scans.
     */
    @Override
    public boolean fetchCalibrationWifiScans(Building building,
            Floor floor, Handler<Scans> handler) {
        final Handler mainHandler =
                toMainThread(new CallbackHandler<CalibrationScans>(handler) {
                    @Override
                    public void onSuccess(CalibrationScans calibrationScans) {
                        handler.onSuccess(calibrationScans);
                    }
                });

        if (building == null || floor == null) {
            return false;
        }

        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                CallbackHandler<CalibrationScans> scansHandler =
                        new CallbackHandler<CalibrationScans>(mainHandler) {
                            @Override
                            public void onSuccess(CalibrationScans calibrationScans) {
                                applyCalibrationPoints(calibrationScans, building, floor);
                                mainHandler.onSuccess(calibrationScans);
                            }
                        };
                String url = UrlBuilder.build(floor.getBuildingIdentifier(), floor.getIdentifier(),
                        "wifi_scans.json");
                ApiRequest request = new ApiRequest<>(repository.session, Endpoint.CALIBRATION_WIFI_SCANS, url,
                        repository.authProvider.getHeaders(), new RequestPolicy(), new ScanParsers.ScansParser(),
                        "fetchCalibrationWifiScans");
                RequestDispatcher dispatcher = repository.dispatcher;
                new NetworkConfigAdapter();
                dispatcher.dispatch(NetworkConfigAdapter.fromNetworkOptions(new NetworkOptionsImpl.Builder()
                        .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build()), scansHandler, request,
                        new String[]{floor.getIdentifier()}, repository.executor);
            }
        });
    }

    /**
     * Passes the floor's building identifier and map URL to the repository, which performs the
     * image fetch and reports through the main-thread wrapper; both values are read from floor on
     * the worker thread.
     */
    @Override
    public boolean fetchMapFromFloor(final Floor floor, final CommunicationConfig config,
            final Handler<Bitmap> handler) {
        if (floor == null || handler == null) {
            return false;
        }
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkConfig networkConfig = new NetworkConfigAdapter(config).getNetworkConfig();
                repository.fetchFloorMap(floor.getBuildingIdentifier(), floor.getMapUrl(), networkConfig, mainHandler);
            }
        });
    }

    @Override
    public boolean fetchMapFromFloor(final Floor floor, final Handler<Bitmap> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return fetchMapFromFloor(floor, config, handler);
    }

    @Deprecated
    @Override
    public boolean fetchMapFromFloor(final Floor floor, final Map<String, Object> config,
            final Handler<Bitmap> handler) {
        return fetchMapFromFloor(floor, ConfigMapper.fromMap(config), handler);
    }

    @Override
    public boolean prefetchPositioningInfo(final Handler<String> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return prefetchPositioningInfo(config, handler);
    }

    /**
     * A new, empty, mutable list is passed as the building selection for this overload.
     */
    @Override
    public boolean prefetchPositioningInfo(final CommunicationConfig config,
            final Handler<String> handler) {
        final List<String> allBuildings = new ArrayList<>();
        return prefetchPositioningInfo(allBuildings, config, handler);
    }

    @Override
    public boolean prefetchPositioningInfo(final List<String> buildings,
            final Handler<String> handler) {
        CommunicationConfig config = new CommunicationConfigImpl();
        return prefetchPositioningInfo(buildings, config, handler);
    }

    /**
     * handler is passed on without the toMainThread wrapper, so its callbacks arrive on whatever
     * thread PrefetchCallback uses. The building list is fetched first; PrefetchCallback receives
     * the repository, the handler, the requested ids and the same network config to continue from
     * there.
     */
    @Override
    public boolean prefetchPositioningInfo(final List<String> buildings,
            final CommunicationConfig config, final Handler<String> handler) {
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                new StringBuilder("Buildings to prefetch: ").append(buildings);
                DebugScope.barrier();
                // The network config is built once and shared by the buildings fetch and by
                // PrefetchCallback for the work that follows.
                final NetworkConfig networkConfig = new NetworkConfigAdapter(config).getNetworkConfig();
                repository.fetchBuildings(networkConfig, new CartographyFetcher.PrefetchCallback(repository, handler, buildings, networkConfig));
            }
        });
    }

    @Deprecated
    @Override
    public boolean prefetchPositioningInfo(final List<String> buildings, final Map<String, Object> config, final Handler<String> handler) {
        return prefetchPositioningInfo(buildings, ConfigMapper.fromMap(config), handler);
    }

    @Deprecated
    @Override
    public boolean prefetchPositioningInfo(final Map<String, Object> config,
            final Handler<String> handler) {
        return prefetchPositioningInfo(ConfigMapper.fromMap(config), handler);
    }

    /**
     * Marks the occurrence clicked if it is not already and sends the update through
     * updateOccurrence.
     */
    @Override
    @Deprecated
    public boolean eventClicked(final EventOccurrence occurrence, final Map<String, Object> config,
            final Handler<EventOccurrence> handler) {
        return updateOccurrence(occurrence, EventAction.EVENT_CLICKED, handler);
    }

    @Override
    @Deprecated
    public boolean eventClicked(final EventOccurrence occurrence,
            final Handler<EventOccurrence> handler) {
        return updateOccurrence(occurrence, EventAction.EVENT_CLICKED, handler);
    }

    /**
     * Records a conversion through updateOccurrence, which refuses occurrences that were never
     * clicked.
     */
    @Override
    @Deprecated
    public boolean eventConverted(final EventOccurrence occurrence, final Map<String, Object> config,
            final Handler<EventOccurrence> handler) {
        return updateOccurrence(occurrence, EventAction.EVENT_CONVERTED, handler);
    }

    @Override
    @Deprecated
    public boolean eventConverted(final EventOccurrence occurrence,
            final Handler<EventOccurrence> handler) {
        return updateOccurrence(occurrence, EventAction.EVENT_CONVERTED, handler);
    }

    /**
     * Creates a new occurrence for the event and sends it through createOccurrenceForEvent.
     */
    @Override
    @Deprecated
    public boolean eventSeen(final ZaltarenEvent event, final Map<String, Object> config,
            final Handler<EventOccurrence> handler) {
        return createOccurrenceForEvent(event, handler);
    }

    @Override
    @Deprecated
    public boolean eventSeen(final ZaltarenEvent event, final Handler<EventOccurrence> handler) {
        return createOccurrenceForEvent(event, handler);
    }

    /**
     * Returns the HTTP request executor held by the repository.
     */
    @Override
    public HttpRequestExecutor getHttpRequestExecutor() {
        return repository.httpRequestExecutor;
    }

    /**
     * Same flow as the id-based overload below, except that building itself is null-checked and
     * its identifier is read on the worker thread.
     */
    @Override
    @Deprecated
    public boolean fetchRailWidth(final Building building, final Handler<Float> handler) {
        if (handler == null) {
            return false;
        }
        if (building == null) {
            return false;
        }
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                repository.fetchRailWidth(building.getIdentifier(), mainHandler);
            }
        });
    }

    /**
     * Reads the rail width through the repository on the worker thread and delivers it on the main
     * thread; a null handler or a null or empty id returns false first.
     */
    @Override
    public boolean fetchRailWidth(final String buildingId, final Handler<Float> handler) {
        if (handler == null) {
            return false;
        }
        if (buildingId == null || buildingId.isEmpty()) {
            return false;
        }
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                repository.fetchRailWidth(buildingId, mainHandler);
            }
        });
    }

    /**
     * Delegates straight to the repository on the calling thread: nothing is posted to
     * workerHandler and handler is not moved to the main thread here.
     */
    @Override
    public boolean logout(final Handler<Object> handler) {
        return repository.logout(handler);
    }

    @Override
    @Deprecated
    public boolean updateRailWidth(final Building building, final float width, final Handler<Object> handler) {
        if (building == null) {
            return false;
        }
        // Accepts widths from 1.0 to 12.0 inclusive; for example 0.5 or 12.5 return false before
        // anything is posted, while 1.0 and 12.0 are sent.
        if (width < 1.0F || width > 12.0F) {
            return false;
        }
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                repository.updateRailWidth(building.getIdentifier(), width, mainHandler);
            }
        });
    }

    /**
     * Same width range as the deprecated overload; the id must be non-null and non-empty, and the
     * update runs on the worker thread with its result posted to the main looper.
     */
    @Override
    public boolean updateRailWidth(final String buildingId, final float width, final Handler<Object> handler) {
        if (buildingId == null || buildingId.isEmpty()) {
            return false;
        }
        if (width < 1.0F || width > 12.0F) {
            return false;
        }
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                repository.updateRailWidth(buildingId, width, mainHandler);
            }
        });
    }

    /**
     * Runs on the caller's thread. On success clearInternalState is queued before the caller is
     * told, so the reset task is already on the worker queue when handler runs, although the reset
     * itself may still be pending.
     */
    @Override
    public boolean validateUserCredentials( Handler<Object> handler ) {
        return repository.validateUserCredentials( new CallbackHandler<Object>(handler) {
            @Override
            public void onSuccess( Object credentials ) {
                clearInternalState();
                handler.onSuccess( credentials );
            }
        } );
    }

    /**
     * Converts each calibration area's building-local points into Points that hold both a
     * geographic Coordinate and the original Cartesian point, tagged with the floor's building and
     * floor identifiers. One CoordinateConverter built from the building's dimensions, center and
     * rotation serves every point; each area is rebuilt through its Builder, and the output keeps
     * the input order.
     */
    private static List buildShapes(Building building, Floor floor, List<CartesianShape> areas) {
        List<CartesianShape> shapes = new ArrayList<>();
        CoordinateConverter coordinateConverter = new CoordinateConverter(
                building.getDimensions(), building.getCenter(), building.getRotation());
        for (CartesianShape calibrationArea : areas) {
            List cartesianCoordinates = new ArrayList<>();

            // For example, with a building height of 40 and a point at (10, 5), the converter is
            // given (10, 35), while the stored Cartesian point stays (10, 5).
            for (CartesianCoordinate point : calibrationArea.coordinates) {
                // The y axis is flipped against the building's height before converting
                Coordinate coordinate = coordinateConverter.toCoordinate(
                        new CartesianCoordinate(
                                point.getX(),
                                building.getDimensions().getHeight() - point.getY()));
                Point shapePoint = new Point(floor.getBuildingIdentifier(), floor.getIdentifier(), coordinate, point);
                cartesianCoordinates.add(shapePoint);
            }

            calibrationArea =
                    new CartesianShape.Builder(calibrationArea)
                            .points(cartesianCoordinates)
                            .build();
            shapes.add(calibrationArea);
        }
        return shapes;
    }

    /**
     * Works in the opposite direction to buildShapes: each geofence coordinate is geographic and
     * is converted to a Cartesian point without any y flip, and the Point keeps both. Identifiers
     * come from each geofence rather than from a floor argument; each geofence is rebuilt through
     * InternalGeofenceBuilder, and an empty input gives an empty list.
     */
    private static List buildGeofenceModels(Building building, List<CartographyModel> geofences) {
        CoordinateConverter coordinateConverter = new CoordinateConverter(
                building.getDimensions(), building.getCenter(), building.getRotation());

        List<CartographyModel> result = new ArrayList<>();
        for (CartographyModel geofence : geofences) {

            List<Point> cartesianCoordinates = new ArrayList<>();
            for (Coordinate geoPoint : geofence.coordinates) {
                CartesianCoordinate cartPoint = coordinateConverter.toCartesianCoordinate(geoPoint);
                Point newPoint = new Point(geofence.getBuildingIdentifier(),
                        geofence.getFloorIdentifier(), geoPoint, cartPoint);
                cartesianCoordinates.add(newPoint);
            }

            geofence = new CartographyModel.InternalGeofenceBuilder(geofence)
                    .polygonPoints(cartesianCoordinates)
                    .build();
            result.add(geofence);

        }
        return result;
    }

    /**
     * Unlike the two helpers above, this one replaces the points of the given scans object in
     * place instead of building a new one. The same y flip as buildShapes is applied before
     * conversion, so with height 40 a point (3, 10) reaches the converter as (3, 30).
     */
    private static void applyCalibrationPoints(CalibrationScans calibrationScans, Building building, Floor floor) {
        Collection<CartesianCoordinate> points = calibrationScans.cartesianPoints;
        CoordinateConverter coordinateConverter = new CoordinateConverter(
                building.getDimensions(), building.getCenter(), building.getRotation());
        List<Point> calibrations = new ArrayList<>();
        for (CartesianCoordinate cartesianCoordinate : points) {
            Coordinate coordinate = coordinateConverter.toCoordinate(
                    new CartesianCoordinate(
                            cartesianCoordinate.getX(),
                            building.getDimensions().getHeight() - cartesianCoordinate.getY()));
            Point calibrationPoint = new Point(floor.getBuildingIdentifier(), floor.getIdentifier(), coordinate, cartesianCoordinate);
            calibrations.add(calibrationPoint);
        }
        calibrationScans.setPoints(calibrations);
    }

    /**
     * Replaces each POI's category with the full PoiCategory whose identifier matches. If either
     * collection is null or empty, pois is returned as is, which may itself be null. Each POI must
     * already hold a category to read an identifier from; when two categories share an identifier
     * the later one in iteration order wins.
     */
    private static Collection assignCategories(Collection<PoiCategory> categories,
            Collection<Poi> pois) {
        if (categories == null
                || pois == null
                || categories.isEmpty()
                || pois.isEmpty()) {
            return pois;
        }
        // Index categories by identifier
        Map<String, PoiCategory> identifiedCategories = new HashMap<>();
        for (PoiCategory poiCategory : categories) {
            identifiedCategories.put(poiCategory.getIdentifier(), poiCategory);
        }
        Collection<Poi> result = new ArrayList<>(pois.size());
        for (Poi poi : pois) {
            // For example, with categories A and B, a POI tagged B is rebuilt with the full
            // category B, and a POI tagged C, which has no match, is rebuilt with a null category.
            PoiCategory category = identifiedCategories.get(poi.getCategory().getIdentifier());
            poi = new Poi.Builder(poi)
                    .category(category)
                    .build();
            result.add(poi);
        }

        return result;
    }

    /**
     * Wraps a handler so both callbacks are posted to the main looper instead of running on the
     * thread that produced the result. A new android.os.Handler on the main looper is created for
     * each callback, and the original handler receives exactly the value or error it was given.
     */
    private <T> Handler<T> toMainThread(final Handler<T> originalHandler) {
        return new Handler<T>() {
            @Override
            public void onSuccess(final T object) {
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        originalHandler.onSuccess(object);
                    }
                });
            }

            @Override
            public void onFailure(final Error error) {
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        originalHandler.onFailure(error);
                    }
                });
            }
        };
    }

    /**
     * Builds the occurrence on the caller's thread from the event id and the SDK device ID, then
     * posts the create. If that attempt fails, the overridden onFailure schedules one more attempt
     * with mainHandler itself, so the first failure never reaches the caller and only a failed
     * second attempt does.
     */
    @Override
    public boolean createOccurrenceForEvent(final ZaltarenEvent event, Handler<EventOccurrence> originalHandler) {
        if (event == null || originalHandler == null) {
            return false;
        }
        final EventOccurrence occurrence = new EventOccurrence(event.getId(), ZaltarenSdk.getDeviceID());
        final Handler<EventOccurrence> mainHandler = toMainThread(originalHandler);
        return workerHandler.post(occurrenceCreateTask(occurrence, new ErrorCallbackHandler<EventOccurrence>(mainHandler) {
            @Override
            public void onFailure(Error error) {
                // postDelayed takes milliseconds, so the retry runs on the worker thread 30
                // seconds later, behind anything already queued by then.
                workerHandler.postDelayed(occurrenceCreateTask(occurrence, mainHandler), 30000l);
            }
        }));
    }

    /**
     * Changes the occurrence's state on the caller's thread before posting, so the object already
     * shows the new state while the request is pending, and still does if the request fails.
     * EVENT_CLICKED sets the click once; every other action is treated as a conversion, which
     * requires an earlier click.
     */
    @Override
    public boolean updateOccurrence(final EventOccurrence occurrence, final EventAction action, Handler<EventOccurrence> originalHandler) {
        if (occurrence == null || !occurrence.hasId() || originalHandler == null || action == null) {
            return false;
        }
        final Handler<EventOccurrence> mainHandler = toMainThread(originalHandler);
        switch (action) {
            case EVENT_CLICKED:
                if (!occurrence.isClicked()) {
                    occurrence.clickedNow();
                }
                break;
            // Example: an occurrence never clicked and given EVENT_CONVERTED returns false with
            // nothing sent; once clicked, the first conversion stamps it and later ones keep that
            // stamp and send the update again.
            default:
                if (!occurrence.isClicked()) {
                    return false;
                }
                if (!occurrence.isConverted()) {
                    occurrence.convertedNow();
                }
                break;
        }

        // Same single-retry scheme as createOccurrenceForEvent: one retry 30 seconds later with
        // the plain main-thread handler, so a second failure goes to the caller.
        return workerHandler.post(occurrenceUpdateTask(occurrence, action, new ErrorCallbackHandler<EventOccurrence>(mainHandler) {
            @Override
            public void onFailure(Error error) {
                workerHandler.postDelayed(occurrenceUpdateTask(occurrence, action, mainHandler), 30000l);
            }
        }));
    }

    /**
     * Building the task as its own Runnable lets the same create be posted immediately and posted
     * again with a delay for the retry.
     */
    private Runnable occurrenceCreateTask(final EventOccurrence occurrence, final Handler<EventOccurrence> handler) {
        return new Runnable() {
            @Override
            public void run() {
                repository.createOccurrence(occurrence, handler);
            }
        };
    }

    /**
     * Captures the action along with the occurrence, so the delayed retry repeats exactly the same
     * update.
     */
    private Runnable occurrenceUpdateTask(final EventOccurrence occurrence, final EventAction action, final Handler<EventOccurrence> handler) {
        return new Runnable() {
            @Override
            public void run() {
                repository.updateOccurrence(occurrence, action, handler);
            }
        };
    }

    /**
     * Chains two requests on the worker thread: POI categories first, then the building data, so
     * the categories are at hand when the data arrives; if the categories fail, the data is never
     * requested. The result gets indoor and outdoor POIs with full categories and geofences with
     * Cartesian points, and is delivered before the floors are cached when caching is enabled.
     */
    public final boolean loadBuildingInfo(final String buildingId, final RequestConfig config,
            final Handler<? super BuildingData> handler) {
        if (buildingId == null || buildingId.isEmpty() || handler == null) {
            return false;
        }
        final Handler mainHandler = toMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                loadPoiCategories(config, new CallbackHandler<Collection<PoiCategory>>(mainHandler) {
                    @Override
                    public void onSuccess(final Collection<PoiCategory> collection) {
                        // The inner handler wraps the outer CallbackHandler (this), which in turn
                        // wraps mainHandler, so a data failure takes the same route to the caller
                        // as a categories failure.
                        repository.fetchBuildingData(buildingId, config.getNetworkConfig(), new CallbackHandler<BuildingData>(this) {
                            @Override
                            public void onSuccess(BuildingData data) {
                                BuildingData.Builder builder = new BuildingData.Builder(data);

                                Collection<Poi> originalPois = data.getIndoorPOIs();
                                Collection<Poi> classifiedPois = assignCategories(collection, originalPois);
                                builder.indoorPOIs(classifiedPois);

                                originalPois = data.getOutdoorPOIs();
                                classifiedPois = assignCategories(collection, originalPois);
                                builder.outdoorPOIs(classifiedPois);

                                // Geofences are converted by buildGeofenceModels and then copied
                                // into a List of Geofence, the element type the builder is given
                                // here.
                                List<CartographyModel> geofences = buildGeofenceModels(data.getBuilding(), data.geofences);
                                List<Geofence> geofencesList = new ArrayList<>();
                                geofencesList.addAll(geofences);

                                builder.geofences(geofencesList);

                                BuildingInfo result = builder.build();
                                // The floors are copied before delivery, so the caching step below
                                // works on its own list, separate from the collection inside the
                                // delivered result.
                                List<Floor> floors = new ArrayList<>(result.getFloors());
                                mainHandler.onSuccess(result);
                                // Caching starts after the result is queued for the main looper;
                                // since mainHandler only posts, it may begin before the caller's
                                // callback has actually run.
                                if (config.getNetworkConfig().isCacheEnabled()) {
                                    repository.cacheFloors(floors, config.getNetworkConfig());
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fetches categories and, when caching is enabled, requests both the selected and the normal
     * icon for every category with an empty handler and a no-op response handler, so those results
     * are discarded here. The icon requests are issued before originalHandler gets the list;
     * failures of the categories fetch go to originalHandler through CallbackHandler.
     */
    private void loadPoiCategories(final RequestConfig config, final Handler<Collection<PoiCategory>> originalHandler) {
        repository.fetchPoiCategories(config.getNetworkConfig(), new CallbackHandler<Collection<PoiCategory>>(originalHandler) {
            @Override
            public void onSuccess(Collection<PoiCategory> collection) {
                if (config.getNetworkConfig().isCacheEnabled()) {
                    for (PoiCategory category : collection) {
                        NetworkConfig networkConfig = config.getNetworkConfig();
                        repository.fetchPoiCategoryIcon(category, true, networkConfig, Handler.EMPTY_HANDLER, new NoOpResponseHandler());
                        repository.fetchPoiCategoryIcon(category, false, networkConfig, Handler.EMPTY_HANDLER, new NoOpResponseHandler());
                    }
                }
                originalHandler.onSuccess(collection);
            }
        });
    }

    /**
     * Runs categories first, then the indoor POI request, so a categories failure stops there. The
     * POIs are parsed as a list by IndoorPoiParser, and assignCategories then swaps in the full
     * category objects before originalHandler receives them.
     */
    private void loadIndoorPois(final String buildingId, final RequestConfig config, final Handler<Collection<Poi>> originalHandler) {
        loadPoiCategories(config, new CallbackHandler<Collection<PoiCategory>>(originalHandler) {
            @Override
            public void onSuccess(final Collection<PoiCategory> originalCategories) {
                NetworkConfig networkConfig = config.getNetworkConfig();
                CallbackHandler<Collection<Poi>> poisHandler =
                        new CallbackHandler<Collection<Poi>>(originalHandler) {
                            @Override
                            public void onSuccess(Collection<Poi> indoorPois) {
                                Collection<Poi> classifiedPois = assignCategories(originalCategories, indoorPois);
                                originalHandler.onSuccess(classifiedPois);
                            }
                        };
                // The path is relative to the building id, and the building id is also handed to
                // the dispatcher as a one-element array.
                String url = UrlBuilder.build(buildingId, "data/points_of_interest.json");
                ApiRequest request = new ApiRequest<>(repository.session, Endpoint.BUILDING_INDOOR_POIS, url,
                        repository.authProvider.getHeaders(), new RequestPolicy(),
                        new ListParser(new PoiParsers.IndoorPoiParser()), "fetchBuildingIndoorPois");
                repository.dispatcher.dispatch(networkConfig, poisHandler, request, new String[]{buildingId},
                        repository.executor);
            }
        });
    }

    /**
     * Same sequence as loadIndoorPois against the exterior POI path, endpoint and
     * OutdoorPoiParser; the categories loaded first are applied to the outdoor list with
     * assignCategories.
     */
    private void loadOutdoorPois(final String buildingId, final RequestConfig config, final Handler<Collection<Poi>> originalHandler) {
        loadPoiCategories(config, new CallbackHandler<Collection<PoiCategory>>(originalHandler) {
            @Override
            public void onSuccess(final Collection<PoiCategory> originalCategories) {
                NetworkConfig networkConfig = config.getNetworkConfig();
                CallbackHandler<Collection<Poi>> poisHandler =
                        new CallbackHandler<Collection<Poi>>(originalHandler) {
                            @Override
                            public void onSuccess(Collection<Poi> indoorPois) {
                                Collection<Poi> classifiedPois = assignCategories(originalCategories, indoorPois);
                                originalHandler.onSuccess(classifiedPois);
                            }
                        };
                String url = UrlBuilder.build(buildingId, "data/exterior_pois.json");
                ApiRequest request = new ApiRequest<>(repository.session, Endpoint.BUILDING_OUTDOOR_POIS, url,
                        repository.authProvider.getHeaders(), new RequestPolicy(),
                        new ListParser(new OutdoorPoiParsers.OutdoorPoiParser()), "fetchBuildingOutdoorPois");
                repository.dispatcher.dispatch(networkConfig, poisHandler, request, new String[]{buildingId},
                        repository.executor);
            }
        });
    }

    /**
     * Called on the worker thread; builds the floors request for the building id and dispatches it
     * with the caller's network config. The floor list is handed on first, and only then, if
     * caching is enabled, passed to the repository's cacheFloors with the same network config.
     */
    private void loadBuildingFloors(final String buildingId,
            final RequestConfig config,
            final Handler<Collection<Floor>> originalHandler) {
        NetworkConfig networkConfig = config.getNetworkConfig();
        CallbackHandler<List<Floor>> floorsHandler =
                new CallbackHandler<List<Floor>>(originalHandler) {
                    @Override
                    public void onSuccess(List<Floor> floors) {
                        originalHandler.onSuccess(floors);
                        if (config.getNetworkConfig().isCacheEnabled()) {
                            repository.cacheFloors(floors, config.getNetworkConfig());
                        }
                    }
                };
        String url = UrlBuilder.build(buildingId, "floors.json");
        ApiRequest request = new ApiRequest<>(repository.session, Endpoint.BUILDING_FLOORS, url,
                repository.authProvider.getHeaders(), new RequestPolicy(), new FloorParsers.FloorsParser(),
                "fetchBuildingFloors");
        repository.dispatcher.dispatch(networkConfig, floorsHandler, request, new String[]{buildingId},
                repository.executor);
    }

}
