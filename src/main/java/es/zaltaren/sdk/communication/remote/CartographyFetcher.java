/*
 * Fetches the SDK's cartography, calibration and account data over one HttpClient, and implements
 * HttpRequestExecutor on the same client. Cached GETs are built as ApiRequest objects and handed
 * to a RequestDispatcher together with the shared CacheManager, a NetworkConfig and a parameter
 * array that, with the request name, forms the cache key. Their answers run through an executor
 * that posts to callbackHandler. Images take their own path, keyed "image:" plus the URL in the
 * same cache, and writes go through PutRequest and PostRequest with JSON bodies built here.
 * validateUserCredentials sets the account organization that OrganizationThemeCallback needs
 * later, and logout clears it.
 */
package es.zaltaren.sdk.communication.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.communication.geofence.CartographyParsers;
import es.zaltaren.sdk.communication.geofence.PoiCategoryModel;
import es.zaltaren.sdk.communication.remote.common.CacheManager;
import es.zaltaren.sdk.communication.remote.errors.ErrorFactory;
import es.zaltaren.sdk.communication.remote.handling.NoOpResponseHandler;
import es.zaltaren.sdk.communication.remote.handling.RequestPolicy;
import es.zaltaren.sdk.communication.remote.http.ApiCallbacks;
import es.zaltaren.sdk.communication.remote.http.BytesResponseHandler;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.http.HttpClient;
import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.communication.remote.json.sensor.SensorParsers;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.db.ModelAp;
import es.zaltaren.sdk.internal.model.ApsCache;
import es.zaltaren.sdk.model.location.internal.BuildingLocationInfo;
import es.zaltaren.sdk.communication.remote.parser.calibration.CalibrationParser;
import es.zaltaren.sdk.communication.remote.parser.cartography.BuildingParsers;
import es.zaltaren.sdk.communication.remote.parser.cartography.ScanParsers;
import es.zaltaren.sdk.configuration.internal.NetworkConfigAdapter;
import es.zaltaren.sdk.configuration.internal.RequestConfig;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.internal.NetworkConfig;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.calibration.RemoteCalibration;
import es.zaltaren.sdk.model.calibration.ScansType;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.calibration.internal.CalibrationScans;
import es.zaltaren.sdk.model.cartography.internal.BuildingData;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.internal.handler.CallbackHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.Unit;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The repository every cartography fetch goes through: the requests to the SDK's server, their
 * parsing and the cache of their answers and images. Answers come on the SDK's callback thread.
 */
public class CartographyFetcher implements HttpRequestExecutor {

    /** The signed-in account behind the requests. */
    public static final class Session {
        /**
         * Holds the same HttpClient that is passed to the fetcher's constructor and stored in its
         * own httpClient field.
         */
        public final HttpClient httpClient;
        /**
         * Created once per Session; afterwards only its organization field is replaced, never the
         * Account itself.
         */
        public final Account account = new Account();

        Session(HttpClient httpClient) {
            this.httpClient = httpClient;
        }
    }

    public static final class Account {
        /**
         * Written by validateUserCredentials and logout and read by OrganizationThemeCallback;
         * volatile makes each write visible to reads made on other threads.
         */
        public volatile OrganizationDetails organization;
    }

    /** The headers every cartography request carries. */
    public static final class AuthProvider {
        public Map<String, String> getHeaders() {
            // A new map is built on every call, so headers added to one request never leak into
            // another.
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            return headers;
        }
    }

    /** Account data is always asked of the server and never cached. */
    private static final NetworkConfig UNCACHED =
            new NetworkConfig(NetworkOptions.CacheStrategy.SERVER_FIRST, false, false);

    public final HttpClient httpClient;
    public final Session session;
    public final AuthProvider authProvider = new AuthProvider();
    public final CacheManager cache;
    /**
     * Built around the same CacheManager that fetchImage reads and writes directly.
     */
    final RequestDispatcher dispatcher;
    public final Executor executor;
    /**
     * This object itself; requests made through this field reach the request method below.
     */
    public final HttpRequestExecutor httpRequestExecutor = this;
    public final android.os.Handler callbackHandler;

    public CartographyFetcher(HttpClient httpClient, CacheManager cache, final android.os.Handler callbackHandler) {
        this.httpClient = httpClient;
        this.session = new Session(httpClient);
        this.cache = cache;
        this.callbackHandler = callbackHandler;
        this.dispatcher = new RequestDispatcher(cache);
        // Each command is posted to callbackHandler, so dispatched answers and cached image hits
        // run on that handler's thread and never within the calling method.
        this.executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                callbackHandler.post(command);
            }
        };
    }

    /** The organization's buildings (BuildingModels), to a handler of any collection type they fit. */
    public <C extends Collection<? extends Building>> void fetchBuildings(NetworkConfig config, Handler<C> handler) {
        // With no parameters, the name alone makes the cache key, so one building list is cached
        // per organization.
        ApiRequest request = new ApiRequest<>(session, Endpoint.BUILDINGS, Endpoint.BUILDINGS.url(),
                authProvider.getHeaders(), new RequestPolicy(), new BuildingParsers.BuildingsParser(), "fetchBuildings");
        dispatcher.dispatch(config, handler, request, new String[0], executor);
    }

    /** The building document: building, floors, POIs, events, geofences and path graph. */
    public void fetchBuildingData(String buildingId, NetworkConfig config, Handler<BuildingData> handler) {
        ApiRequest request = new ApiRequest<>(session, Endpoint.BUILDING, Endpoint.BUILDING.build(buildingId),
                authProvider.getHeaders(), new RequestPolicy(), new CartographyParsers.CartographyParser(),
                "fetchBuildingData");
        // The building identifier is the only parameter, so each building's document has its own
        // cache entry.
        dispatcher.dispatch(config, handler, request, new String[]{buildingId}, executor);
    }

    /** The building and its floors, as the positioning code reads them. */
    public void fetchBuildingInfo(String buildingId, NetworkConfig config, final Handler<BuildingLocationInfo> handler) {
        // Reuses fetchBuildingData and its cache entry; only onSuccess is overridden, turning the
        // BuildingData into a BuildingLocationInfo before the caller sees it.
        fetchBuildingData(buildingId, config, new CallbackHandler<BuildingData>(handler) {
            @Override
            public void onSuccess(BuildingData data) {
                handler.onSuccess(new BuildingLocationInfo(data));
            }
        });
    }

    /** The AP models of all the organization's buildings, as one list of ModelAp. */
    public void fetchAllModels(NetworkConfig config, Handler<Object> handler) {
        ApiRequest request = new ApiRequest<>(session, Endpoint.MODELS, Endpoint.MODELS.url(), authProvider.getHeaders(),
                new RequestPolicy(), SensorParsers.SensorReadingParser.instance(), "fetchAllModels");
        dispatcher.dispatch(config, handler, request, new String[0], executor);
    }

    /** Downloads the AP models of one building and stores them in the SDK's database. */
    public void downloadModels(BuildingLocationInfo info, NetworkConfig config, final Handler<Unit> handler) {
        ApiRequest request = new ApiRequest<>(session, Endpoint.BUILDING_MODELS, Endpoint.BUILDING_MODELS.build(info.buildingId),
                authProvider.getHeaders(), new RequestPolicy(), SensorParsers.SensorReadingParser.instance(), "downloadModels");
        // The parsed models are passed to ApsCache.insertAllFor before success is reported, so a
        // handler that reads the models DAO finds them. The caller receives Unit, not the list.
        dispatcher.dispatch(config, new CallbackHandler<List<ModelAp>>(handler) {
            @Override
            public void onSuccess(List<ModelAp> models) {
                new ApsCache(ZaltarenSdkInternal.modelApsDao()).insertAllFor(models);
                handler.onSuccess(Unit.INSTANCE);
            }
        }, request, new String[]{info.buildingId}, executor);
    }

    public void fetchBuilding(String buildingId, NetworkConfig config, Handler<BuildingData> handler) {
        fetchBuildingData(buildingId, config, handler);
    }

    /**
     * Only the NetworkConfig inside the RequestConfig reaches the request.
     */
    public void fetchBuilding(String buildingId, RequestConfig config, Handler<BuildingData> handler) {
        fetchBuildingData(buildingId, config.getNetworkConfig(), handler);
    }

    public void fetchPoiCategories(NetworkConfig config, Handler<Collection<PoiCategory>> handler) {
        ApiRequest request = new ApiRequest<>(session, Endpoint.POI_CATEGORIES, Endpoint.POI_CATEGORIES.url(),
                authProvider.getHeaders(), new RequestPolicy(), new PoiCategoryModel.PoiCategoryListParser(),
                "fetchPoiCategories");
        dispatcher.dispatch(config, handler, request, new String[0], executor);
    }

    public void fetchPoiCategoryIcon(PoiCategory category, boolean selected, NetworkConfig config,
            Handler<Bitmap> handler) {
        URL url = selected ? category.getSelectedIconUrl() : category.getUnselectedIconUrl();
        // A category without the chosen URL passes null, which fetchImage reports at once as "null
        // is not a valid url".
        fetchImage(url == null ? null : url.toString(), config, true, handler);
    }

    /** Fetches the icon into the cache only. */
    public void fetchPoiCategoryIcon(PoiCategory category, boolean selected, NetworkConfig config,
            Handler<Bitmap> handler, NoOpResponseHandler noOp) {
        URL url = selected ? category.getSelectedIconUrl() : category.getUnselectedIconUrl();
        // Same choice of URL, but decode is false: the bytes are cached and the handler receives
        // null on success.
        fetchImage(url == null ? null : url.toString(), config, false, handler);
    }

    public void fetchFloorMap(String buildingId, String mapUrl, NetworkConfig config, Handler<Bitmap> handler) {
        // The map URL alone determines both the request and its cache key, "image:" followed by
        // that URL.
        fetchImage(mapUrl, config, true, handler);
    }

    /** Fetches the floors' map images into the cache. */
    public void cacheFloors(List<Floor> floors, NetworkConfig config) {
        // Each map is fetched with decoding off and EMPTY_HANDLER, so results, including the
        // failure of a floor without a map URL, go to no caller.
        for (Floor floor : floors) {
            fetchImage(floor.getMapUrl(), config, false, Handler.EMPTY_HANDLER);
        }
    }

    private void fetchImage(final String url, final NetworkConfig config, final boolean decode,
            final Handler<Bitmap> handler) {
        // A null config falls back to NetworkConfigAdapter.defaultConfig(), so null is accepted
        // here.
        final NetworkConfig networkConfig = config == null ? NetworkConfigAdapter.defaultConfig() : config;
        // A null url skips parsing. Both a null url and an unparsable one fail synchronously on
        // the calling thread, before any request or cache lookup.
        final HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            handler.onFailure(ErrorFactory.fromMessage(url + " is not a valid url"));
            return;
        }
        final String key = "image:" + url;
        // Only CACHE_FIRST with caching enabled reads the cache before the network; every other
        // case asks the server first and uses the cache only as a fallback in onFailure.
        if (networkConfig.isCacheEnabled()
                && networkConfig.getCacheStrategy() == NetworkOptions.CacheStrategy.CACHE_FIRST) {
            final byte[] cached = cache.getBytes(key);
            if (cached != null) {
                // A cache hit is still posted through the executor, so the handler runs on
                // callbackHandler's thread and never within this call.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        deliverImage(cached, decode, handler);
                    }
                });
                return;
            }
        }
        Request request = new Request.Builder().url(httpUrl).build();
        httpClient.enqueue(request, new BytesResponseHandler(new ApiCallbacks.BytesCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Storing happens before decoding, under the same key that the cache-first read
                // and the failure fallback use.
                if (networkConfig.isCacheEnabled()) {
                    cache.putBytes(key, bytes);
                }
                deliverImage(bytes, decode, handler);
            }

            @Override
            public void onFailure(Error error) {
                // With caching enabled, a failed request serves any earlier copy instead of the
                // error. For example, under SERVER_FIRST, a failure after one successful download
                // still yields the stored image; the error reaches the handler only when no copy
                // exists.
                byte[] cached = networkConfig.isCacheEnabled() ? cache.getBytes(key) : null;
                if (cached == null) {
                    handler.onFailure(error);
                } else {
                    deliverImage(cached, decode, handler);
                }
            }
        }));
    }

    private static void deliverImage(byte[] bytes, boolean decode, Handler<Bitmap> handler) {
        // Cache-only fetches report success with null and skip decoding.
        if (!decode) {
            handler.onSuccess(null);
            return;
        }
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image;
        // that becomes a failure here rather than a null success.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            handler.onFailure(ErrorFactory.fromMessage("The answer is not an image"));
        } else {
            handler.onSuccess(bitmap);
        }
    }

    public void fetchRailWidth(String buildingId, Handler<Float> handler) {
        // Always uses UNCACHED, whatever options the caller holds, so every call goes to the
        // server.
        ApiRequest request = new ApiRequest<>(session, Endpoint.RAIL_WIDTH, Endpoint.RAIL_WIDTH.build(buildingId),
                authProvider.getHeaders(), new RequestPolicy(false), new RailWidthParser(), "fetchRailWidth");
        dispatcher.dispatch(UNCACHED, handler, request, new String[]{buildingId}, executor);
    }

    public void updateRailWidth(String buildingId, float width, Handler<Object> handler) {
        try {
            // The float is widened to double, so 1.5f is sent as 1.5. org.json rejects NaN and
            // infinite values with a JSONException, which reaches the handler as a failure.
            String body = new JSONObject().put("rail_width", width).toString();
            // The answer is read with the same RailWidthParser as fetchRailWidth, and the building
            // identifier fills the route.
            new PutRequest<Float>(httpClient, Endpoint.RAIL_WIDTH, new RailWidthParser())
                    .put(body, new String[]{buildingId}, handler);
        } catch (JSONException e) {
            handler.onFailure(ErrorFactory.fromJsonException(e));
        }
    }

    /** {"rail_width": width} */
    static final class RailWidthParser implements JsonParser<Float> {
        @Override
        public Float parse(String data) throws JSONException {
            // Example: {"rail_width": 0.8} gives 0.8f. A missing or non-numeric field makes
            // getDouble throw JSONException.
            return (float) new JSONObject(data).getDouble("rail_width");
        }
    }

    /** Forgets the credentials, the token and the organization. */
    public boolean logout(final Handler<Object> handler) {
        // Both are cleared synchronously before the post, so a request made right after logout
        // already finds the session cleared and no organization.
        httpClient.authSession.clear();
        session.account.organization = null;
        // Returns the result of android.os.Handler.post, which is false when its looper is
        // exiting. A null handler is allowed; in that case only the clearing takes effect.
        return callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onSuccess(null);
                }
            }
        });
    }

    /**
     * Logs in with the stored credentials for a new token; its organization claim becomes the
     * account's organization.
     */
    public boolean validateUserCredentials(final Handler<Object> handler) {
        // Without stored credentials no request is made, false is returned and the handler is
        // never called.
        if (!httpClient.authSession.hasCredentials()) {
            return false;
        }
        httpClient.refreshToken(new ApiCallbacks.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The holder is read only after refreshToken succeeds. When there is none, the
                // organization keeps its previous value and success is still reported.
                TokenHolder holder = httpClient.authSession.tokenHolder;
                if (holder != null) {
                    session.account.organization = new OrganizationDetails(holder.secondaryClaim, holder.primaryClaim);
                }
                handler.onSuccess(result);
            }

            @Override
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        });
        // True means the refresh has started, not that the credentials are valid; that answer
        // comes through the handler.
        return true;
    }

    /** {"primary_color", "secondary_color", "logo_url"} of the organization. */
    public void loadOrganizationTheme(Handler<OrganizationTheme> handler, OrganizationDetails organization) {
        ApiRequest request = new ApiRequest<>(session, Endpoint.ORGANIZATION, Endpoint.ORGANIZATION.url(),
                authProvider.getHeaders(), new RequestPolicy(), new JsonParser<OrganizationTheme>() {
                    @Override
                    public OrganizationTheme parse(String data) throws JSONException {
                        JSONObject json = new JSONObject(data);
                        // optString with a null fallback leaves an absent colour or logo as null
                        // rather than an empty string.
                        return new OrganizationTheme(json.optString("primary_color", null),
                                json.optString("secondary_color", null), json.optString("logo_url", null));
                    }
                }, "loadOrganizationTheme");
        // The organization identifier is the cache-key parameter, and it must be non-null;
        // OrganizationThemeCallback checks for null before calling this.
        dispatcher.dispatch(UNCACHED, handler, request, new String[]{organization.identifier}, executor);
    }

    public void createOccurrence(final EventOccurrence occurrence, Handler<EventOccurrence> handler) {
        try {
            // Android's JSONObject.put removes the key when the value is null, so a missing field
            // is left out of the body.
            String body = new JSONObject().put("event_id", occurrence.getEventId())
                    .put("device_id", occurrence.getDeviceId())
                    .put("created_at", occurrence.getCreatedAt()).toString();
            // OccurrenceParser writes the server's id into this same occurrence, so the handler
            // receives the caller's object with its identifier set.
            new PostRequest<EventOccurrence>(httpClient, Endpoint.OCCURRENCES, new OccurrenceParser(occurrence))
                    .post(body, new String[0], handler);
        } catch (JSONException e) {
            handler.onFailure(ErrorFactory.fromJsonException(e));
        }
    }

    public void updateOccurrence(final EventOccurrence occurrence, EventAction action,
            Handler<EventOccurrence> handler) {
        try {
            // action.name() sends the enum constant's name; clicked_at and converted_at come from
            // the occurrence, and null ones are left out of the body.
            String body = new JSONObject().put("action", action.name())
                    .put("clicked_at", occurrence.getClickedAt())
                    .put("converted_at", occurrence.getConvertedAt()).toString();
            // The route is filled with the occurrence's identifier, which OccurrenceParser sets
            // from the answer to createOccurrence.
            new PutRequest<EventOccurrence>(httpClient, Endpoint.OCCURRENCE, new OccurrenceParser(occurrence))
                    .put(body, new String[]{occurrence.getIdentifier()}, handler);
        } catch (JSONException e) {
            handler.onFailure(ErrorFactory.fromJsonException(e));
        }
    }

    /** {"id": "…"}: the occurrence as the server stored it. */
    static final class OccurrenceParser implements JsonParser<EventOccurrence> {
        private final EventOccurrence occurrence;

        OccurrenceParser(EventOccurrence occurrence) {
            this.occurrence = occurrence;
        }

        @Override
        public EventOccurrence parse(String data) throws JSONException {
            // getString throws JSONException when "id" is missing, and the occurrence is then left
            // unchanged.
            occurrence.setIdentifier(new JSONObject(data).getString("id"));
            return occurrence;
        }
    }

    /** The calibrations uploaded for a building, with their used flags. */
    public void fetchCalibrations(String buildingId, NetworkConfig config, Handler<List<RemoteCalibration>> handler) {
        ApiRequest request = new ApiRequest<>(session, Endpoint.FETCH_CALIBRATIONS,
                Endpoint.FETCH_CALIBRATIONS.build(buildingId), authProvider.getHeaders(), new RequestPolicy(),
                new CalibrationParser.ListParser(), "fetchCalibrations");
        // Unlike the scans, rail width and theme fetches, this one follows the caller's config, so
        // it can be served from the cache.
        dispatcher.dispatch(config, handler, request, new String[]{buildingId}, executor);
    }

    /**
     * Makes the given calibrations the used ones. updatedAt (ms) is the newest change the caller
     * has seen; the server refuses the update when its calibrations changed since.
     */
    public void updateCalibrations(String buildingId, long updatedAt, List<String> identifiers,
            Handler<Object> handler) {
        try {
            // new JSONArray copies the identifiers in list order, and an empty list sends [].
            // Example: updatedAt 1500 with ids a and b gives updated_at 1500 and calibration_ids
            // ["a","b"].
            String body = new JSONObject().put("updated_at", updatedAt)
                    .put("calibration_ids", new JSONArray(identifiers)).toString();
            // Unlike the occurrence requests, this one is built without a parser.
            new PostRequest<Object>(httpClient, Endpoint.UPDATE_CALIBRATIONS).post(body, new String[]{buildingId}, handler);
        } catch (JSONException e) {
            handler.onFailure(ErrorFactory.fromJsonException(e));
        }
    }

    /** Where the floor's scans of this type were taken, in the building's cartesian frame. */
    public void fetchScans(Floor floor, ScansType type, Handler<List<CalibrationScans>> handler) {
        fetchScans(floor, type, false, handler);
    }

    /** As {@link #fetchScans}, from the used calibrations only. */
    public void fetchActiveScans(Floor floor, ScansType type, Handler<List<CalibrationScans>> handler) {
        fetchScans(floor, type, true, handler);
    }

    private void fetchScans(Floor floor, ScansType type, boolean active,
            final Handler<List<CalibrationScans>> handler) {
        // WIFI and BLE pick their own routes; any other type falls through to
        // CALIBRATION_GT_SCANS.
        Endpoint.Route route = type == ScansType.WIFI ? Endpoint.CALIBRATION_WIFI_SCANS
                : type == ScansType.BLE ? Endpoint.CALIBRATION_BLE_SCANS : Endpoint.CALIBRATION_GT_SCANS;
        // When active is true, "?active=true" is appended to the built route; otherwise the URL is
        // the plain route.
        String url = route.build(floor.getBuildingIdentifier(), floor.getIdentifier()) + (active ? "?active=true" : "");
        // The name differs between the two modes, so active and full answers never share a key
        // even though their parameters match.
        ApiRequest request = new ApiRequest<>(session, route, url, authProvider.getHeaders(), new RequestPolicy(),
                new ScanParsers.ScansParser(), active ? "fetchActiveScans" : "fetchScans");
        // The single CalibrationScans parsed from the answer is wrapped in a one-element list, and
        // UNCACHED makes every call go to the server.
        dispatcher.dispatch(UNCACHED, new CallbackHandler<CalibrationScans>(handler) {
            @Override
            public void onSuccess(CalibrationScans scans) {
                handler.onSuccess(Collections.singletonList(scans));
            }
        }, request, new String[]{floor.getIdentifier(), type.name()}, executor);
    }

    @Override
    public void request(String method, String url, String body, Map<String, String> headers,
            final Handler<String> handler) {
        ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The client's result is handed on as the response body text.
                handler.onSuccess((String) result);
            }

            @Override
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        };
        // Only "GET" in exact upper case takes the first path, and its body is dropped. Any other
        // method, including "get", sends the body as JSON with a charset=utf-8 content type.
        if ("GET".equals(method)) {
            httpClient.get(url, headers, Collections.<String, String>emptyMap(), callback);
        } else {
            httpClient.request(method, url, body, "application/json; charset=utf-8", headers,
                    Collections.<String, String>emptyMap(), callback);
        }
    }

    /** Asks the theme once the credentials have been validated. */
    public static final class OrganizationThemeCallback implements Handler<Object> {
        private final CartographyFetcher repository;
        private final Handler<OrganizationTheme> themeHandler;
        private final Handler<?> errorHandler;

        public OrganizationThemeCallback(CartographyFetcher repository, Handler<OrganizationTheme> themeHandler,
                Handler<?> errorHandler) {
            this.repository = repository;
            this.themeHandler = themeHandler;
            this.errorHandler = errorHandler;
        }

        @Override
        public void onSuccess(Object object) {
            // Reads the organization stored by validateUserCredentials, so this callback works as
            // that call's handler. If no token holder was present or logout ran in between, the
            // error handler receives "No organization for these credentials".
            OrganizationDetails organization = repository.session.account.organization;
            if (organization == null) {
                errorHandler.onFailure(ErrorFactory.fromMessage("No organization for these credentials"));
                return;
            }
            repository.loadOrganizationTheme(themeHandler, organization);
        }

        @Override
        public void onFailure(Error error) {
            errorHandler.onFailure(error);
        }
    }

    /**
     * Once the buildings are known, fetches the documents of the requested ones (all when none
     * are named) into the cache, then answers with their identifiers.
     */
    public static final class PrefetchCallback implements Handler<Collection<Building>> {
        private final CartographyFetcher repository;
        private final Handler<String> handler;
        private final List<String> buildingIds;
        private final NetworkConfig config;

        public PrefetchCallback(CartographyFetcher repository, Handler<String> handler, List<String> buildingIds,
                NetworkConfig config) {
            this.repository = repository;
            this.handler = handler;
            this.buildingIds = buildingIds;
            this.config = config;
        }

        @Override
        public void onSuccess(Collection<Building> buildings) {
            // A null or empty buildingIds selects every building; named ids that are not among the
            // fetched buildings are ignored.
            final List<String> targets = new ArrayList<>();
            for (Building building : buildings) {
                if (buildingIds == null || buildingIds.isEmpty() || buildingIds.contains(building.getIdentifier())) {
                    targets.add(building.getIdentifier());
                }
            }
            if (targets.isEmpty()) {
                // With nothing to fetch, success comes at once with an empty string.
                handler.onSuccess("");
                return;
            }
            // One-element arrays give the anonymous handlers a counter and a flag they can change,
            // shared by all the fetches started below.
            final int[] pending = {targets.size()};
            final boolean[] failed = {false};
            for (String id : targets) {
                repository.fetchBuildingData(id, config, new Handler<BuildingData>() {
                    @Override
                    public void onSuccess(BuildingData data) {
                        // Example with targets a, b and c: pending goes 3, 2, 1, 0, and the third
                        // success answers "a,b,c". A failure does not count down, so once any
                        // fetch fails no success is ever sent.
                        if (--pending[0] == 0 && !failed[0]) {
                            handler.onSuccess(android.text.TextUtils.join(",", targets));
                        }
                    }

                    @Override
                    public void onFailure(Error error) {
                        // Only the first failure is passed on; later ones are dropped.
                        if (!failed[0]) {
                            failed[0] = true;
                            handler.onFailure(error);
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure(Error error) {
            // A failure to list the buildings is passed on directly, and no building document is
            // fetched.
            handler.onFailure(error);
        }
    }
}
