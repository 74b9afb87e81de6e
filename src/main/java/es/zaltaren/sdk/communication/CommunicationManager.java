/*
 * Declares the SDK's server calls as pairs of a request and a Handler that receives the result or
 * an Error. Most fetches come in up to three forms: with a CommunicationConfig carrying
 * NetworkOptions, with no options, or with an untyped Map. Several forms that take a Building
 * object or a Map are annotated @Deprecated, next to forms that take a building identifier.
 * Account calls, event occurrences and rail width sit beside the cartography fetches.
 * getHttpRequestExecutor gives direct access to authenticated requests of any method.
 */
package es.zaltaren.sdk.communication;

import android.graphics.Bitmap;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The SDK's calls to its server: cartography, images, events and account. Each call answers
 * through its handler on the main thread; the boolean only says whether it was accepted.
 */
public interface CommunicationManager {
    boolean fetchBuildings(CommunicationConfig config, Handler<Collection<Building>> handler);
    boolean fetchBuildings(Handler<Collection<Building>> handler);
    @Deprecated
    boolean fetchBuildings(Map<String, Object> config, Handler<Collection<Building>> handler);
    boolean fetchFloorsFromBuilding(String buildingId, CommunicationConfig config, Handler<Collection<Floor>> handler);
    boolean fetchFloorsFromBuilding(String buildingId, Handler<Collection<Floor>> handler);
    @Deprecated
    boolean fetchFloorsFromBuilding(Building building, Handler<Collection<Floor>> handler);
    @Deprecated
    boolean fetchFloorsFromBuilding(Building building, Map<String, Object> config, Handler<Collection<Floor>> handler);
    /**
     * Indoor and outdoor POIs are separate calls that follow the same shape as the floor fetches.
     */
    boolean fetchIndoorPOIsFromBuilding(String buildingId, CommunicationConfig config, Handler<Collection<Poi>> handler);
    boolean fetchIndoorPOIsFromBuilding(String buildingId, Handler<Collection<Poi>> handler);
    @Deprecated
    boolean fetchIndoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> handler);
    @Deprecated
    boolean fetchIndoorPOIsFromBuilding(Building building, Map<String, Object> config, Handler<Collection<Poi>> handler);
    boolean fetchOutdoorPOIsFromBuilding(String buildingId, CommunicationConfig config, Handler<Collection<Poi>> handler);
    boolean fetchOutdoorPOIsFromBuilding(String buildingId, Handler<Collection<Poi>> handler);
    @Deprecated
    boolean fetchOutdoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> handler);
    @Deprecated
    boolean fetchOutdoorPOIsFromBuilding(Building building, Map<String, Object> config, Handler<Collection<Poi>> handler);
    boolean fetchPoiCategories(CommunicationConfig config, Handler<Collection<PoiCategory>> handler);
    boolean fetchPoiCategories(Handler<Collection<PoiCategory>> handler);
    @Deprecated
    boolean fetchPoiCategories(Map<String, Object> config, Handler<Collection<PoiCategory>> handler);
    boolean fetchPoiCategoryIcon(PoiCategory poiCategory, boolean selected, CommunicationConfig config, Handler<Bitmap> handler);
    boolean fetchPoiCategoryIcon(PoiCategory poiCategory, boolean selected, Handler<Bitmap> handler);
    @Deprecated
    boolean fetchPoiCategoryIconNormal(PoiCategory poiCategory, Handler<Bitmap> handler);
    @Deprecated
    boolean fetchPoiCategoryIconNormal(PoiCategory poiCategory, Map<String, Object> config, Handler<Bitmap> handler);
    @Deprecated
    boolean fetchPoiCategoryIconSelected(PoiCategory poiCategory, Handler<Bitmap> handler);
    @Deprecated
    boolean fetchPoiCategoryIconSelected(PoiCategory poiCategory, Map<String, Object> config, Handler<Bitmap> handler);
    /**
     * Takes no options or building, only the handler; in CartographyFetcher a theme can be loaded
     * only once an organization has been set by validating credentials.
     */
    boolean fetchOrganizationTheme(Handler<OrganizationTheme> handler);
    /**
     * Returns void and takes no handler, so it reports neither acceptance nor completion.
     */
    void invalidateCache();
    boolean fetchEventsFromBuilding(String buildingId, CommunicationConfig config, Handler<Collection<ZaltarenEvent>> handler);
    boolean fetchEventsFromBuilding(String buildingId, Handler<Collection<ZaltarenEvent>> handler);
    boolean fetchEventsFromBuilding(Building building, Handler<Collection<ZaltarenEvent>> handler);
    boolean fetchEventsFromBuilding(Building building, Map<String, Object> config, Handler<Collection<ZaltarenEvent>> handler);
    boolean fetchBuildingInfo(String buildingId, CommunicationConfig config, Handler<BuildingInfo> handler);
    boolean fetchBuildingInfo(String buildingId, Handler<BuildingInfo> handler);
    boolean fetchBuildingInfo(Building building, Handler<BuildingInfo> handler);
    boolean fetchBuildingInfo(Building building, Map<String, Object> config, Handler<BuildingInfo> handler);
    /**
     * Calibration queries need both the Building and the Floor and have no options overload.
     */
    boolean fetchCalibratedArea(Building building, Floor floor, Handler<Collection<CalibrationArea>> handler);
    boolean fetchCalibrationBleScans(Building building, Floor floor, Handler<Scans> handler);
    /**
     * Geofences arrive as a List, where most other collection fetches answer with a Collection.
     */
    boolean fetchGeofencesFromBuilding(Building building, CommunicationConfig config, Handler<List<Geofence>> handler);
    boolean fetchGeofencesFromBuilding(Building building, Handler<List<Geofence>> handler);
    boolean fetchGeofencesFromBuilding(Building building, Map<String, Object> config, Handler<List<Geofence>> handler);
    boolean fetchCalibrationWifiScans(Building building, Floor floor, Handler<Scans> handler);
    /**
     * The floor's map arrives as a decoded Bitmap.
     */
    boolean fetchMapFromFloor(Floor floor, CommunicationConfig config, Handler<Bitmap> handler);
    boolean fetchMapFromFloor(Floor floor, Handler<Bitmap> handler);
    boolean fetchMapFromFloor(Floor floor, Map<String, Object> config, Handler<Bitmap> handler);
    /**
     * The handler receives a String; CartographyFetcher.PrefetchCallback answers with the fetched
     * building identifiers joined by commas, or an empty string when none match. A null or empty
     * building list means every building.
     */
    boolean prefetchPositioningInfo(Handler<String> handler);
    boolean prefetchPositioningInfo(CommunicationConfig config, Handler<String> handler);
    boolean prefetchPositioningInfo(List<String> buildings, Handler<String> handler);
    boolean prefetchPositioningInfo(List<String> buildings, CommunicationConfig config, Handler<String> handler);
    boolean prefetchPositioningInfo(List<String> buildings, Map<String, Object> config, Handler<String> handler);
    boolean prefetchPositioningInfo(Map<String, Object> config, Handler<String> handler);
    @Deprecated
    boolean eventClicked(EventOccurrence occurrence, Map<String, Object> config, Handler<EventOccurrence> handler);
    @Deprecated
    boolean eventClicked(EventOccurrence occurrence, Handler<EventOccurrence> handler);
    @Deprecated
    boolean eventConverted(EventOccurrence occurrence, Map<String, Object> config, Handler<EventOccurrence> handler);
    @Deprecated
    boolean eventConverted(EventOccurrence occurrence, Handler<EventOccurrence> handler);
    @Deprecated
    boolean eventSeen(ZaltarenEvent event, Map<String, Object> config, Handler<EventOccurrence> handler);
    @Deprecated
    boolean eventSeen(ZaltarenEvent event, Handler<EventOccurrence> handler);
    /**
     * CartographyFetcher implements HttpRequestExecutor itself and exposes itself through its
     * httpRequestExecutor field.
     */
    HttpRequestExecutor getHttpRequestExecutor();
    /**
     * Both rail width pairs keep a deprecated Building form and a String identifier form;
     * CartographyFetcher sends the width as {"rail_width": width}.
     */
    @Deprecated
    boolean fetchRailWidth(Building building, Handler<Float> handler);
    boolean fetchRailWidth(String buildingId, Handler<Float> handler);
    /**
     * In CartographyFetcher, validateUserCredentials returns false and never calls its handler
     * when no credentials are stored.
     */
    boolean logout(Handler<Object> handler);
    @Deprecated
    boolean updateRailWidth(Building building, float width, Handler<Object> handler);
    boolean updateRailWidth(String buildingId, float width, Handler<Object> handler);
    boolean validateUserCredentials(Handler<Object> handler );
    boolean createOccurrenceForEvent(ZaltarenEvent event, Handler<EventOccurrence> originalHandler);
    boolean updateOccurrence(EventOccurrence occurrence, EventAction action, Handler<EventOccurrence> originalHandler);
}
