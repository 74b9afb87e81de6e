/*
 * Keeps one process-wide copy of a building's map data: its floors, its POIs grouped by category
 * code, the category icons and the navigation events of each floor. loadBuilding drives a chain of
 * callbacks. It fetches the building list, then the matching building's info, then groups
 * navigation events; applyBuildingInfo sorts the floors, and indexPois groups the POIs and loads
 * icons before MapCallback.onReady is called. reset cancels each helper's pending request and
 * clearData drops the loaded data, so a new load starts from empty collections.
 */
package app.zaltaren.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import app.map.util.MapUtils;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MapManager {

    /**
     * Created eagerly; every caller of getInstance shares this one object and its state.
     */
    private static final MapManager instance = new MapManager();

    /**
     * Receives the outcome of the latest loadBuilding that did not take the early return; the
     * nested fetcher callbacks read this field, not a captured copy.
     */
    private MapCallback callback;
    private Activity activity;
    private BuildingInfo buildingInfo;
    /**
     * Floor number chosen by MapUtils.getDefaultFloor for the requested building; 0 after
     * clearData.
     */
    private int defaultFloor;

    private BuildingListFetcher buildingListFetcher;
    private BuildingInfoFetcher buildingInfoFetcher;
    private FloorMapLoader floorMapLoader;
    private PoiIconLoader iconLoader;

    private List<Floor> floors;
    private List<PoiCategory> categories;
    private Map<String, Bitmap[]> iconCache;
    private Map<String, Map<String, Poi>> poisByCategory;
    /**
     * Key is String.valueOf of an event's floor id, and the value holds the events whose custom
     * field category is navigation. loadBuilding replaces this map; clearData does not touch it.
     */
    private Map<String, Set<ZaltarenEvent>> eventsByFloor;

    /**
     * Set true only after the icons have been stored, and set false by reset; loadBuilding reads
     * it to skip reloading the same building.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);

    // Slot 0 holds the normal icon, slot 1 the selected one
    private synchronized void storeIcon(PoiCategory category, boolean normal, Bitmap bitmap) {
        // The first call for a code creates the two-slot array with one slot filled, and the
        // second call fills the other slot; categories sharing a code therefore share icons.
        synchronized (this.iconCache) {
            if (iconCache.containsKey(category.getCode())) {
                iconCache.get(category.getCode())[normal ? 0 : 1] = bitmap;
            } else {
                Bitmap[] bitmaps = new Bitmap[2];
                bitmaps[normal ? 0 : 1] = bitmap;
                iconCache.put(category.getCode(), bitmaps);
            }
        }
    }

    public static MapManager getInstance() {
        return instance;
    }

    private void indexPois(BuildingInfo buildingInfo) {

        for (Poi poi : buildingInfo.getIndoorPOIs()) {
            if (poi.getCategory() != null) {
                // The first POI of each code creates that code's map and adds its category to
                // categories once, so the list holds one entry per code however many POIs use it.
                if (!poisByCategory.containsKey(poi.getCategory().getCode())) {
                    poisByCategory.put(poi.getCategory().getCode(), new HashMap<String, Poi>());
                    categories.add(poi.getCategory());
                }
                // POIs are keyed by identifier, so a later POI with the same identifier in the
                // same category replaces the earlier one.
                poisByCategory.get(poi.getCategory().getCode()).put(poi.getIdentifier(), poi);
            }
        }

        // Sorts by code in natural String order, with null codes placed ahead of non-null ones.
        Collections.sort(categories, new Comparator<PoiCategory>() {
            @Override
            public int compare(PoiCategory category, PoiCategory other) {
                if (category.getCode() == null) {
                    return -1;
                }
                if (other.getCode() == null) {
                    return 1;
                }
                if (category.getCode().equals(other.getCode())) {
                    return 0;
                }
                return category.getCode().compareTo(other.getCode());
            }
        });
        if (categories.size() > 0) {
            PoiIconLoader.IconsCallback iconsCallback = new PoiIconLoader.IconsCallback() {
                @Override
                public void onLoaded(Map<PoiCategory, PoiIconLoader.IconPair> iconPairs) {
                    for (Map.Entry<PoiCategory, PoiIconLoader.IconPair> entry : iconPairs.entrySet()) {
                        storeIcon(entry.getKey(), true, entry.getValue().getNormalIcon());
                        storeIcon(entry.getKey(), false, entry.getValue().getSelectedIcon());
                    }
                    callback.onReady();
                    ready.set(true);
                }

                @Override
                public void onError(String error) {
                    // reset cancels the other helpers and empties the collections before the error
                    // is reported.
                    reset();
                    callback.onError(error);
                }
            };
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // The icon edge is ten percent of the screen width in pixels, found in two integer
            // steps: width 1080 gives 1080 / 100 = 10, then 10 * 10 = 100; width 1079 also gives
            // 100.
            int ten_percent = (width / 100) * 10;
            iconLoader.loadIcons(categories, ten_percent, iconsCallback);
        } else {
            // With no categorised POIs, no icons are requested and onReady is reported at once.
            callback.onReady();
        }
    }

    public void loadBuilding(Activity activity, final String buildingId, MapCallback callback) {
        this.activity = activity;
        // The same building is already fully loaded, so readiness is reported at once; this branch
        // neither resets anything nor replaces the stored callback.
        if (ready.get() && buildingInfo != null && buildingInfo.getBuilding().getIdentifier().equals(buildingId)) {
            callback.onReady();
            return;
        }
        this.callback = callback;
        // Cancelling the previous load's helpers first stops their pending results, which call
        // MapManager.this.callback, from feeding this new load.
        this.reset();
        this.floors = new ArrayList<>();
        this.categories = new ArrayList<>();
        this.iconCache = new HashMap<>();
        this.poisByCategory = new HashMap<>();
        this.eventsByFloor = new HashMap<>();
        buildingInfoFetcher = new BuildingInfoFetcher();
        floorMapLoader = new FloorMapLoader();
        iconLoader = new PoiIconLoader();
        buildingListFetcher = new BuildingListFetcher();
        buildingListFetcher.fetchBuildings(activity, new BuildingListFetcher.BuildingListCallback() {
            @Override
            public void onFailed() {
                // Reached when the connection check before the list request fails; an SDK failure
                // arrives through onError with a message instead.
                MapManager.this.callback.onFailed();
            }

            @Override
            public void onLoaded(List<Building> buildings) {
                Building building = null;
                // The loop does not break, so if several buildings share the identifier the last
                // one wins.
                for (Building b : buildings) {
                    if (buildingId.equals(b.getIdentifier())) {
                        building = b;
                    }
                }
                if (building != null) {
                    buildingInfoFetcher.fetchBuildingInfo(activity, building, new BuildingInfoFetcher.BuildingInfoCallback() {
                        @Override
                        public void onFailed() {
                            reset();
                            MapManager.this.callback.onFailed();
                        }

                        @Override
                        public void onLoaded(BuildingInfo buildingInfo) {
                            MapManager.this.buildingInfo = buildingInfo;
                            for (ZaltarenEvent event : buildingInfo.getEvents()) {
                                // Only events whose category custom field equals navigation are
                                // grouped; calling equals on the literal means an event without
                                // that field is simply skipped.
                                if ("navigation".equals(event.getCustomFields().get("category"))) {
                                    String floorId = String.valueOf(event.getFloor_id());
                                    if (!eventsByFloor.containsKey(floorId)) {
                                        eventsByFloor.put(floorId, new HashSet<ZaltarenEvent>());
                                    }
                                    eventsByFloor.get(floorId).add(event);
                                }
                            }
                            applyBuildingInfo(buildingInfo);
                        }

                        @Override
                        public void onError(String error) {
                            reset();
                            MapManager.this.callback.onError(error);
                        }
                    });
                    // Set as soon as the info request has been started, from the list entry,
                    // without waiting for the info to arrive.
                    defaultFloor = MapUtils.getDefaultFloor(building);
                } else {
                    reset();
                    MapManager.this.callback.onError("Building not found");
                }
            }

            @Override
            public void onError(String error) {
                MapManager.this.callback.onError(error);
            }
        });

    }

    public void reset() {
        this.ready.set(false);
        if (buildingListFetcher != null) {
            // Cancelling nulls each helper's callback, so a response still on its way is dropped
            // when it arrives.
            buildingListFetcher.cancel();
        }
        if (buildingInfoFetcher != null) {
            buildingInfoFetcher.cancel();
        }
        if (iconLoader != null) {
            iconLoader.cancel();
        }
        if (floorMapLoader != null) {
            floorMapLoader.cancel();
        }
        clearData();
    }

    public void clearData() {
        this.floors = new ArrayList<>();
        this.categories = new ArrayList<>();
        this.iconCache = new HashMap<>();
        this.poisByCategory = new HashMap<>();
        // The three helpers are set to null, so only a later loadBuilding recreates
        // floorMapLoader; buildingListFetcher and eventsByFloor keep their values.
        this.buildingInfoFetcher = null;
        this.floorMapLoader = null;
        this.iconLoader = null;
        this.buildingInfo = null;
        this.defaultFloor = 0;
    }

    public PoiCategory findCategory(String categoryCode) {
        for (PoiCategory category : categories) {
            if (category.getCode() != null && category.getCode().equals(categoryCode)) {
                return category;
            }
        }
        return null;
    }

    public Bitmap getIcon(PoiCategory category, boolean normal) {
        // Expects a category whose icons have been stored; for an unknown code the map lookup
        // yields null and indexing it throws NullPointerException.
        return this.iconCache.get(category.getCode())[normal ? 0 : 1];
    }

    public List<PoiCategory> getCategories() {
        return categories;
    }

    public int getDefaultFloor() {
        return this.defaultFloor;
    }

    public Set<ZaltarenEvent> getEventsForFloor(String floorId) {
        // Returns null, not an empty set, for a floor with no navigation events; the key must
        // match the String.valueOf form used when grouping.
        return this.eventsByFloor.get(floorId);
    }

    public Floor getFloorByNumber(int floorNumber) {
        for (Floor floor : floors) {
            if (floor.getFloor() == floorNumber) {
                return floor;
            }
        }
        return null;
    }

    public Floor getFloorById(String floorIdentifier) {
        for (Floor floor : floors) {
            if (floor.getIdentifier().equals(floorIdentifier)) {
                return floor;
            }
        }
        return null;
    }

    public int indexOfFloor(Floor floor) {
        // Position in the list sorted highest floor first, or -1 if absent; in floors 2, 0, -1,
        // floor 2 is at index 0.
        return floors.indexOf(floor);
    }

    public List<Floor> getFloors() {
        // Returns the live list: applyBuildingInfo clears and refills it in place, but clearData
        // swaps in a new one, so a reference kept across a reset stops following the manager.
        return floors;
    }

    public BuildingInfo getBuildingInfo() {
        return buildingInfo;
    }

    /**
     * Requires a loadBuilding that created floorMapLoader and no reset since.
     */
    public void loadFloorMap(FloorMapLoader.FloorMapCallback floorMapCallback, int floor) {
        Floor floorObject = getFloorByNumber(floor);
        if (floorObject != null) {
            floorMapLoader.load(floorObject, floorMapCallback);
        } else {
            floorMapCallback.onError("Floor not found");
        }
    }

    public Poi findPoi(String identifier) {
        // Scans each category's map and returns the first hit, or null when no category has the
        // identifier.
        for (Map<String, Poi> elementMap : poisByCategory.values()) {
            if (elementMap.containsKey(identifier)) {
                return elementMap.get(identifier);
            }
        }
        return null;
    }

    public Map<String, Poi> getPoiMap(String category) {
        // Returns a copy, so callers can change it without touching the index; an unknown code
        // gives an empty map.
        Map<String, Poi> indexed = new HashMap<>();
        Map<String, Poi> poiMap = poisByCategory.get(category);
        if (poiMap != null) {
            indexed.putAll(poiMap);
        }
        return indexed;
    }

    public Set<Poi> getPoiSet(PoiCategory category) {
        Set<Poi> pois = new HashSet<>();
        if (category != null) {
            Map<String, Poi> poiMap = poisByCategory.get(category.getCode());
            if (poiMap != null) {
                pois.addAll(poiMap.values());
            }
        }
        return pois;
    }

    public void applyBuildingInfo(BuildingInfo buildingInfo) {
        floors.clear();
        for (Floor floor : buildingInfo.getFloors()) {
            floors.add(floor);
        }
        // Descending by floor number: floors 0, 2 and -1 become 2, 0, -1.
        Collections.sort(floors, new Comparator<Floor>() {
            @Override
            public int compare(Floor floor, Floor other) {
                return Integer.compare(other.getFloor(), floor.getFloor());
            }
        });
        // indexPois runs once the floors are in place, and it is the step that finally reports
        // onReady or onError.
        indexPois(buildingInfo);
    }

    public interface MapCallback {
        void onReady();

        void onFailed();

        void onError(String error);
    }
}
