/*
 * Drives the map screen's bottom bar: a floor selector, an info text line and two image buttons.
 * EventBus events fed to the onMessage handlers drive every change, and the subscription lasts
 * from onCreate to onDestroy. BuildingInfoEvent builds the floor list, and FloorEvent keeps the
 * list in step with the floor shown elsewhere. PoiDetailEvent and RouteEvent set navigationMode
 * and rebind the two buttons, while NavigationProgressEvent only replaces the text. updateNavUi
 * turns the mode into visibility, text size and icons. In the step-by-step route mode,
 * indicationIndex tracks the current step, and each step shown is posted as a PositionEvent.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.map.util.MapUtils;
import app.ui.adapter.FloorSelectAdapter;
import app.zaltaren.map.MapManager;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.BuildingInfoEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.FloorEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.IntegerEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.NavigationProgressEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiDetailEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiSelectedEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PositionEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.RouteEvent;

public class NavigationFragment extends Fragment {

    private ValueAnimator floorAnimator;
    /**
     * Expanded height of the floor list, read from a dimension resource; the expand and collapse
     * animations run between this and the floor button's measured height.
     */
    private int maxFloorHeight;

    private Button floorButton;

    private RecyclerView floorList;
    private FloorSelectAdapter floorAdapter;

    private TextView roomView;
    private ImageButton navButton;
    private ImageButton navDisButton;

    private Dialog dialog;

    /**
     * Read once in onViewCreated and joined with the floor number on the collapsed floor button,
     * as in "label : 2".
     */
    private String floorLabel;

    /**
     * Stored as an ordinal in navigationMode and compared through ordinal(), so reordering the
     * constants changes no stored value, only the numbers compared.
     */
    enum NavigationMode {
        NONE, POI, CATEGORY, ROUTE, ROUTEWITHOUTNAVIGATION
    }
    private AtomicInteger navigationMode = new AtomicInteger(NavigationMode.NONE.ordinal());
    /**
     * Index into route.getIndications() while stepping through a route by hand; it is set back to
     * 0 each time showRouteInfo starts a route without an indication.
     */
    private AtomicInteger indicationIndex = new AtomicInteger(0);


    /**
     * Disables forward on the last indication and back on the first. On a route with a single
     * indication, index 0 is both first and last, so both buttons end up disabled.
     */
    private void updateNavButtons(Route route) {
        if (indicationIndex.get() == route.getIndications().size()-1) {
            navButton.setEnabled(false);
        } else {
            navButton.setEnabled(true);
        }
        if (indicationIndex.get() == 0) {
            navDisButton.setEnabled(false);
        } else {
            navDisButton.setEnabled(true);
        }
    }

    /**
     * Applies the layout for the current mode, then replaces both click listeners with empty ones.
     * Without this, listeners holding an earlier POI or route would keep firing.
     */
    private void resetNavControls(){
        updateNavUi();
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        navDisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void animateToFloorButton(final Floor targetFloor) {
        // Always starts from maxFloorHeight, even when the list is already collapsed, and shrinks
        // to the button height over 250 ms.
        floorAnimator = ValueAnimator.ofInt(maxFloorHeight, floorButton.getMeasuredHeight());
        floorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                // The layout params are set again each frame so the list re-lays out at the new
                // height.
                ViewGroup.LayoutParams params = floorList.getLayoutParams();
                params.height = value.intValue();
                floorList.setLayoutParams(params);
            }
        });
        floorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // The button label and visibility change only when the animation ends; until then
                // the list stays visible while it shrinks.
                floorButton.setText(floorLabel + " : " + targetFloor.getFloor());
                floorButton.setVisibility(View.VISIBLE);
                floorList.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        floorAnimator.setDuration(250);
        floorAnimator.start();
    }

    /**
     * The reference is cleared even when the dialog was not showing, so repeated calls do nothing
     * more.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void expandFloorList() {
        // The reverse of the collapse: the button hides and the list appears at the start, so the
        // list is visible while it grows to maxFloorHeight.
        ValueAnimator animator = ValueAnimator.ofInt(floorButton.getMeasuredHeight(), maxFloorHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = floorList.getLayoutParams();
                params.height = value.intValue();
                floorList.setLayoutParams(params);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                floorButton.setVisibility(View.INVISIBLE);
                floorList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {}

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        animator.setDuration(250);
        animator.start();
    }

    /**
     * The text comes from the POI custom field keyed by language.toString(). Both buttons post a
     * PoiSelectedEvent with the current building's identifier and this POI; navButton passes false
     * and navDisButton passes true.
     */
    private void showPoiInfo(final Poi poi, final ELanguage language) {
        updateNavUi();
        roomView.setText(poi.getCustomFields().get(language.toString()));
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new PoiSelectedEvent(MapManager.getInstance().getBuildingInfo().getBuilding().getIdentifier(), poi, false));
            }
        });
        navDisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new PoiSelectedEvent(MapManager.getInstance().getBuildingInfo().getBuilding().getIdentifier(), poi, true));
            }
        });
    }

    /**
     * Shows a fixed hint and gives both buttons empty listeners; updateNavUi hides them in
     * CATEGORY mode anyway.
     */
    private void showCategoryInfo(final PoiCategory poiCategory, final ELanguage language){
        updateNavUi();
        roomView.setText(getActivity().getString(R.string.info_text_poi_category));
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        navDisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * With an indication, the mode is ROUTE: both buttons get no-op listeners and just that
     * indication is shown. Without one, the mode is ROUTEWITHOUTNAVIGATION: the buttons step
     * forward and back through the route's indications, starting at the first. That branch reads
     * index 0, so the route must have at least one indication.
     */
    private void showRouteInfo(final Route route, final Indication indication, final ELanguage language) {
        updateNavUi();

        if (indication != null) {
            navButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            navDisButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            showIndication(route, indication, language);
        } else {
            navButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bounded by the last index; updateNavButtons also disables the button there,
                    // so a tap at the end only refreshes the enabled states.
                    if (indicationIndex.get() < route.getIndications().size()-1) {
                        int index = indicationIndex.incrementAndGet();
                        Indication indication = route.getIndications().get(index);
                        showIndication(route, indication, language);
                    }
                    updateNavButtons(route);
                }
            });
            navDisButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (indicationIndex.get() > 0) {
                        int index = indicationIndex.decrementAndGet();
                        Indication indication = route.getIndications().get(index);
                        showIndication(route, indication, language);
                    }
                    updateNavButtons(route);
                }
            });

            // The index is reset before updateNavButtons so the button states match the first
            // step, with back disabled.
            indicationIndex.set(0);
            Indication firstIndication = route.getIndications().get(indicationIndex.get());
            updateNavButtons(route);

            showIndication(route, firstIndication, language);
        }
    }

    /**
     * First re-enables both buttons and sets the accessible and non-accessible route icons, then
     * applies each mode's text size and visibility. Because of the re-enabling, showRouteInfo
     * calls updateNavButtons afterwards to restore the step-limit states. Only
     * ROUTEWITHOUTNAVIGATION swaps the icons for left and right arrows.
     */
    private void updateNavUi(){
        navButton.setEnabled(true);
        navDisButton.setEnabled(true);

        navButton.setImageResource(R.drawable.route_accessible_route);
        navDisButton.setImageResource(R.drawable.route_nonaccessible_route);

        if(navigationMode.get() == NavigationMode.NONE.ordinal()){
            roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            roomView.setVisibility(View.VISIBLE);
            navDisButton.setVisibility(View.INVISIBLE);
            navButton.setVisibility(View.INVISIBLE);
        } else if(navigationMode.get() == NavigationMode.POI.ordinal()){
            roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            roomView.setVisibility(View.VISIBLE);
            navButton.setVisibility(View.VISIBLE);
            navDisButton.setVisibility(View.VISIBLE);
        } else if(navigationMode.get() == NavigationMode.CATEGORY.ordinal()){
            roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            roomView.setVisibility(View.VISIBLE);
            navButton.setVisibility(View.INVISIBLE);
            navDisButton.setVisibility(View.INVISIBLE);
        } else if(navigationMode.get() == NavigationMode.ROUTE.ordinal()){
            roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            roomView.setVisibility(View.VISIBLE);
            navButton.setVisibility(View.INVISIBLE);
            navDisButton.setVisibility(View.INVISIBLE);
        } else if(navigationMode.get() == NavigationMode.ROUTEWITHOUTNAVIGATION.ordinal()) {
            roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            roomView.setVisibility(View.VISIBLE);
            navButton.setVisibility(View.VISIBLE);
            navDisButton.setVisibility(View.VISIBLE);

            navButton.setImageResource(R.drawable.icon_circle_arrow_right);
            navDisButton.setImageResource(R.drawable.icon_circle_arrow_left);
        }
        roomView.requestLayout();
        navButton.requestLayout();
        navDisButton.requestLayout();
        // getView() is non-null here only after onCreateView has returned, which holds for calls
        // made from onViewCreated onward.
        getView().requestLayout();
    }

    @Override
    public void onPause() {
        dismissDialog();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        floorLabel = getString(R.string.floor);
        maxFloorHeight = (int)getContext().getResources().getDimension(R.dimen.max_height_floor_view);

        floorList = (RecyclerView) view.findViewById(R.id.recycler_view_floors);
        floorButton = (Button) view.findViewById(R.id.button_floor);
        roomView = (TextView) view.findViewById(R.id.room_view);
        navButton  = (ImageButton) view.findViewById(R.id.nav_button);
        navDisButton  = (ImageButton) view.findViewById(R.id.nav_dis_button);

        // The mode is still NONE at this point, so both nav buttons start hidden.
        resetNavControls();

        roomView.setText(getActivity().getString(R.string.showcase_search_button_content));
    }

    /**
     * The on-screen text is set before the check below, so roomView always shows the description
     * even when the posted event carries none.
     */
    public void showIndication(Route route, Indication indication, ELanguage language) {
        String text = MapUtils.describeIndication(getActivity(), language, indication);
        roomView.setText(text);
        // Short steps that stay on the same level are posted without text
        if (!(indication.getDistance() > 5) && indication.getDistanceToNextLevel() == 0) {
            // For example, distance 5 on the same level posts null, while distance 6, or any
            // distance with a non-zero distance to the next level, keeps the text.
            text = null;
        }

        // Only in manual stepping does the event carry a position: the origin of the indication's
        // first step, the floor number of its last step's destination (null if that floor is
        // unknown), and the bearing from origin to destination. Otherwise only the text and the
        // step index are posted.
        if(NavigationMode.ROUTEWITHOUTNAVIGATION.ordinal() == navigationMode.get()) {
            Point origin = route.getStep(indication.getStepIdxOrigin()).getFrom();
            Point destination = route.getStep(indication.getStepIdxDestination()).getTo();
            Floor floor = MapManager.getInstance().getFloorById(destination.getFloorIdentifier());
            Integer floorNumber = (floor != null ? floor.getFloor() : null);
            EventBus.getDefault().post(new PositionEvent(origin, floorNumber, MapUtils.computeBearing(origin, destination), text, indication.getStepIdxOrigin()));
        } else {
            EventBus.getDefault().post(new PositionEvent(text, indication.getStepIdxOrigin()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(FloorEvent floorEvent) {
        animateToFloorButton(floorEvent.getFloor());
        // floorAdapter stays null until a BuildingInfoEvent arrives, so before that only the
        // button animation runs.
        if (floorAdapter != null) {
            floorAdapter.setSelectedIndex(MapManager.getInstance().indexOfFloor(floorEvent.getFloor()));
            floorList.scrollToPosition(MapManager.getInstance().indexOfFloor(floorEvent.getFloor()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription spans onCreate to onDestroy, which is wider than the view's lifetime,
        // while the handlers use views assigned in onViewCreated.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation, container, false);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Builds the floor selector once building info arrives. The initial floor is the one whose
     * number is getDefaultFloor(). indexOf gives -1 when that floor is not in the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final BuildingInfoEvent buildingInfoEvent) {
        if ((buildingInfoEvent != null) && (buildingInfoEvent.getBuildingInfo() != null)) {

            List<Floor> floors = MapManager.getInstance().getFloors();

            // The default floor number is turned into a Floor and then into its position in the
            // list, which serves as the initial selection. The same lookup is repeated below for
            // the scroll position and the collapsed label.
            floorAdapter = new FloorSelectAdapter(getContext(), floors, floors.indexOf(MapManager.getInstance().getFloorByNumber(MapManager.getInstance().getDefaultFloor())));
            floorAdapter.setListener(new FloorSelectAdapter.FloorSelectListener() {
                @Override
                public void onFloorSelected(Floor floor, boolean byUser) {
                    // Only user choices post an IntegerEvent with the floor number; every
                    // selection collapses the list back to the button.
                    if(byUser)
                        EventBus.getDefault().post(new IntegerEvent(floor.getFloor()));
                    animateToFloorButton(floor);
                }
            });

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            floorList.setLayoutManager(layoutManager);
            floorList.setAdapter(floorAdapter);
            floorList.scrollToPosition(floors.indexOf(MapManager.getInstance().getFloorByNumber(MapManager.getInstance().getDefaultFloor())));
            animateToFloorButton(MapManager.getInstance().getFloorByNumber(MapManager.getInstance().getDefaultFloor()));

            floorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expandFloorList();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PoiDetailEvent poiDetailEvent) {
        // A cleared event returns to NONE with the search prompt. A POI switches to POI mode.
        // Anything else is treated as a category and switches to CATEGORY mode.
        if (poiDetailEvent.isCleared()) {
            navigationMode.set(NavigationMode.NONE.ordinal());
            resetNavControls();
            roomView.setText(getActivity().getString(R.string.showcase_search_button_content));
        } else if (poiDetailEvent.getPoi() != null) {
            navigationMode.set(NavigationMode.POI.ordinal());
            showPoiInfo(poiDetailEvent.getPoi(), poiDetailEvent.getLanguage());
        } else {
            navigationMode.set(NavigationMode.CATEGORY.ordinal());
            showCategoryInfo(poiDetailEvent.getPoiCategory(), poiDetailEvent.getLanguage());
        }
    }

    /**
     * Once in ROUTE mode, later RouteEvents with an indication only refresh it and leave the buttons
     * as they are. From any other mode, including ROUTEWITHOUTNAVIGATION, or for a route without an
     * indication, showRouteInfo rebuilds the controls and the step index starts again at 0. The new
     * mode depends on whether the event carries an indication.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(RouteEvent routeEvent) {
        if (routeEvent.isCleared()) {
            navigationMode.set(NavigationMode.NONE.ordinal());
            resetNavControls();
            roomView.setText(getActivity().getString(R.string.showcase_search_button_content));
        } else {
            if(navigationMode.get() != NavigationMode.ROUTE.ordinal() || routeEvent.getIndication() == null){
                if (routeEvent.getIndication() != null) {
                    navigationMode.set(NavigationMode.ROUTE.ordinal());
                } else {
                    navigationMode.set(NavigationMode.ROUTEWITHOUTNAVIGATION.ordinal());
                }
                showRouteInfo(routeEvent.getRoute(), routeEvent.getIndication(), routeEvent.getLanguage());
            } else {
                // The nav buttons keep the no-op listeners that showRouteInfo set when ROUTE mode
                // began.
                showIndication(routeEvent.getRoute(), routeEvent.getIndication(), routeEvent.getLanguage());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(NavigationProgressEvent progressEvent) {
        // Only replaces the text with the progress's current indication; it posts no PositionEvent
        // and leaves the mode and buttons unchanged.
        String text = MapUtils.describeIndication(getActivity(),
                progressEvent.getLanguage(), progressEvent.getProgress().getCurrentIndication());
        roomView.setText(text);
    }

}
