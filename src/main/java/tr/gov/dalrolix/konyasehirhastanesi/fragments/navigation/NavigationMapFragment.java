package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import app.map.model.FloorImage;
import app.map.model.PoiMarker;
import app.map.model.ResourceEntry;
import app.map.util.MapUtils;
import app.zaltaren.map.FloorMapLoader;
import app.zaltaren.map.MapManager;
import app.zaltaren.map.RouteLoader;
import com.orhanobut.hawk.Hawk;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Bounds;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.navigation.NavigationRequest;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.activities.NavigationActivity;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.EResourceType;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.BuildingInfoEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.FloorEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.IntegerEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.NavigationPageEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiDetailEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiSelectedEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PositionEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.RouteEvent;

/**
 * The map calls back into onMapReady once getMapAsync in setupViews completes. Marker taps reach
 * onMarkerClick, which only acts on markers whose tag is a Poi.
 */
public class NavigationMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    static final String TAG = NavigationMapFragment.class.getSimpleName();

    /**
     * Request code passed to requestPermissions when the microphone permission is missing.
     * onRequestPermissionsResult only reacts to this code; any other code falls through to the
     * empty default branch.
     */
    private static final int SOUND_SEARCH_PERMISSION = 6;

    ImageButton searchButton;

    ImageButton cancelButton;

    /**
     * Set only by newInstance, not through fragment arguments. It supplies location state,
     * geofences, text-to-speech and the TTS state used across the class.
     */
    NavigationActivity activity;
    /**
     * Chooses the customFields key for display names (language.toString()), the "keywords_" +
     * locale key for search keywords, the locale for lowercasing and collation, and the speech
     * recognition language.
     */
    ELanguage language;
    /**
     * Created in setupViews. Its loadRouteFromLocation and loadRouteFromPoint calls report back
     * through RouteLoader.RouteCallback, and showFloor cancels it whenever a floor finishes
     * loading.
     */
    RouteLoader routeCreator;
    ImageButton soundSearchButton;
    private ImageButton whereAmIButton;
    private ImageButton navigatorButton;
    private TextView headerText;
    private View headerContainer;
    /**
     * One-shot position request. onLocationUpdate and resetNavigation copy it and null the field
     * before calling it, so each assigned listener runs at most once. Assigning a new listener
     * drops the previous one unrun, and showFloor and startFloorNavigation drop it deliberately by
     * setting null.
     */
    PositionListener locationCallback;
    /**
     * Read once by fitBuildingBounds and cleared there before the lookup, so a later
     * BuildingInfoEvent does not navigate to the same POI again.
     */
    private String initialPoiIdentifier;
    /**
     * Camera target for moveCameraToDefault, used at the end of onMapReady before any building
     * overlay has been placed.
     */
    private double startLatitude;
    private double startLongitude;

    /**
     * Sets zoom Levels for camera transformations.
     */
    public float minZoom = 14.0F, navigationZoom = 18.5F, normalZoom = 17.5F;

    /**
     * Instance for displaying dialog.
     */
    Dialog dialog = null;

    /**
     * Map representation (Google Maps).
     */
    GoogleMap googleMap;

    /**
     * State of Google Maps Android API related objects.
     */
    private AtomicBoolean mapReady = new AtomicBoolean(false);
    /**
     * Runs MarkerAnimationTask steps on the thread that created the fragment. animationRunnable
     * keeps the latest task so animateMarkerTo can cancel it before starting a new glide.
     */
    private Handler animationHandler = new Handler();
    private Runnable animationRunnable;
    /**
     * Drives the route line patterns of floorMarkers. removeFloorMarkers and onDestroy stop it.
     */
    private Handler patternHandler = new Handler();

    /**
     * Location target, which can be specified before the map is ready.
     */
    Object pendingTarget = null;

    /**
     * Current displayed BuildingInfo (on the Google Map overlay).
     */
    private BuildingInfo buildingInfo = null;

    /**
     * Current floor overlay (on the Google Map).
     */
    private GroundOverlay buildingOverlay;
    /**
     * Route polylines keyed by floor identifier, as delivered by RouteLoader. showFloorMarkers
     * draws only the entry for the shown floor. showFloor and onMapReady clear it, which ends
     * route display.
     */
    Map<String, List<PolylineOptions>> floorPolylines;
    /**
     * Polylines currently on the map. Each one's tag holds its pattern phase (1, 2 or 3), which
     * the ticker in showFloorMarkers advances.
     */
    private Set<Polyline> floorMarkers;
    /**
     * Markers currently on the map for the shown floor. removePoiMarkers removes them from the map
     * and empties the set, so it holds only markers of the latest showFloorPois call.
     */
    private Set<Marker> poiMarkers = new HashSet<>();
    /**
     * The user's position marker. Its tag holds the Location.Quality of the bearing its icon was
     * drawn for. It is removed and nulled on a floor change and in resetNavigation, so the next
     * same-floor update creates a fresh one.
     */
    Marker userMarker;

    /**
     * Filled in startNavigationFromLocation with one entry per route floor, each a copy of
     * MapManager's event set for that floor.
     */
    Map<String, Set<ZaltarenEvent>> floorEvents = new HashMap<>();
    /**
     * Marker specs per floor identifier. They mix route markers from RouteLoader with label
     * markers from loadCategoryPois (flagged as labels). clearFloorPoiItems drops only the labels,
     * so route markers survive a floor redraw while labels are rebuilt fresh.
     */
    Map<String, List<PoiMarker>> floorPoiItems = new HashMap<>();

    // Loading and progress icon
    private View progressView, progressContainer;

    // Currently displayed floor number
    AtomicInteger currentFloor = new AtomicInteger(0);

    // CameraState
    // 0 = waiting
    // 1 = moving program controlled
    // 2 = interrupted
    AtomicInteger cameraState = new AtomicInteger(0);

    // Line patterns
    List<PatternItem> markerPatternA = Arrays.asList((PatternItem) new Gap(5), new Gap(5), new Dot());
    /**
     * Pattern A (gap, gap, dot), pattern B and pattern C are the three rotations of one
     * gap-gap-dot sequence. Stepping A to B to C moves the dot from the third slot to the first,
     * then the second, then back to the third, so on each 500 ms tick of showFloorMarkers the dots
     * appear to travel along the route line.
     */
    List<PatternItem> markerPatternB = Arrays.asList((PatternItem) new Dot(), new Gap(5), new Gap(5));
    List<PatternItem> markerPatternC = Arrays.asList((PatternItem) new Gap(5), new Dot(), new Gap(5));

    // Whether the camera follows the user position
    boolean followUser = true;

    // Sound search
    private Handler handler;
    /**
     * Cross-fade between colorprimary and colorprimarydark, used as the recordView background
     * while listening. transitionRunnable drives it back and forth.
     */
    private TransitionDrawable recordTransition;
    private View recordView;
    /**
     * Direction of the next cross-fade. transitionRunnable flips it on every tick so that start
     * and reverse alternate.
     */
    private boolean transitionReversed = false;
    private Runnable transitionRunnable;
    /**
     * Created in setupViews and released in onDestroy. Its results arrive in SpeechListener.
     */
    private SpeechRecognizer speechRecognizer;
    private Intent speechIntent;
    /**
     * Only onEndOfSpeech, onError and onResults act; the other callbacks are left empty.
     */
    protected class SpeechListener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {
            // Stops the pulsing button and hides the record view as soon as the user stops
            // talking, before results arrive.
            hideVoiceSearchUi();
        }

        @Override
        public void onError(int error) {
            // Any recognizer error hides the voice UI and shows the same generic toast, whatever
            // the error code is.
            hideVoiceSearchUi();

            Log.d(TAG, "error = " + error);
            Toast.makeText(getActivity(), getString(R.string.info_text_sound_search_error), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onReadyForSpeech(Bundle params) {

        }

        @Override
        public void onResults(Bundle results) {
            // Candidate transcripts are tried in the order the recognizer returns them.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            // Without building data the results are ignored silently: no toast, no search.
            if (buildingInfo != null) {
                // Each candidate is first tried as a category name, then as a POI name. The first
                // candidate that matches either way ends the loop. The error toast appears only
                // when the last candidate also matches neither.
                if (matches.size() > 0) {
                    for (int i = 0; i < matches.size(); i++) {
                        // findCategoryByName returns the alphabetically first category whose first
                        // POI has a keyword starting with this transcript, or null.
                        final PoiCategory category = findCategoryByName(matches.get(i));
                        if (category != null) {
                            voiceHandled = true;

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(true);
                                    soundSearchButton.setVisibility(View.INVISIBLE);
                                }
                            });

                            // Clears the shown floor's markers before route loading starts, so old
                            // markers do not linger during the search.
                            removePoiMarkers();

                            // Recent searches are kept in Hawk under "latestSearch". get returns
                            // null before the first save. Entries are appended without removing
                            // duplicates, so repeating a search adds another entry.
                            List<ResourceEntry> latestResources = Hawk.get("latestSearch");
                            if (latestResources == null) {
                                latestResources = new ArrayList<>();
                            }
                            latestResources.add(new ResourceEntry(category.getCode(), EResourceType.POICATEGORY));
                            Hawk.put("latestSearch", latestResources);

                            // Same cameraState handshake as moveCameraToLocation. No animateCamera
                            // follows here, so the state stays at 1 or 2 until a later move's
                            // callback resets it to 0.
                            if (cameraState.get() > 0) {
                                // animation is running -> stop it
                                cameraState.set(2);

                                googleMap.stopAnimation();
                            } else {
                                cameraState.set(1);
                            }

                            // One-shot listener that picks the best POI of the spoken category.
                            // With a position it measures from the user; otherwise it measures
                            // from the main entrance. It then starts a route to that POI with
                            // accessible set to true.
                            locationCallback = new PositionListener() {
                                @Override
                                public void onConnectionFailed() {
                                    // The entrance is whichever entry the "mainentrance" map's
                                    // iterator yields first; an empty map would make next() throw.
                                    Poi targetPoi = null;
                                    Building building = buildingInfo.getBuilding();
                                    Map<String, Poi> poiMap = MapManager.getInstance().getPoiMap("mainentrance");
                                    Poi entrance = null;

                                    if (building != null && poiMap != null) {
                                        entrance = poiMap.values().iterator().next();
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.toast_text_navigation_route_cannotcreate), Toast.LENGTH_SHORT).show();

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showProgress(false);
                                            }
                                        });
                                    }

                                    // Choice rule: POIs on the reference floor win over all
                                    // others, and among them the nearest wins. Off that floor, a
                                    // candidate replaces the current pick when its floor number is
                                    // strictly closer, or when it shares the pick's floor and is
                                    // nearer. Example: entrance on floor 0, POIs A (floor 2), B
                                    // (floor 1), C (floor 0, 40 m), D (floor 0, 25 m). A starts; B
                                    // wins with a gap of 1 versus 2; C wins by being on floor 0; D
                                    // beats C with 25 m against 40 m. The result is D.
                                    if (entrance != null) {
                                        double distance = 0;

                                        for (Poi poi : MapManager.getInstance().getPoiSet(category)) {
                                            if (targetPoi == null) {
                                                // Initialize
                                                distance = MapUtils.distanceBetween(entrance.getPosition(), poi.getPosition());
                                                targetPoi = poi;
                                            } else if (targetPoi.getFloorIdentifier().equals(entrance.getFloorIdentifier())) {
                                                // Determine next POI
                                                if (poi.getFloorIdentifier().equals(entrance.getFloorIdentifier())) {
                                                    Double tmpDistance = MapUtils.distanceBetween(entrance.getPosition(), poi.getPosition());

                                                    if (tmpDistance < distance) {
                                                        targetPoi = poi;
                                                        distance = tmpDistance;
                                                    }
                                                }
                                            } else {
                                                if (poi.getFloorIdentifier().equals(entrance.getFloorIdentifier())) {
                                                    targetPoi = poi;
                                                    distance = MapUtils.distanceBetween(entrance.getPosition(), poi.getPosition());
                                                } else if (poi.getFloorIdentifier().equals(targetPoi.getFloorIdentifier())) {
                                                    // May have different distance
                                                    Double tmpDistance = MapUtils.distanceBetween(entrance.getPosition(), poi.getPosition());

                                                    if (tmpDistance < distance) {
                                                        targetPoi = poi;
                                                        distance = tmpDistance;
                                                    }
                                                } else {
                                                    // POI is on different floor
                                                    int iTargetFloor = MapManager.getInstance().getFloorById(targetPoi.getFloorIdentifier()).getFloor();
                                                    int iEntranceFloor = MapManager.getInstance().getFloorById(entrance.getFloorIdentifier()).getFloor();
                                                    int iPoiFloor = MapManager.getInstance().getFloorById(poi.getFloorIdentifier()).getFloor();

                                                    // Only floor-number gaps are compared here, not
                                                    // distance. On a tie the earlier POI is kept, so
                                                    // with the entrance on floor 0, a POI on floor 1
                                                    // seen first stays ahead of one on floor -1.
                                                    if (Math.abs(iEntranceFloor - iTargetFloor) > Math.abs(iEntranceFloor - iPoiFloor)) {
                                                        targetPoi = poi;
                                                        distance = MapUtils.distanceBetween(entrance.getPosition(), poi.getPosition());
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // An empty category leaves targetPoi null and no route starts.
                                    if (targetPoi != null) {
                                        navigateFromMainEntrance(targetPoi, true);
                                    }
                                }

                                @Override
                                public void onUserOutsideBuilding() {
                                    // A user outside the building gets a toast, then the
                                    // entrance-based search.
                                    Toast.makeText(getActivity(), getString(R.string.toast_text_navigation_location_notinbuilding), Toast.LENGTH_SHORT).show();
                                    onConnectionFailed();
                                }

                                @Override
                                public void onPositionUpdate(Location location) {
                                    // Same choice rule as onConnectionFailed, but measured from
                                    // the user's position and floor instead of the main entrance.
                                    Poi targetPoi = null;
                                    double distance = 0;

                                    for (Poi poi : MapManager.getInstance().getPoiSet(category)) {
                                        if (targetPoi == null) {
                                            // Initialize
                                            distance = MapUtils.distanceBetween(location.getPosition(), poi.getPosition());
                                            targetPoi = poi;
                                        } else if (targetPoi.getFloorIdentifier().equals(location.getFloorIdentifier())) {
                                            // Determine next POI
                                            if (poi.getFloorIdentifier().equals(location.getFloorIdentifier())) {
                                                Double tmpDistance = MapUtils.distanceBetween(location.getPosition(), poi.getPosition());

                                                if (tmpDistance < distance) {
                                                    targetPoi = poi;
                                                    distance = tmpDistance;
                                                }
                                            }
                                        } else {
                                            if (poi.getFloorIdentifier().equals(location.getFloorIdentifier())) {
                                                targetPoi = poi;
                                                distance = MapUtils.distanceBetween(location.getPosition(), poi.getPosition());
                                            } else if (poi.getFloorIdentifier().equals(targetPoi.getFloorIdentifier())) {
                                                // May have different distance
                                                Double tmpDistance = MapUtils.distanceBetween(location.getPosition(), poi.getPosition());

                                                if (tmpDistance < distance) {
                                                    targetPoi = poi;
                                                    distance = tmpDistance;
                                                }
                                            } else {
                                                // POI is on different floor
                                                int iTargetFloor = MapManager.getInstance().getFloorById(targetPoi.getFloorIdentifier()).getFloor();
                                                int iUserFloor = MapManager.getInstance().getFloorById(location.getFloorIdentifier()).getFloor();
                                                int iPoiFloor = MapManager.getInstance().getFloorById(poi.getFloorIdentifier()).getFloor();

                                                if (Math.abs(iUserFloor - iTargetFloor) > Math.abs(iUserFloor - iPoiFloor)) {
                                                    targetPoi = poi;
                                                    distance = MapUtils.distanceBetween(location.getPosition(), poi.getPosition());
                                                }
                                            }
                                        }
                                    }

                                    if (targetPoi != null) {
                                        // startNavigationFromLocation falls back to
                                        // navigateFromMainEntrance for the same POI if route
                                        // calculation reports an error.
                                        startNavigationFromLocation(location, targetPoi, true);
                                    }
                                }
                            };

                            // Without running location updates, no onLocationUpdate would ever
                            // consume the listener. So the field is cleared first and the failure
                            // path runs at once, which means a later update cannot run it a second
                            // time.
                            if (!activity.isLocationRunning()) {
                                // If no location is provided directly run callback
                                PositionListener tmp = locationCallback;
                                locationCallback = null;
                                tmp.onConnectionFailed();
                            }

                            // A category match always ends the search, so later transcripts are
                            // not tried as POI names.
                            if (voiceHandled) {
                                break;
                            }
                        } else {
                            // POI name lookup searches only POIs of the "search" category.
                            Poi poi = findPoiByName(matches.get(i));
                            if (poi != null) {
                                List<ResourceEntry> latestResources = Hawk.get("latestSearch");
                                if (latestResources == null) {
                                    latestResources = new ArrayList<>();
                                }
                                latestResources.add(new ResourceEntry(poi.getIdentifier(), EResourceType.POI));
                                Hawk.put("latestSearch", latestResources);

                                // A spoken POI is routed with accessible set to true, the same as
                                // spoken categories.
                                navigateToPoi(poi, true);
                                break;
                            } else {
                                // Misses on earlier candidates are silent; the toast shows only
                                // once the final candidate has failed.
                                if (i == (matches.size() - 1)) {
                                    Toast.makeText(getActivity(), getString(R.string.info_text_sound_search_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

    }

    /**
     * Get references to views.
     */
    private void setupViews(View rootView) {
        // The spinner gets a higher Z (1500) than its dimming container (1400), so it draws above
        // the container and the map UI.
        progressView = rootView.findViewById(R.id.progress);
        progressView.setZ(1500);

        progressContainer = rootView.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        headerContainer = rootView.findViewById(R.id.container_header);
        headerText = (TextView) rootView.findViewById(R.id.textViewFragmentHeader);
        cancelButton = (ImageButton) rootView.findViewById(R.id.imageButton_cancel);
        // In route state (3) it stops speech and SDK navigation, flattens the camera and clears
        // the route highlight. In POI detail state (2) it closes the detail. In every state it
        // then reloads the current floor through showFloor, which resets mapState to 1 and drops
        // route data.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NavigationMapFragment.this.mapState.get() == 3) {
                    NavigationMapFragment.this.activity.stopSpeech();

                    // Stop navigator
                    if (ZaltarenSdk.navigationManager().isRunning()) {
                        ZaltarenSdk.navigationManager().removeUpdates();
                    }

                    // Starts from the current camera so target, zoom and bearing are kept, and
                    // only the tilt goes back to 0.
                    CameraPosition.Builder builder = CameraPosition.builder(googleMap.getCameraPosition());
                    builder.tilt(0f); // tilt
                    CameraPosition position = builder.build();

                    if (cameraState.get() > 0) {
                        // animation is running -> stop it
                        cameraState.set(2);

                        googleMap.stopAnimation();
                    } else {
                        cameraState.set(1);
                    }

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            if (cameraState.get() == 1) {
                                cameraState.set(0);
                            }
                        }

                        @Override
                        public void onFinish() {
                            cameraState.set(0);
                        }
                    });

                    // Remove route highlight
                    EventBus.getDefault().post(new RouteEvent());
                } else if (NavigationMapFragment.this.mapState.get() == 2) {
                    EventBus.getDefault().post(new PoiDetailEvent());
                }

                // Reloads the same floor number. Its callback cancels route loading and clears the
                // route polylines and markers.
                showFloor(currentFloor.get(), null);
            }
        });

        // Route calculation
        routeCreator = new RouteLoader();

        // These are created here, not at declaration. onMapReady clears them, and that works only
        // because getMapAsync is requested further down in this same method, so they exist before
        // the map callback.
        floorPolylines = new HashMap<String, List<PolylineOptions>>();
        floorMarkers = new HashSet<Polyline>();

        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.imageButton_back);
        searchButton = (ImageButton) rootView.findViewById(R.id.imageButton_search);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Return to the home activity
                EventBus.getDefault().post(new NavigationPageEvent(NavigationPageEvent.NavigationPages.MAINACTIVITY));
            }
        });
        // Leaves route or POI detail state the same way the cancel button does, but without the
        // camera reset or floor reload, then switches the activity to the search page.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NavigationMapFragment.this.mapState.get() == 3) {
                    NavigationMapFragment.this.activity.stopSpeech();

                    // Stop navigator
                    if (ZaltarenSdk.navigationManager().isRunning()) {
                        ZaltarenSdk.navigationManager().removeUpdates();
                    }

                    // Remove route highlight
                    EventBus.getDefault().post(new RouteEvent());
                } else if (NavigationMapFragment.this.mapState.get() == 2) {
                    EventBus.getDefault().post(new PoiDetailEvent());
                }

                NavigationMapFragment.this.activity.stopSpeech();

                EventBus.getDefault().post(new NavigationPageEvent(NavigationPageEvent.NavigationPages.SEARCH));
            }
        });

        // The building may already be known, because EventBus registration happens in onCreate,
        // before the view exists. onMessage(BuildingInfoEvent) updates these views only once the
        // map is ready, so this branch covers an event that arrived earlier.
        if (buildingInfo != null) {
            searchButton.setVisibility(View.VISIBLE);
            headerContainer.setVisibility(View.VISIBLE);
            headerText.setText(buildingInfo.getBuilding().getCustomFields().get(language.toString()));
        }

        // The spinner stays until the first showBuildingOverlay calls showProgress(false). The map
        // arrives later in onMapReady.
        showProgress(true);
        ((SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(this);

        // Sound search
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
        // Free-form recognition with the app language. startListening is called on each button
        // press with this same intent.
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The recognition language follows the app language's Locale as a BCP-47 tag such as
        // en-US.
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.getLocale().toLanguageTag());
        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());

        SpeechListener listener = new SpeechListener();
        speechRecognizer.setRecognitionListener(listener);

        soundSearchButton = (ImageButton) rootView.findViewById(R.id.image_button_sound_search);
        recordView = rootView.findViewById(R.id.record_view);

        // The two background colors the record view fades between while listening.
        ColorDrawable[] color = {new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorprimary)), new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorprimarydark))};
        recordTransition = new TransitionDrawable(color);
        // Each tick starts a 1000 ms fade in the opposite direction and reschedules itself 1000 ms
        // later, so the background keeps pulsing until hideVoiceSearchUi or onPause removes the
        // runnable. It posts to the handler field, which a button press replaces.
        transitionRunnable = new Runnable() {
            @Override
            public void run() {
                if (transitionReversed) {
                    recordTransition.startTransition(1000);
                    handler.postDelayed(transitionRunnable, 1000);
                    transitionReversed = false;
                } else {
                    recordTransition.reverseTransition(1000);
                    handler.postDelayed(transitionRunnable, 1000);
                    transitionReversed = true;
                }
            }
        };

        // Only ACTION_DOWN acts. Returning false leaves the touch unconsumed. Listening goes on
        // until the recognizer ends speech or reports an error, not until the finger lifts.
        soundSearchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // When the permission is missing, the request is made and listening does
                        // not start; the user must press again after granting.
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            // Request Record Audio
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, SOUND_SEARCH_PERMISSION);
                            break;
                        } else {
                            // Set visibility
                            recordView.setVisibility(View.VISIBLE);

                            // Set background transition
                            recordView.setBackground(recordTransition);
                            recordTransition.startTransition(1000);

                            // A new Handler for each press. hideVoiceSearchUi and onPause remove
                            // the runnable from whichever handler this field holds at that moment.
                            handler = new Handler();
                            handler.postDelayed(transitionRunnable, 1000);

                            // Set animation
                            ScaleAnimation anim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, soundSearchButton.getMeasuredWidth() / 2, soundSearchButton.getMeasuredHeight() / 2);
                            anim.setRepeatCount(Animation.INFINITE);
                            anim.setRepeatMode(Animation.REVERSE);
                            anim.setDuration(500);

                            soundSearchButton.startAnimation(anim);

                            //Start listening
                            speechRecognizer.startListening(speechIntent);

                            hideKeyboard();
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }

                return false;
            }
        });

        // Turns following back on and shrinks the button to scale 0. Callers elsewhere pass
        // !followUser, so the button shows only while following is off.
        navigatorButton = (ImageButton) rootView.findViewById(R.id.image_button_navigator);
        navigatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start following user
                followUser = true;
                animateNavigatorButton(false);
            }
        });
        whereAmIButton = (ImageButton) rootView.findViewById(R.id.image_button_whereami);
        // The tap only stores a listener. The area check runs when the next position reaches
        // onLocationUpdate; if location is not running, nothing happens.
        whereAmIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check whether users is on a area
                locationCallback = new PositionListener() {
                    @Override
                    public void onConnectionFailed() {
                        Log.d(TAG, "connection failed");
                    }

                    @Override
                    public void onUserOutsideBuilding() {
                        Log.d(TAG, "user not in building");
                    }

                    @Override
                    public void onPositionUpdate(Location location) {
                        GeometryFactory geometryFactory = new GeometryFactory();

                        // Geofences are grouped by floor identifier, and only those whose
                        // "category" custom field is "area" are tested.
                        Set<Geofence> geofences = activity.getGeofences().get(location.getFloorIdentifier());
                        if (geofences != null) {
                            for (Geofence geofence : geofences) {
                                if ("area".equals(geofence.getCustomFields().get("category"))) {
                                    // Create area polygon; JTS needs a closed ring, so the first point is repeated at the end
                                    org.locationtech.jts.geom.Coordinate[] points = new org.locationtech.jts.geom.Coordinate[geofence.getPolygonPoints().size() + 1];
                                    for (int i = 0; i < geofence.getPolygonPoints().size(); i++) {
                                        Point point = geofence.getPolygonPoints().get(i);

                                        // Both the polygon and the user point use cartesian x/y,
                                        // not latitude/longitude, so they are compared in the same
                                        // plane.
                                        points[i] = new org.locationtech.jts.geom.Coordinate(point.getCartesianCoordinate().getX(), point.getCartesianCoordinate().getY());
                                    }

                                    points[points.length - 1] = points[0];
                                    Polygon polygon = geometryFactory.createPolygon(points);

                                    // Check if user inside polygon
                                    if (geometryFactory.createPoint(new org.locationtech.jts.geom.Coordinate(location.getCartesianCoordinate().getX(), location.getCartesianCoordinate().getY())).within(polygon)) {
                                        // User inside area
                                        String area = geofence.getCustomFields().get(language.toString());
                                        // JTS within() needs the point strictly inside, so a user
                                        // exactly on the border is not reported. Overlapping areas
                                        // each produce their own toast and spoken name.
                                        Toast.makeText(getActivity(), area, Toast.LENGTH_LONG).show();

                                        // A TTS state of 2 is reset to 0 before speaking, the same
                                        // step onMessage(PositionEvent) takes.
                                        if (activity.getTtsState().get() == 2) {
                                            activity.getTtsState().set(0);
                                        }

                                        activity.speak(area, 0);
                                    }
                                }
                            }
                        }
                    }
                };
            }
        });
    }

    /**
     * Animate camera to new location.
     */
    private void moveCameraToLocation(Location location, float bearing, float zoom, int tilt) {
        // Move camera to start position
        CameraPosition.Builder builder = CameraPosition.builder(googleMap.getCameraPosition());
        // Callers pass normalZoom or navigationZoom as zoom.
        builder.target(new LatLng(location.getPosition().getCoordinate().getLatitude(), location.getPosition().getCoordinate().getLongitude()));
        builder.zoom(zoom); // zoom
        builder.bearing(bearing); // rotation
        // Callers pass tilt 0 with normalZoom in standard view and tilt 45 with navigationZoom in
        // route view.
        builder.tilt(tilt); // tilt
        CameraPosition cameraPosition = builder.build();

        // cameraState is shared by every camera move in this class. A move that starts while the
        // state is 1 or 2 sets it to 2 before stopAnimation(); otherwise it sets 1. Callback onCancel() resets the
        // state to 0 only from 1, and onFinish() resets it from any value, so after a 2 only onFinish() brings
        // it back to 0.
        if (cameraState.get() > 0) {
            // animation is running -> stop it
            cameraState.set(2);

            googleMap.stopAnimation();
        } else {
            cameraState.set(1);
        }

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                if (cameraState.get() == 1) {
                    cameraState.set(0);
                }
            }

            @Override
            public void onFinish() {
                cameraState.set(0);
            }
        });
    }

    /**
     * Shows/Hides the progress UI and hides the keyboard.
     */
    final void showProgress(final boolean show) {
        // The system's short animation duration is used for the container fade.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Showing: the spinner appears, and the container is set GONE, fades toward 0.5 alpha,
        // then becomes VISIBLE when the fade ends. Hiding: the spinner goes, and the container is
        // made VISIBLE, fades to 0, then becomes GONE.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(show ? 0.5F : 0.0F).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        // Same keyboard hiding as hideKeyboard, so every spinner change also closes the soft
        // keyboard.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Stops the pulse and the colour cycle and hides the record view. recordTransition keeps
     * whatever colour it had reached.
     */
    private void hideVoiceSearchUi() {
        soundSearchButton.clearAnimation();
        recordView.setVisibility(View.GONE);

        if (transitionRunnable != null) {
            handler.removeCallbacks(transitionRunnable);
        }
    }

    /**
     * Move camera to default position.
     */
    private void moveCameraToDefault() {
        // Move camera to start position
        CameraPosition.Builder builder = CameraPosition.builder(googleMap.getCameraPosition());
        // Uses the coordinates passed to newInstance. normalZoom may already hold the building's
        // zoom_level_normal if BuildingInfoEvent came first.
        builder.target(new LatLng(startLatitude, startLongitude));
        builder.zoom(normalZoom);
        builder.bearing(0);
        builder.tilt(0);
        CameraPosition cameraPosition = builder.build();

        if (cameraState.get() > 0) {
            // animation is running -> stop it
            cameraState.set(2);

            googleMap.stopAnimation();
        } else {
            cameraState.set(1);
        }

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                if (cameraState.get() == 1) {
                    cameraState.set(0);
                }
            }

            @Override
            public void onFinish() {
                cameraState.set(0);
            }
        });
    }

    /**
     * Moves a marker in a straight line over 91 positions (steps 0 to 90), posted 10 ms apart,
     * about 0.9 s in all. Example: from latitude 0 toward 0.0009 the step is 0.00001, so step 45
     * sits at 0.00045 and step 90 at the end.
     */
    private class MarkerAnimationTask implements Runnable {
        Marker marker;
        LatLng from;
        double latStep;
        double lngStep;

        int step = 0;

        @Override
        public void run() {
            double lat = from.latitude + (latStep * step);
            double lng = from.longitude + (lngStep * step);

            // Update location marker
            marker.setPosition(new LatLng(lat, lng));

            // After step 90 the task stops reposting, leaving the marker at the end point.
            if (step < 90) {
                step++;

                animationHandler.postDelayed(this, 10);
            }
        }
    }

    /**
     * Only one glide runs at a time. The caller passes the marker's current position as start, so
     * a glide cut short continues from where the marker is.
     */
    final void animateMarkerTo(final Marker marker, LatLng start, LatLng end) {
        if (animationRunnable != null) {
            animationHandler.removeCallbacks(animationRunnable);
        }

        // Dividing by 90 gives a per-step offset that MarkerAnimationTask multiplies by steps 0 to
        // 90, reaching the end exactly at step 90.
        double latStep = (end.latitude - start.latitude) / 90f;
        double lngStep = (end.longitude - start.longitude) / 90f;

        MarkerAnimationTask runnable = new MarkerAnimationTask();
        runnable.marker = marker;
        runnable.from = start;
        runnable.latStep = latStep;
        runnable.lngStep = lngStep;

        animationRunnable = runnable;
        animationHandler.post(runnable);
    }

    final void onFloorChanged() {
    }

    /**
     * Move camera to view the whole building.
     */
    private void fitBuildingBounds() {
        // Adjust google map to building size
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The south-east and north-west corners span the building. setLatLngBoundsForCameraTarget
        // then keeps the camera centre, not the whole viewport, inside that box.
        builder.include(new LatLng(buildingInfo.getBuilding().getBounds().getSouthEast().getLatitude(), buildingInfo.getBuilding().getBounds().getSouthEast().getLongitude()));
        builder.include(new LatLng(buildingInfo.getBuilding().getBounds().getNorthWest().getLatitude(), buildingInfo.getBuilding().getBounds().getNorthWest().getLongitude()));

        googleMap.setLatLngBoundsForCameraTarget(builder.build());

        // Check if a target (POI or category) should be focused
        if (initialPoiIdentifier != null) {
            // Search POI
            Poi poi = MapManager.getInstance().findPoi(initialPoiIdentifier);
            // Cleared before use, and checked before pendingTarget. A pendingTarget set alongside
            // stays pending for the next call.
            initialPoiIdentifier = null;

            if (poi != null) {
                // A POI given at creation is routed with accessible set to false.
                navigateToPoi(poi, false);
            } else {
                // Show normal floor map
                showFloor(MapManager.getInstance().getDefaultFloor(), null);

                // POI Detail
                EventBus.getDefault().post(new PoiDetailEvent());

                // After 1 s it asks for the next position to centre the camera. followUserLocation
                // registers nothing when location is not running.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        followUserLocation(normalZoom);
                    }
                }, 1000);
            }
        } else if (pendingTarget != null) {
            // Only Poi and PoiCategory are routed; any other object falls back to the default
            // floor view.
            if (pendingTarget instanceof Poi) {
                navigateToTarget((Poi) pendingTarget, null);
            } else if (pendingTarget instanceof PoiCategory) {
                navigateToTarget(null, (PoiCategory) pendingTarget);
            } else {
                // Show normal floor map
                showFloor(MapManager.getInstance().getDefaultFloor(), null);

                // POI Detail
                EventBus.getDefault().post(new PoiDetailEvent());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        followUserLocation(normalZoom);
                    }
                }, 1000);
            }

            // Cleared only after handling, so it is applied at most once.
            pendingTarget = null;
        } else {
            // Show normal floor map
            showFloor(MapManager.getInstance().getDefaultFloor(), null);

            // POI Detail
            EventBus.getDefault().post(new PoiDetailEvent());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    followUserLocation(normalZoom);
                }
            }, 1000);
        }
    }

    /**
     * Building rotation is reduced to [0, 360) and the step direction added. Example: rotation -30
     * gives -30 % 360 = -30, then +360 = 330; a step bearing of 50 makes 380 % 360 = 20. Java's %
     * keeps the sign of the sum.
     */
    final float calculateStepBearing(RouteStep step) {
        Point from = step.getFrom();
        Point to = step.getTo();

        // Bearing
        float bearing = Double.valueOf(MapManager.getInstance().getBuildingInfo().getBuilding().getRotation().degrees()).floatValue() % 360;
        if (bearing < 0) { bearing += 360; }

        return (float) (bearing + MapUtils.computeBearing(from, to)) % 360;
    }

    /**
     * Keywords are a JSON array string stored under "keywords_" plus the locale. The query,
     * already lowercased by the caller, matches when any lowercased keyword starts with it. An
     * empty query, missing keywords or malformed JSON count as no match.
     */
    private boolean poiMatchesQuery(Set<Poi> pois, String query, Locale locale) {
        // Only the first POI of the set is checked
        for (Poi poi : pois) {
            // Read language specific keywords
            String keywords = poi.getCustomFields().get("keywords_" + language.getLocale().toString());
            if (keywords != null && !query.isEmpty()) {
                try {
                    JSONArray keywordArray = new JSONArray(keywords);

                    // Check matches ignoring capitalLetter
                    for (int i = 0; i < keywordArray.length(); i++) {
                        String keyword = (String) keywordArray.get(i);

                        // Prefix test on the keyword: "pharm" matches "Pharmacy", but "pharmacy
                        // near" does not, because the keyword would have to start with the whole
                        // query.
                        if (keyword.toLowerCase(locale).startsWith(query)) {
                            return true;
                        }
                    }
                } catch (JSONException exception) {

                }
            }

            break;
        }

        return false;
    }

    /**
     * Removes the floor overlay from the google map instance.
     */
    private void removeBuildingOverlay() {
        // The field keeps the removed overlay. onLocationUpdate's null check therefore treats it
        // as present; only onMapReady sets the field to null.
        if (buildingOverlay != null) {
            buildingOverlay.remove();
        }
    }

    /**
     * Removes all floor markers.
     */
    final void removeFloorMarkers() {
        // Cancels all pending pattern ticks. showFloorMarkers starts a new ticker after redrawing,
        // so at most one ticker runs.
        patternHandler.removeCallbacksAndMessages(null);
        Iterator<Polyline> iterator = floorMarkers.iterator();
        while (iterator.hasNext()) {
            Polyline marker = iterator.next();
            marker.remove();

            // Removing through the iterator empties the set during the loop without a
            // ConcurrentModificationException.
            iterator.remove();
        }
    }

    /**
     * Removes all poi markers.
     */
    final void removePoiMarkers() {
        Iterator<Marker> iterator = poiMarkers.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            marker.remove();

            iterator.remove();
        }
    }

    /**
     * Drops only label items, which loadCategoryPois adds again on every showFloorPois. Without
     * this step, each redraw would append another full copy of every label. Floor keys with empty
     * lists remain.
     */
    private void clearFloorPoiItems() {
        Iterator<String> keyIterator = floorPoiItems.keySet().iterator();

        while (keyIterator.hasNext()) {
            String key = keyIterator.next();

            List<PoiMarker> markerList = floorPoiItems.get(key);
            Iterator<PoiMarker> listIterator = markerList.iterator();
            while (listIterator.hasNext()) {
                PoiMarker marker = listIterator.next();
                if (marker.isLabel()) { listIterator.remove(); }
            }
        }
    }

    private void hideKeyboard() {
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Calculates a route from the user's position. On success it replaces route data, loads the
     * start floor, tilts the camera toward the first step and starts SDK navigation. A route error
     * falls back to a route from the main entrance, and onFailed shows a no-connection dialog.
     */
    private void startNavigationFromLocation(final Location location, final Poi poi, final boolean accessible) {
        RouteLoader.RouteCallback callback = new RouteLoader.RouteCallback() {
            @Override
            public void onFailed() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the spinner and any earlier dialog first, so only one dialog is
                        // referenced at a time.
                        showProgress(false);

                        // Dismiss loading dialog
                        dismissDialog();

                        // Build dialog for no network connection
                        dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING);
                        ((DuoDialog) dialog).setDialogTitle(getString(R.string.dialog_header_no_internet_connection));
                        ((DuoDialog) dialog).setDescription(getString(R.string.dialog_text_no_internet_connection));
                        ((DuoDialog) dialog).setPositiveText(getString(R.string.dialog_button_ok));
                        ((DuoDialog) dialog).setNegativeVisible(false);
                        ((DuoDialog) dialog).setPositiveListener(new DuoDialog.ActionListener() {
                            @Override
                            public void onAction() {
                                // hide() keeps the dialog object. It is released when
                                // dismissDialog runs in onPause, onStop, onDetach or before the
                                // next dialog.
                                dialog.hide();
                            }
                        });

                        // Show pop up
                        dialog.show();
                    }
                });
            }

            @Override
            public void onRouteReady(Point from, Map<String, List<PolylineOptions>> polylines, Map<String, List<MarkerOptions>> floorMarkers, Route route) {
                // Old route data is cleared before copying. putAll copies the map entries, but the
                // lists inside are the ones RouteLoader built.
                floorPolylines.clear();
                floorEvents.clear();

                floorPolylines.putAll(polylines);

                Iterator<String> iterator = floorPolylines.keySet().iterator();

                while (iterator.hasNext()) {
                    String floorIdentifier = iterator.next();

                    // Copy events into floor events
                    Set<ZaltarenEvent> floorEventSet = new HashSet<ZaltarenEvent>();
                    // Every floor that has route lines gets a key here with its own copy of
                    // MapManager's event set. Clearing floorEvents later leaves MapManager's sets
                    // as they were; the events themselves are shared.
                    floorEvents.put(floorIdentifier, floorEventSet);

                    Set<ZaltarenEvent> mapManagerEvents = MapManager.getInstance().getEventsForFloor(floorIdentifier);
                    if (mapManagerEvents != null) {
                        Iterator<ZaltarenEvent> zaltarenEventIterator = mapManagerEvents.iterator();
                        while (zaltarenEventIterator.hasNext()) {
                            floorEventSet.add(zaltarenEventIterator.next());
                        }
                    }
                }

                // Clears labels as well; showFloorPois, called through startFloorNavigation, adds
                // them again.
                floorPoiItems.clear();

                // Copy markers into floor poi items
                Iterator<Map.Entry<String, List<MarkerOptions>>> mapIterator = floorMarkers.entrySet().iterator();
                while (mapIterator.hasNext()) {
                    Map.Entry<String, List<MarkerOptions>> entry = mapIterator.next();

                    String floorIdentifier = entry.getKey();
                    // A list is created on the first marker for each floor and reused for the
                    // rest.
                    if (!floorPoiItems.containsKey(floorIdentifier)) {
                        floorPoiItems.put(floorIdentifier, new ArrayList<PoiMarker>());
                    }

                    Iterator<MarkerOptions> markerIterator = entry.getValue().iterator();
                    while (markerIterator.hasNext()) {
                        MarkerOptions markerOptions = markerIterator.next();
                        // A null tag makes showFloorPois call showInfoWindow on the marker, and
                        // onMarkerClick ignores it.
                        floorPoiItems.get(floorIdentifier).add(new PoiMarker(markerOptions, null));
                    }
                }

                // Load starting floor
                startFloorNavigation(from);

                // Adjust camera
                LatLng position = new LatLng(from.getCoordinate().getLatitude(), from.getCoordinate().getLongitude());

                // Get direction
                RouteStep nextStep = route.getStep(route.getIndications().get(0).getStepIdxDestination());
                Point to = nextStep.getTo();

                // Bearing
                float bearing = Double.valueOf(MapManager.getInstance().getBuildingInfo().getBuilding().getRotation().degrees()).floatValue() % 360;
                // Same normalisation as calculateStepBearing: for example, -30 becomes 330 before
                // the step bearing is added.
                if (bearing < 0) { bearing += 360; }

                float adjustedBearing = (float) (bearing + MapUtils.computeBearing(from, to)) % 360;

                // Move camera to start position
                CameraPosition.Builder builder = CameraPosition.builder(googleMap.getCameraPosition());
                builder.target(position);
                builder.zoom(navigationZoom);
                builder.bearing(adjustedBearing); // rotation
                builder.tilt(45); // tilt
                CameraPosition cameraPosition = builder.build();

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        if (cameraState.get() == 1) {
                            cameraState.set(0);
                        }
                    }

                    @Override
                    public void onFinish() {
                        cameraState.set(0);
                    }
                });

                // Initialize navigation
                startNavigation(route, poi);
            }

            @Override
            public void onError(String message) {
                // On a route error the user is not told; a route from the main entrance with the
                // same accessibility is tried instead.
                Log.d(TAG, message);

                // Use alternative route
                navigateFromMainEntrance(poi, accessible);
            }
        };

        // Builds an identifier-to-floor map for RouteLoader. With duplicate identifiers the later
        // floor wins.
        if (buildingInfo.getBuilding() != null) {
            // Get Resource HashMaps
            List<Floor> floorList = MapManager.getInstance().getFloors();
            Map<String, Floor> floorMap = new HashMap<String, Floor>();

            Iterator<Floor> iterator = floorList.iterator();
            while (iterator.hasNext()) {
                Floor tmp = iterator.next();
                floorMap.put(tmp.getIdentifier(), tmp);
            }

            // Start route calculation
            routeCreator.loadRouteFromLocation(getActivity(), floorMap, location, poi, accessible, callback, language);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_text_navigation_route_cannotcreate), Toast.LENGTH_SHORT).show();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                }
            });
        }
    }

    /**
     * Builds a speech-bubble icon showing the POI's name in the current language. The generator's
     * anchor puts the bubble's tip on the POI position.
     */
    private MarkerOptions buildPoiMarkerOptions(Poi poi) {
        IconGenerator bubbleGenerator = new IconGenerator(getActivity());

        // Create Marker
        MarkerOptions markerOptions = new MarkerOptions();

        // Icon
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bubbleGenerator.makeIcon(poi.getCustomFields().get(language.toString()))));

        // Location
        markerOptions.position(new LatLng(poi.getPosition().getCoordinate().getLatitude(), poi.getPosition().getCoordinate().getLongitude()));

        // Sets content anchor to bottom center
        markerOptions.anchor(bubbleGenerator.getAnchorU(), bubbleGenerator.getAnchorV());

        return markerOptions;
    }

    /**
     * Adds up every indication's distance to get the route length handed to
     * RouteNavigationListener.
     */
    private void startNavigation(Route route, Poi poi) {
        // Calculate distance
        double distance = 0;
        Iterator<Indication> iterator = route.getIndications().iterator();
        while (iterator.hasNext()) {
            Indication indication = iterator.next();
            distance += indication.getDistance();
        }

        // Create navigation request
        NavigationRequest request = new NavigationRequest.Builder()
                .route(route)
                .distanceToGoalThreshold(5.0d)
                .outsideRouteThreshold(15.0d)
                .build();

        // Create Navigation Listener
        RouteNavigationListener listener = new RouteNavigationListener(this, route, distance, poi);

        // The first indication goes with the route event so the route UI can show the opening
        // instruction.
        EventBus.getDefault().post(new RouteEvent(route, route.getIndications().get(0), language));

        // From here the SDK sends progress to the listener. onLocationUpdate forwards each
        // position while isRunning() is true.
        ZaltarenSdk.navigationManager().requestNavigationUpdates(request, listener);
    }


    /**
     * Shows the spinner, clears markers, marks a camera phase, then waits for one position. A
     * position leads to a route from the user; failure or being outside the building leads to a
     * route from the main entrance.
     */
    final void navigateToPoi(final Poi poi, final boolean accessible) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);

                soundSearchButton.setVisibility(View.INVISIBLE);
            }
        });

        removePoiMarkers();

        // No animateCamera follows here. The state stays at 1 or 2 until a later camera move's
        // callback resets it.
        if (cameraState.get() > 0) {
            // animation is running -> stop it
            cameraState.set(2);

            googleMap.stopAnimation();
        } else {
            cameraState.set(1);
        }

        locationCallback = new PositionListener() {
            @Override
            public void onConnectionFailed() {
                navigateFromMainEntrance(poi, accessible);
            }

            @Override
            public void onUserOutsideBuilding() {
                Toast.makeText(getActivity(), getString(R.string.toast_text_navigation_location_notinbuilding), Toast.LENGTH_SHORT).show();
                onConnectionFailed();
            }

            @Override
            public void onPositionUpdate(Location location) {
                startNavigationFromLocation(location, poi, accessible);
            }
        };

        // Same immediate fallback as in SpeechListener: the field is cleared first, so a later
        // location update cannot start a second route.
        if (!activity.isLocationRunning()) {
            // If no location is provided directly run callback
            PositionListener tmp = locationCallback;
            locationCallback = null;
            tmp.onConnectionFailed();
        }
    }

    /**
     * Routes from the main entrance's position. On success it shows the route on its start floor
     * and posts a RouteEvent with a null indication. It does not start SDK navigation or fill
     * floorEvents.
     */
    private void navigateFromMainEntrance(final Poi poi, final boolean accessible) {
        RouteLoader.RouteCallback callback = new RouteLoader.RouteCallback() {
            @Override
            public void onFailed() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);

                        // Dismiss loading dialog
                        dismissDialog();

                        // Build dialog for no network connection
                        dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING);
                        ((DuoDialog) dialog).setDialogTitle(getString(R.string.dialog_header_no_internet_connection));
                        ((DuoDialog) dialog).setDescription(getString(R.string.dialog_text_no_internet_connection));
                        ((DuoDialog) dialog).setPositiveText(getString(R.string.dialog_button_ok));
                        ((DuoDialog) dialog).setNegativeVisible(false);
                        ((DuoDialog) dialog).setPositiveListener(new DuoDialog.ActionListener() {
                            @Override
                            public void onAction() {
                                dialog.hide();
                            }
                        });

                        // Show pop up
                        dialog.show();
                    }
                });
            }

            @Override
            public void onRouteReady(Point from, Map<String, List<PolylineOptions>> polylines, Map<String, List<MarkerOptions>> floorMarkers, Route route) {
                floorPolylines.clear();
                floorPolylines.putAll(polylines);

                floorPoiItems.clear();

                // Copy markers into floor poi items
                Iterator<Map.Entry<String, List<MarkerOptions>>> mapIterator = floorMarkers.entrySet().iterator();
                while (mapIterator.hasNext()) {
                    Map.Entry<String, List<MarkerOptions>> entry = mapIterator.next();

                    String floorIdentifier = entry.getKey();
                    if (!floorPoiItems.containsKey(floorIdentifier)) {
                        floorPoiItems.put(floorIdentifier, new ArrayList<PoiMarker>());
                    }

                    Iterator<MarkerOptions> markerIterator = entry.getValue().iterator();
                    while (markerIterator.hasNext()) {
                        MarkerOptions markerOptions = markerIterator.next();

                        floorPoiItems.get(floorIdentifier).add(new PoiMarker(markerOptions, null));
                    }
                }

                // Load starting floor
                startFloorNavigation(from);

                EventBus.getDefault().post(new RouteEvent(route, null, language));
            }

            @Override
            public void onError(String message) {
                // On a route error it shows a toast, reloads the current floor (which clears route
                // data) and posts an empty RouteEvent to drop the route highlight.
                Log.d(TAG, message);

                // Display error
                Toast.makeText(getActivity(), getResources().getString(R.string.toast_text_navigation_route_cannotcreate), Toast.LENGTH_SHORT).show();

                // Show normal map
                showFloor(currentFloor.get(), null);

                // Remove route
                EventBus.getDefault().post(new RouteEvent());
            }
        };

        Building building = buildingInfo.getBuilding();
        Map<String, Poi> poiMap = MapManager.getInstance().getPoiMap("mainentrance");

        if (building != null && poiMap != null) {
            // Get Resource HashMaps
            List<Floor> floorList = MapManager.getInstance().getFloors();
            // Uses the first entry of the "mainentrance" map; with several entrances the iteration
            // order decides.
            Poi entrance = poiMap.values().iterator().next();

            Map<String, Floor> floorMap = new HashMap<String, Floor>();

            Iterator<Floor> iterator = floorList.iterator();
            while (iterator.hasNext()) {
                Floor tmp = iterator.next();
                floorMap.put(tmp.getIdentifier(), tmp);
            }

            // Start route calculation
            routeCreator.loadRouteFromPoint(getActivity(), floorMap, entrance.getPosition(), poi, accessible, callback, language);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_text_navigation_route_cannotcreate), Toast.LENGTH_SHORT).show();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                }
            });
        }
    }

    /**
     * Tries to hide the dialog. Finally the dialog is set to null to avoid window leak.
     */
    final void dismissDialog() {
        // The field is nulled even when the dialog was not showing, so a hidden dialog is released
        // as well.
        if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }

        dialog = null;
    }

    /**
     * Draws the shapes stored for the given floor and animates their line pattern.
     *
     * @param floor Floor whose shapes should be drawn.
     */
    private void showFloorMarkers(Floor floor) {
        // Clears the previous floor's lines and stops their ticker before drawing this floor.
        removeFloorMarkers();

        List<PolylineOptions> lineList = floorPolylines.get(floor.getIdentifier());

        if (lineList != null) {
            Iterator<PolylineOptions> iterator = lineList.iterator();
            while (iterator.hasNext()) {
                PolylineOptions lineOptions = iterator.next();

                Polyline marker = googleMap.addPolyline(lineOptions);
                // Every line starts at pattern A with tag 1, matching the phase the ticker
                // expects.
                marker.setPattern(markerPatternA);
                marker.setTag(1);
                // The colour set here replaces whatever colour the route options carried.
                marker.setColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_light));

                floorMarkers.add(marker);
            }

            // It reposts itself every 500 ms and steps whatever floorMarkers holds at each tick,
            // until removeFloorMarkers (called above on each new floor) or onDestroy removes it.
            patternHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Polyline marker : floorMarkers) {
                        // Every polyline in the set got an integer tag when it was added, so this
                        // cast holds.
                        int state = (int) marker.getTag();
                        switch (state) {
                            case 1:
                                // Change to pattern b
                                marker.setPattern(markerPatternB);
                                marker.setTag(2);

                                break;
                            case 2:
                                // Change to pattern c
                                marker.setPattern(markerPatternC);
                                marker.setTag(3);

                                break;
                            case 3:
                                // Change to pattern a
                                marker.setPattern(markerPatternA);
                                marker.setTag(1);

                                break;
                        }
                    }

                    // Reposts itself every 500 ms until removeFloorMarkers or onDestroy clears
                    // patternHandler.
                    patternHandler.postDelayed(this, 500);
                }
            }, 500);
        }
    }

    /**
     * Order matters: remove the old markers, drop stale labels, rebuild labels for all floors,
     * then draw this floor's route markers and labels.
     */
    final void showFloorPois(Floor floor) {
        removePoiMarkers();
        clearFloorPoiItems();
        loadCategoryPois();

        List<PoiMarker> markerList = floorPoiItems.get(floor.getIdentifier());
        if (markerList != null) {
            Iterator<PoiMarker> iterator = markerList.iterator();
            while (iterator.hasNext()) {
                PoiMarker tmp = iterator.next();

                Marker marker = googleMap.addMarker(tmp.getMarkerOptions());
                // A tagged marker can be tapped to navigate via onMarkerClick; an untagged one
                // shows its info window instead.
                if (tmp.getTag() != null) {
                    marker.setTag(tmp.getTag());
                } else {
                    marker.showInfoWindow();
                }

                poiMarkers.add(marker);
            }
        }
    }

    /**
     * Show {@see Poi} objects for the user position or if not determined on the nearest floor where {@see Poi} can be found.
     */
    final void showCategoryOnNearestFloor(final PoiCategory category) {
        // Picks the floor with POI items nearest to the shown floor number, loads it and posts the
        // category's detail event.
        Log.d(TAG, "user position not calculated");

        // Show current floor
        Floor shownFloor = MapManager.getInstance().getFloorByNumber(currentFloor.get());

        // Sort poi content by floor distance
        final List<Floor> list = new ArrayList<Floor>();
        Iterator<String> iterator = floorPoiItems.keySet().iterator();

        while (iterator.hasNext()) {
            list.add(MapManager.getInstance().getFloorById(iterator.next()));
        }

        // Sorts floors by the gap between floor numbers. Example: shown floor 1 and keys for
        // floors 3, 0 and 2 give gaps 2, 1 and 1, so floor 0 or 2 comes first. The comparator
        // never returns 0, so the order of ties is not fixed.
        Collections.sort(list, new Comparator<Floor>() {
            @Override
            public int compare(final Floor first, final Floor second) {
                int firstDistance = Math.abs(first.getFloor() - shownFloor.getFloor());
                int secondDistance = Math.abs(second.getFloor() - shownFloor.getFloor());

                return (firstDistance < secondDistance) ? -1 : 1;
            }
        });

        // Choose first floor
        currentFloor.set(list.get(0).getFloor());

        // The overlay is placed at the building's default centre, not at a POI.
        FloorMapLoader.FloorMapCallback callback = new FloorMapLoader.FloorMapCallback() {
            @Override
            public void onLoaded(FloorImage floorImage) {
                showBuildingOverlay(floorImage.getBitmap(), list.get(0).getFloor(), null, null);

                // Draw points of interests
                showFloorPois(list.get(0));

                // POI Detail
                EventBus.getDefault().post(new PoiDetailEvent(category, language));
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, message);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }
        };

        MapManager.getInstance().loadFloorMap(callback, list.get(0).getFloor());
    }

    private void loadCategoryPois() {
        // Label POIs come from the "name_label" category. Each becomes a label item (third
        // argument true) under its own floor, for all floors at once.
        PoiCategory category = MapManager.getInstance().findCategory("name_label");
        Iterator<Poi> poiIterator = MapManager.getInstance().getPoiSet(category).iterator();

        while (poiIterator.hasNext()) {
            Poi poi = poiIterator.next();

            if (!floorPoiItems.containsKey(poi.getFloorIdentifier())) {
                floorPoiItems.put(poi.getFloorIdentifier(), new ArrayList<PoiMarker>());
            }

            floorPoiItems.get(poi.getFloorIdentifier()).add(new PoiMarker(buildPoiMarkerOptions(poi), null, true));
        }
    }

    /**
     * Adds a floor overlay to the google map instance.
     */
    final void showBuildingOverlay(Bitmap floorBitmap, int floorNumber, LatLng ensureVisibleTarget, Float ensureVisibleBearing) {
        // Removes the previous floor image before adding this one, so exactly one overlay is on
        // the map.
        removeBuildingOverlay();

        Building building = buildingInfo.getBuilding();
        Bounds bounds = building.getBounds();
        Coordinate ne = bounds.getNorthEast();
        Coordinate sw = bounds.getSouthWest();

        // Calculate bearing
        float bearing = Double.valueOf(building.getRotation().degrees()).floatValue() % 360;
        if (bearing < 0) { bearing += 360; }

        // The building's south-west and north-east corners give the image bounds. The overlay
        // bearing then rotates the image clockwise around its centre by the building rotation,
        // reduced to [0, 360).
        LatLngBounds floorBounds = new LatLngBounds(new LatLng(sw.getLatitude(), sw.getLongitude()), new LatLng(ne.getLatitude(), ne.getLongitude()));
        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
        groundOverlayOptions.bearing(bearing);
        groundOverlayOptions.image(BitmapDescriptorFactory.fromBitmap(floorBitmap));
        groundOverlayOptions.positionFromBounds(floorBounds);
        buildingOverlay = googleMap.addGroundOverlay(groundOverlayOptions);

        // Initial camera settings
        String buildingBearing = buildingInfo.getBuilding().getCustomFields().get("center_bearing");
        int cameraTilt = 0;
        float zoom = normalZoom;
        float adjustedBearing = 0;

        // Without a bearing, it is a plain floor view: the "center_bearing" custom field or 0,
        // tilt 0 and normalZoom. With a bearing, it is a navigation view: tilt 45 and
        // navigationZoom.
        if (ensureVisibleBearing == null) {
            adjustedBearing = (buildingBearing != null) ? Float.valueOf(buildingBearing) : 0;
        } else {
            adjustedBearing = ensureVisibleBearing;

            cameraTilt = 45;
            zoom = navigationZoom;
        }

        // Without a target, the camera goes to the "center_latitude" and "center_longitude" custom
        // fields, each one falling back to the building centre. Example: a set latitude with no
        // longitude field uses the field's latitude and the centre's longitude.
        if (ensureVisibleTarget == null) {
            String latitude = buildingInfo.getBuilding().getCustomFields().get("center_latitude");
            String longitude = buildingInfo.getBuilding().getCustomFields().get("center_longitude");

            double defaultLatitude = buildingInfo.getBuilding().getCenter().getLatitude();
            double defaultLongitude = buildingInfo.getBuilding().getCenter().getLongitude();

            if (latitude != null) {
                defaultLatitude = Double.valueOf(latitude);
            }
            if (longitude != null) {
                defaultLongitude = Double.valueOf(longitude);
            }

            ensureVisibleTarget = new LatLng(defaultLatitude, defaultLongitude);
        }

        // Move camera to start position
        CameraPosition.Builder builder = CameraPosition.builder(googleMap.getCameraPosition());
        builder.target(ensureVisibleTarget);
        builder.zoom(zoom); // zoom
        builder.bearing(adjustedBearing); // rotation
        builder.tilt(cameraTilt); // tilt
        CameraPosition cameraPosition = builder.build();

        if (cameraState.get() > 0) {
            // animation is running -> stop it
            cameraState.set(2);

            googleMap.stopAnimation();
        } else {
            cameraState.set(1);
        }

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                if (cameraState.get() == 1) {
                    cameraState.set(0);
                }
            }

            @Override
            public void onFinish() {
                cameraState.set(0);
            }
        });

        // Hide progress
        showProgress(false);

        // Currently selected floor
        EventBus.getDefault().post(new FloorEvent(MapManager.getInstance().getFloorByNumber(floorNumber)));
    }

    /**
     * Registers a one-shot listener, so only the next position is acted on here. Continued
     * following happens in onLocationUpdate while followUser is true. Without running location
     * nothing is registered.
     */
    final void followUserLocation(float zoom) {
        // Request vertical position changes
        if (activity.isLocationRunning()) {
            locationCallback = new PositionListener() {
                @Override
                public void onConnectionFailed() {

                }

                @Override
                public void onUserOutsideBuilding() {

                }

                @Override
                public void onPositionUpdate(Location location) {
                    Floor userFloor = MapManager.getInstance().getFloorById(location.getFloorIdentifier());

                    if (userFloor != null) {
                        // Move to new Z level
                        LatLng target = new LatLng(location.getPosition().getCoordinate().getLatitude(), location.getPosition().getCoordinate().getLongitude());

                        // On another floor, showFloor loads that floor centred on the user. On the
                        // same floor, only the camera moves.
                        if (currentFloor.get() != userFloor.getFloor()) {
                            // Different floor -> change map
                            showFloor(userFloor.getFloor(), target);
                        } else {
                            // Same floor -> adjust camera
                            String buildingBearing = buildingInfo.getBuilding().getCustomFields().get("center_bearing");
                            // The camera takes the building's centre bearing, not the user's
                            // heading.
                            float adjustedBearing = (buildingBearing != null) ? Float.valueOf(buildingBearing) : 0;

                            // Move camera to start position
                            CameraPosition.Builder builder = CameraPosition.builder(googleMap.getCameraPosition());
                            builder.target(target);
                            builder.zoom(zoom); // followZoom
                            builder.bearing(adjustedBearing); // rotation
                            builder.tilt(0); // tilt
                            CameraPosition cameraPosition = builder.build();

                            if (cameraState.get() > 0) {
                                // animation is running -> stop it
                                cameraState.set(2);

                                googleMap.stopAnimation();
                            } else {
                                cameraState.set(1);
                            }

                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                                @Override
                                public void onCancel() {
                                    if (cameraState.get() == 1) {
                                        cameraState.set(0);
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    cameraState.set(0);
                                }
                            });
                        }
                    }
                }
            };
        }
    }

    /**
     * Values are set directly on the instance, not in fragment arguments. The Handler binds to the
     * looper of the thread calling newInstance.
     */
    public static NavigationMapFragment newInstance(NavigationActivity activity, ELanguage language, String poiIdentifier, double startLatitude, double startLongitude) {
        NavigationMapFragment fragment = new NavigationMapFragment();
        fragment.activity = activity;
        fragment.language = language;
        fragment.initialPoiIdentifier = poiIdentifier;
        fragment.startLatitude = startLatitude;
        fragment.startLongitude = startLongitude;
        fragment.handler = new Handler();
        return fragment;
    }

    /**
     * Determines the state of the floor map.
     * <p>
     * 1 = Displaying Floor (and categories)
     * 2 = POI Detail
     * 3 = Route
     */
    AtomicInteger mapState = new AtomicInteger(-1);

    /**
     * Scales the button to full size or to 0 over 250 ms. Callers pass !followUser, so it appears
     * only when following is off.
     */
    final void animateNavigatorButton(boolean visible) {
        if (visible) {
            navigatorButton.animate().scaleX(1.F).scaleY(1.F).setDuration(250).start();
        } else {
            navigatorButton.animate().scaleX(0.F).scaleY(0.F).setDuration(250).start();
        }
    }

    /**
     * Same scaling for the where-am-I button: onMapReady hides it, and showFloor (when indoors)
     * and updateCameraFollow show it.
     */
    private void animateWhereAmIButton(boolean visible) {
        if (visible) {
            whereAmIButton.animate().scaleX(1.F).scaleY(1.F).setDuration(250).start();
        } else {
            whereAmIButton.animate().scaleX(0.F).scaleY(0.F).setDuration(250).start();
        }
    }

    /**
     * Undoes the EventBus registration made in onCreate, stops route updates and closes the dialog.
     */
    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);

        // Stop navigator
        if (ZaltarenSdk.navigationManager().isRunning()) {
            ZaltarenSdk.navigationManager().removeUpdates();
        }

        dismissDialog();

        super.onDetach();
    }

    /**
     * Animates the marker rotation to the given angle.
     */
    public void rotateMarker(final Marker marker, float toAngle) {
        // Turns the marker the short way round. Example: from 350 to 10, the target first becomes
        // -350, which is still more than 180 away, so the start becomes -10 and the target 10: a
        // 20 degree turn. From 10 to 350, the target becomes -10 and the marker turns 20 degrees
        // back.
        float prevAngle = marker.getRotation();

        if (Math.abs(prevAngle - toAngle) > 180) {
            toAngle -= 360;
        }
        if (Math.abs(prevAngle - toAngle) > 180) {
            if (prevAngle < 0) {
                // make positive
                prevAngle += 360;
            } else {
                prevAngle -= 360;
                toAngle += 360;
            }
        }

        ValueAnimator animator = ValueAnimator.ofFloat(prevAngle, toAngle);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float angle = (float) valueAnimator.getAnimatedValue();

                marker.setRotation(angle);
            }
        });

        // Each call starts its own one-second animator, and angles may end outside [0, 360), which
        // later calls accept as starting points.
        long duration = 1000;
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Lowercases the input with the app locale. A category matches when its first POI has a
     * keyword starting with that text, as decided by poiMatchesQuery. Matches are sorted by
     * category name with a Collator for that locale, and the first is returned; with no match it
     * returns null.
     */
    public PoiCategory findCategoryByName(String input) {
        String loweredText = input.toLowerCase(language.getLocale());
        List<PoiCategory> list = new ArrayList<PoiCategory>();
        // The set keeps each matching category once before sorting.
        Set<PoiCategory> categories = new HashSet<PoiCategory>();

        for (PoiCategory category : MapManager.getInstance().getCategories()) {
            Set<Poi> poiSet = MapManager.getInstance().getPoiSet(category);

            // Only the first POI of each category is checked
            if (poiMatchesQuery(poiSet, loweredText, language.getLocale())) {
                categories.add(category);
            }
        }

        list.addAll(categories);
        Collections.sort(list, new Comparator<PoiCategory>() {
            @Override
            public int compare(PoiCategory first, PoiCategory second) {
                Collator collator = Collator.getInstance(language.getLocale());
                String firstString = first.getName();
                String secondString = second.getName();

                return collator.compare(firstString, secondString);
            }
        });

        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Searches every POI in the "search" category. A POI matches when any of its lowercased
     * keywords starts with the lowercased input. If no "search" category or POI set exists it
     * returns null, and malformed keyword JSON on any POI ends the whole search with null.
     */
    public Poi findPoiByName(String input) {
        String loweredText = input.toLowerCase(language.getLocale());

        List<Poi> list = new ArrayList<Poi>();
        Set<Poi> matchingPois = new HashSet<Poi>();

        PoiCategory category = MapManager.getInstance().findCategory("search");
        if (category == null) { return null; }

        Set<Poi> poiSet = MapManager.getInstance().getPoiSet(category);
        if (poiSet == null) { return null; }

        Iterator<Poi> iterator = poiSet.iterator();
        while (iterator.hasNext()) {
            Poi poi = iterator.next();

            // Read list of keywords
            String keywords = poi.getCustomFields().get("keywords_" + language.getLocale().toString());

            // Missing or empty keyword strings are skipped and do not count as errors.
            if (keywords != null && !keywords.isEmpty()) {
                try {
                    JSONArray array = new JSONArray(keywords);

                    for (int i = 0; i < array.length(); i++) {
                        String keyword = (String) array.get(i);
                        keyword = keyword.toLowerCase(language.getLocale());

                        if (keyword.startsWith(loweredText)) {
                            matchingPois.add(poi);
                        }
                    }
                } catch (JSONException exception) {
                    return null;
                }
            }
        }

        // Sort list
        list.addAll(matchingPois);
        Collections.sort(list, new Comparator<Poi>() {
            @Override
            public int compare(Poi first, Poi second) {
                String firstName = first.getCustomFields().get(language.toString());
                String secondName = second.getCustomFields().get(language.toString());

                // POIs without a name in the current language sort after named ones; named POIs
                // are ordered by the Collator for the app locale.
                if (firstName == null) {
                    return 1;
                } else if (secondName == null) {
                    return -1;
                } else {
                    Collator collator = Collator.getInstance(language.getLocale());

                    return collator.compare(firstName, secondName);
                }
            }
        });

        // Select first POI
        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * RouteStartRunnable receives this fragment and the target, and runs on the UI thread.
     */
    public void navigateToTarget(Poi poi, PoiCategory category) {
        getActivity().runOnUiThread(new RouteStartRunnable(this, poi, category));
    }

    /**
     * When both map and building are ready the target is handled at once; otherwise it waits in
     * pendingTarget for fitBuildingBounds. A target that is neither a Poi nor a PoiCategory, null
     * included, shows the default floor.
     */
    public void setPendingTarget(Object target) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                soundSearchButton.setVisibility(View.INVISIBLE);
            }
        });

        if (googleMap != null && buildingInfo != null) {
            if (target instanceof Poi) {
                navigateToTarget((Poi) target, null);
            } else if (target instanceof PoiCategory) {
                navigateToTarget(null, (PoiCategory) target);
            } else {
                // Show normal floor map
                showFloor(MapManager.getInstance().getDefaultFloor(), null);
                EventBus.getDefault().post(new PoiDetailEvent());
            }

            pendingTarget = null;
        } else {
            pendingTarget = target;
        }
    }

    /**
     * Whether a voice search result has been handled.
     */
    private boolean voiceHandled = false;

    /**
     * Stops the record-button color cycle and closes the dialog.
     */
    @Override
    public void onPause() {
        // Stops the colour cycle so it does not keep posting while paused; the button's scale
        // animation is left as it is.
        if (transitionRunnable != null) {
            handler.removeCallbacks(transitionRunnable);
        }

        dismissDialog();

        super.onPause();
    }

    /**
     * Loads the start floor of a calculated route.
     */
    public void startFloorNavigation(final Point from) {
        // Switches to route state (3) on the UI thread: following on, navigator button hidden,
        // search replaced by cancel, markers cleared and any pending position request dropped.
        // Then the route's start floor loads.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                followUser = true;
                animateNavigatorButton(!followUser);

                showProgress(true);
                activity.stopSpeech();

                searchButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);

                mapState.set(3);

                // Remove all markers
                removePoiMarkers();
                removeFloorMarkers();

                locationCallback = null;

                // Load floor plan
                final Floor floor = MapManager.getInstance().getFloorById(from.getFloorIdentifier());
                final LatLng target = new LatLng(from.getCoordinate().getLatitude(), from.getCoordinate().getLongitude());

                // Set before the asynchronous load so location updates arriving meanwhile are
                // compared with the route's floor.
                currentFloor.set(floor.getFloor());

                FloorMapLoader.FloorMapCallback floorCallback = new FloorMapLoader.FloorMapCallback() {
                    @Override
                    public void onLoaded(FloorImage bitmap) {
                        // Called with a null bearing, so this first view is a flat floor view
                        // (tilt 0, normalZoom) centred on the route start. Labels, route markers
                        // and route lines follow.
                        showBuildingOverlay(bitmap.getBitmap(), floor.getFloor(), target, null);

                        // Draw points of interests
                        showFloorPois(floor);

                        // Draw floor shapes
                        showFloorMarkers(floor);
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, message);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                            }
                        });
                    }
                };

                MapManager.getInstance().loadFloorMap(floorCallback, floor.getFloor());
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reacts only when the microphone was refused and the system will no longer ask, which is
        // when shouldShowRequestPermissionRationale returns false after a refusal; a dialog then
        // leads to the app settings. An empty result (interaction cancelled) and a grant do
        // nothing, so after granting the user must press again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case SOUND_SEARCH_PERMISSION:
                if ((SOUND_SEARCH_PERMISSION == requestCode) && (grantResults.length > 0)) {
                    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.RECORD_AUDIO)) {
                            dismissDialog();

                            dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING);
                            ((DuoDialog) dialog).setDialogTitle(getString(R.string.dialog_header_mic_permission));
                            ((DuoDialog) dialog).setDescription(getString(R.string.dialog_text_mic_permission));
                            ((DuoDialog) dialog).setPositiveText(getString(R.string.dialog_button_go_settings));
                            ((DuoDialog) dialog).setNegativeVisible(false);
                            ((DuoDialog) dialog).setPositiveListener(new DuoDialog.ActionListener() {
                                @Override
                                public void onAction() {
                                    // Show settings page for the app.
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A "package:" URI with this app's name opens the app's own
                                    // details page.
                                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    startActivity(intent);
                                }
                            });

                            dialog.show();
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onStop() {
        // Dismisses any dialog so it is not left attached to a stopped window.
        dismissDialog();

        super.onStop();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers tagged with a Poi start navigation. Returning false keeps the map's default
        // tap behaviour of centring on the marker and opening its info window.
        Object tag = marker.getTag();
        if (tag != null) {
            if (tag instanceof Poi) {
                Poi poi = (Poi) tag;

                navigateToTarget(poi, null);
            }
        }

        return false;
    }

    /**
     * Unlike buildPoiMarkerOptions, the title is the POI identifier and the icon is the bitmap the
     * caller supplies.
     */
    protected MarkerOptions buildPoiMarker(final Poi poi, Bitmap markerIcon) {
        com.google.android.gms.maps.model.MarkerOptions markerOptions = new MarkerOptions();

        // Location
        markerOptions.position(new LatLng(poi.getPosition().getCoordinate().getLatitude(), poi.getPosition().getCoordinate().getLongitude()));
        markerOptions.title(poi.getIdentifier());

        // Icon
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));

        return markerOptions;
    }

    /**
     * A new map instance makes the old markers, overlay and lines meaningless, so their references
     * are dropped before use. These collections must already exist, which setupViews guarantees.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Clear old references
        userMarker = null;
        buildingOverlay = null;
        floorMarkers.clear();
        poiMarkers.clear();
        floorPolylines.clear();
        floorPoiItems.clear();

        this.googleMap = googleMap;
        googleMap.setOnMarkerClickListener(this);

        // Options
        this.googleMap.setBuildingsEnabled(false);

        // Style
        try {
            // setMapStyle returns false when the JSON cannot be parsed, and a missing raw resource
            // throws; either way the default style stays.
            boolean styleParsed = this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style));

            if (!styleParsed) {
                Log.d(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException exception) {
            Log.d(TAG, "Can't find style.", exception);
        }

        // If the building arrived before the map, this is the first time it can be drawn.
        if (buildingInfo != null) {
            // Show building initially
            fitBuildingBounds();
        }

        googleMap.setMinZoomPreference(minZoom);

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        animateWhereAmIButton(false);

        // From here onMessage(BuildingInfoEvent) and onLocationUpdate act. It is set after
        // fitBuildingBounds and before the permission check, so it holds even without location
        // permission.
        mapReady.set(true);

        // Without location permission the gesture listener and the default camera move are
        // skipped.
        if ((ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // No permissions
            return;
        }

        googleMap.setMyLocationEnabled(false);

        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // REASON_GESTURE is inherited from OnCameraMoveStartedListener. Only user gestures
                // in floor state (1) stop following, and only while SDK location runs; route and
                // detail states keep following.
                if (reason == REASON_GESTURE) {
                    if (mapState.get() == 1) {
                        // User has changed the view
                        if (ZaltarenSdk.locationManager().isRunning()) {
                            followUser = false;
                            animateNavigatorButton(!followUser);
                        }
                    }
                }
            }
        });

        moveCameraToDefault();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(BuildingInfoEvent event) {
        // The zoom levels come from the building's custom fields. A missing field gives null,
        // which Float.valueOf rejects with an exception.
        buildingInfo = event.getBuildingInfo();
        normalZoom = Float.valueOf(buildingInfo.getBuilding().getCustomFields().get("zoom_level_normal"));
        navigationZoom = Float.valueOf(buildingInfo.getBuilding().getCustomFields().get("zoom_level_navigation"));

        // Before the map is ready only the data is stored. setupViews and onMapReady display it
        // later.
        if (mapReady.get()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchButton.setVisibility(View.VISIBLE);
                    headerContainer.setVisibility(View.VISIBLE);
                    headerText.setText(buildingInfo.getBuilding().getCustomFields().get(language.toString()));
                }
            });

            if (googleMap != null) {
                fitBuildingBounds();
            }
        }

        maxZoomPlaceholder();
    }

    private void maxZoomPlaceholder() {
    }

    /**
     * Registers this fragment at the {@link EventBus}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here, before the view exists, lets BuildingInfoEvent arrive early.
        // setupViews and onMapReady handle that case.
        EventBus.getDefault().register(this);
    }

    /**
     * Show specified floorNumber
     */
    public void showFloor(Integer floorNumber, LatLng ensureVisibleTarget) {
        // Enable follow user
        if (activity.isIndoor() == true) {
            animateWhereAmIButton(true);
        }

        // Floor state is set at once, before the floor image loads, so gestures during loading
        // already stop following.
        mapState.set(1);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                followUser = true;
                animateNavigatorButton(!followUser);

                showProgress(true);

                activity.stopSpeech();

                searchButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
            }
        });

        // Show floor
        currentFloor.set(floorNumber);

        // On load it cancels route calculation, drops the pending position request and clears
        // route lines and items, which ends any route display. It then draws the floor centred on
        // ensureVisibleTarget or the building centre, closes POI details and shows the sound
        // button again.
        FloorMapLoader.FloorMapCallback callback = new FloorMapLoader.FloorMapCallback() {
            @Override
            public void onLoaded(FloorImage bitmap) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });

                removePoiMarkers();
                removeFloorMarkers();

                routeCreator.cancel();

                // Reset listener
                locationCallback = null;

                // Clear route data
                floorPolylines.clear();

                floorPoiItems.clear();

                // Floor change listener
                onFloorChanged();

                // Looked up by floor number, while POI items are keyed by floor identifier, read
                // from the Floor returned here.
                Floor targetFloor = MapManager.getInstance().getFloorByNumber(floorNumber);
                showBuildingOverlay(bitmap.getBitmap(), floorNumber, ensureVisibleTarget, null);
                showFloorPois(targetFloor);

                // POI Detail View
                EventBus.getDefault().post(new PoiDetailEvent());

                soundSearchButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, message);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }
        };

        MapManager.getInstance().loadFloorMap(callback, floorNumber);
    }


    // Other Fragment callbacks overriding

    /**
     * Handles the creation of the {@link Fragment} view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        setupViews(rootView);
        return rootView;
    }

    /**
     * Sets state and clean up resources.
     */
    @Override
    public void onDestroy() {
        // Releases the speech recognizer created in setupViews and stops the route line ticker.
        super.onDestroy();
        patternHandler.removeCallbacksAndMessages(null);

        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
    }

    /**
     * Interface for notification when user position changes.
     */
    interface PositionListener {
        /**
         * Called when {@link ZaltarenSdk} provides a location update.
         *
         * @param location information about user location
         */
        void onPositionUpdate(Location location);

        /**
         * Called when {@link ZaltarenSdk} cannot update user position.
         */
        void onConnectionFailed();

        /**
         * Called when {@link ZaltarenSdk} cannot update user position because user is outside the provided building.
         */
        void onUserOutsideBuilding();
    }

    /**
     * Ignored until building data and the map both exist; the pending listener is kept until then.
     * On an unknown floor the listener has already been taken and is dropped without being called.
     */
    public void onLocationUpdate(final Location location) {
        // Show markers
        if ((buildingInfo != null) && (mapReady.get() == true)) {
            // Get position callback
            final PositionListener tmpPositionListener = locationCallback;
            locationCallback = null;

            final Floor userFloor = MapManager.getInstance().getFloorById(location.getFloorIdentifier());

            if (userFloor == null) {
                // Unknown floor
                return;
            }

            // A floor change, or no overlay yet, removes the position marker and forwards the
            // location to running navigation. The new floor loads only while following. No marker
            // is drawn in this branch; the next same-floor update creates it.
            if ((userFloor.getFloor() != currentFloor.get()) || (buildingOverlay == null)) {
                // Remove old location marker
                if (userMarker != null) {
                    userMarker.remove();
                    userMarker = null;
                }

                if (ZaltarenSdk.navigationManager().isRunning()) {
                    ZaltarenSdk.navigationManager().updateWithLocation(location);
                }

                // Current floor
                if (followUser == true) {
                    // Different floor -> change map
                    FloorMapLoader.FloorMapCallback callback = new FloorMapLoader.FloorMapCallback() {
                        @Override
                        public void onLoaded(FloorImage bitmap) {
                            // Set floor map
                            currentFloor.set(userFloor.getFloor());

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                }
                            });

                            removePoiMarkers();
                            removeFloorMarkers();
                            removeBuildingOverlay();

                            showBuildingOverlay(bitmap.getBitmap(), userFloor.getFloor(), null, null);
                            showFloorPois(userFloor);

                            // Show floor shapes
                            showFloorMarkers(userFloor);
                        }

                        @Override
                        public void onError(String message) {
                            Log.d(TAG, message);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                }
                            });
                        }
                    };

                    MapManager.getInstance().loadFloorMap(callback, userFloor.getFloor());
                }
            } else {
                // Same building overlay -> update location marker
                float adjustedBearing = 0;

                // A new marker gets the rotated, flat icon and the user's heading when bearing
                // quality is HIGH, and the plain icon without rotation otherwise. Example: a
                // bearing of -90 gives -90 % 360 = -90, then 270.
                if (userMarker == null) {
                    if (location.getBearingQuality() == Location.Quality.HIGH) {
                        // Adjust marker;
                        adjustedBearing = Double.valueOf(location.getBearing().degrees()).floatValue() % 360;
                        if (adjustedBearing < 0) { adjustedBearing += 360; }

                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(location.getPosition().getCoordinate().getLatitude(), location.getPosition().getCoordinate().getLongitude()));
                        markerOptions.rotation(adjustedBearing);
                        markerOptions.flat(true);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createDrawableBitmap(getActivity(), 25, R.drawable.pin_position2)));
                        userMarker = googleMap.addMarker(markerOptions);
                    } else {
                        // Low bearing quality
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(location.getPosition().getCoordinate().getLatitude(), location.getPosition().getCoordinate().getLongitude()));
                        markerOptions.flat(true);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createDrawableBitmap(getActivity(), 25, R.drawable.pin_position)));
                        userMarker = googleMap.addMarker(markerOptions);
                    }

                    userMarker.setTag(location.getBearingQuality());

                    if (ZaltarenSdk.navigationManager().isRunning()) {
                        ZaltarenSdk.navigationManager().updateWithLocation(location);
                    }
                } else {
                    // Update location marker
                    Location.Quality userRotationQuality = (Location.Quality) userMarker.getTag();
                    if (userRotationQuality != location.getBearingQuality()) {
                        // Change icon
                        userMarker.setTag(location.getBearingQuality());

                        if (location.getBearingQuality() == Location.Quality.HIGH) {
                            adjustedBearing = Double.valueOf(location.getBearing().degrees()).floatValue() % 360;
                            if (adjustedBearing < 0) { adjustedBearing += 360; }

                            userMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapUtils.createDrawableBitmap(getActivity(), 25, R.drawable.pin_position2)));
                            rotateMarker(userMarker, adjustedBearing);
                        } else {
                            // Low bearing quality
                            userMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapUtils.createDrawableBitmap(getActivity(), 25, R.drawable.pin_position)));
                            rotateMarker(userMarker, 0);
                        }
                    } else if (location.getBearingQuality() == Location.Quality.HIGH) {
                        // Adjust marker
                        adjustedBearing = Double.valueOf(location.getBearing().degrees()).floatValue() % 360;
                        if (adjustedBearing < 0) { adjustedBearing += 360; }

                        // Rotate
                        rotateMarker(userMarker, adjustedBearing);
                    }

                    // During SDK navigation this branch does not move the marker; the location
                    // goes to the navigation manager.
                    if (ZaltarenSdk.navigationManager().isRunning()) {
                        ZaltarenSdk.navigationManager().updateWithLocation(location);
                    } else {
                        // Move
                        animateMarkerTo(userMarker, userMarker.getPosition(), new LatLng(location.getCoordinate().getLatitude(), location.getCoordinate().getLongitude()));
                    }
                }

                // Follow user movement
                if (followUser == true) {
                    // Adjust camera
                    if (mapState.get() == 1) {
                        // Standard view
                        moveCameraToLocation(location, adjustedBearing, normalZoom, 0);
                    } else if (mapState.get() == 3) {
                        // Navigation view
                        moveCameraToLocation(location, adjustedBearing, navigationZoom, 45);
                    }
                }
            }

            // The pending request runs after the marker and camera work, in both branches, with
            // the same location.
            if (tmpPositionListener != null) {
                tmpPositionListener.onPositionUpdate(location);
            }
        }
    }

    /**
     * Only in floor state (1): the where-am-I button appears and the next position centres the
     * camera at the current zoom.
     */
    public void updateCameraFollow() {
        if (mapState.get() == 1) {
            animateWhereAmIButton(true);

            // Set follow user
            float lastKnownZoom = googleMap.getCameraPosition().zoom;

            followUserLocation(lastKnownZoom);
        }
    }

    /**
     * Removes the position marker and stops SDK navigation. A waiting request is told the user is
     * outside the building, so navigateToPoi falls back to the main-entrance route with a toast.
     */
    public void resetNavigation() {
        // Get position callback
        final PositionListener tmpPositionListener = locationCallback;
        locationCallback = null;

        // Remove location marker
        if (userMarker != null) {
            userMarker.remove();
            userMarker = null;
        }

        if (ZaltarenSdk.navigationManager().isRunning()) {
            ZaltarenSdk.navigationManager().removeUpdates();
        }

        if (tmpPositionListener != null) {
            tmpPositionListener.onUserOutsideBuilding();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PoiSelectedEvent event) {
        // Disable follow user
        followUser = false;
        animateNavigatorButton(false);

        // List item was selected
        navigateToPoi(event.getPoi(), event.isAccessible());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PositionEvent event) {
        // Shows a given position at navigation zoom, tilt 45, with a bearing equal to building
        // rotation plus the event bearing. Example: rotation 330 and event bearing 60 make 390,
        // reduced to 30 on the floor-change path; the same-floor path passes 390 unreduced.
        if (event.getPosition() != null) {
            // Disable follow user
            followUser = false;
            animateNavigatorButton(false);

            // Set position
            LatLng target = new LatLng(event.getPosition().getCoordinate().getLatitude(), event.getPosition().getCoordinate().getLongitude());

            // Check if same floor
            int floorNumber = (event.getFloor() != null) ? event.getFloor() : currentFloor.get();

            // Calculate bearing
            float bearing = Double.valueOf(MapManager.getInstance().getBuildingInfo().getBuilding().getRotation().degrees()).floatValue() % 360;
            if (bearing < 0) { bearing += 360; }
            bearing += event.getBearing();

            // A missing event floor keeps the current floor, so only the camera moves.
            if (currentFloor.get() != floorNumber) {
                // Change floor
                currentFloor.set(floorNumber);

                final int finalFloorNumber = floorNumber;
                final float finalBearing = bearing % 360;

                FloorMapLoader.FloorMapCallback callback = new FloorMapLoader.FloorMapCallback() {
                    @Override
                    public void onLoaded(FloorImage bitmap) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                            }
                        });

                        removePoiMarkers();
                        removeFloorMarkers();

                        // Resetting to 0 makes showBuildingOverlay start a fresh move (state 1)
                        // instead of stopping a running one.
                        cameraState.set(0);

                        showBuildingOverlay(bitmap.getBitmap(), finalFloorNumber, target, finalBearing);
                        showFloorPois(MapManager.getInstance().getFloorByNumber(currentFloor.get()));

                        // Show floor shapes
                        showFloorMarkers(MapManager.getInstance().getFloorByNumber(currentFloor.get()));
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, message);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                            }
                        });
                    }
                };

                MapManager.getInstance().loadFloorMap(callback, floorNumber);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(true);
                    }
                });
            } else {
                // Move camera on same floor
                CameraPosition.Builder builder = CameraPosition.builder(googleMap.getCameraPosition());
                builder.target(target);
                builder.zoom(navigationZoom);
                builder.bearing(bearing); // rotation
                builder.tilt(45); // tilt
                CameraPosition cameraPosition = builder.build();

                if (cameraState.get() > 0) {
                    // animation is running -> stop it
                    cameraState.set(2);

                    googleMap.stopAnimation();
                } else {
                    cameraState.set(1);
                }

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        if (cameraState.get() == 1) {
                            cameraState.set(0);
                        }
                    }

                    @Override
                    public void onFinish() {
                        cameraState.set(0);
                    }
                });
            }
        }

        // Reset to 0 even for events without a position, and the speech text is spoken whether or
        // not the camera moved.
        if (activity.getTtsState().get() == 2) {
            activity.getTtsState().set(0);
        }

        if (event.getSpeechText() != null) {
            // Speak
            activity.speak(event.getSpeechText(), event.getSpeechMode());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(IntegerEvent event) {
        // A manual floor switch stops following outside route state, and only while SDK location
        // runs. During a route following is kept.
        if (mapState.get() != 3) {
            // Disable follow user
            if (ZaltarenSdk.locationManager().isRunning()) {
                followUser = false;
                animateNavigatorButton(!followUser);
            }
        }

        // Change floor
        currentFloor.set(event.getFloor());

        // The floor is drawn at the building centre with labels and any route lines stored for
        // that floor, so a route stays visible when the user browses floors.
        FloorMapLoader.FloorMapCallback callback = new FloorMapLoader.FloorMapCallback() {
            @Override
            public void onLoaded(FloorImage bitmap) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });

                final Floor floor = MapManager.getInstance().getFloorByNumber(currentFloor.get());

                removePoiMarkers();
                removeFloorMarkers();

                showBuildingOverlay(bitmap.getBitmap(), event.getFloor(), null, null);
                showFloorPois(floor);
                showFloorMarkers(floor);
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, message);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }
        };

        MapManager.getInstance().loadFloorMap(callback, event.getFloor());

        // The spinner is requested after the load has been started; onLoaded or onError hides it
        // again.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });
    }
}
