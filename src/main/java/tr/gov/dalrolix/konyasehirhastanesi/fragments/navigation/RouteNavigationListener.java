/*
 * Follows one route while the indoor navigation SDK reports progress. It turns each update into
 * route or progress events, nearby event pop-ups, marker and camera moves, and a check for moving
 * away from the goal. It reads and writes the NavigationMapFragment it was built with, including
 * that fragment's camera and map state flags, user marker, floor collections and activity.
 * Reaching the destination, or more than five outside-route reports, stops updates, clears the
 * route from the fragment and posts a runnable to the UI thread.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.navigation.NavigationListener;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import app.map.util.MapUtils;
import app.zaltaren.map.MapManager;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.NavigationProgressEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.RouteEvent;

class RouteNavigationListener implements NavigationListener {

    final NavigationMapFragment fragment;
    final Route route;
    final double initialDistance;
    final Poi poi;
    /**
     * Indication last announced through a RouteEvent; once the current step passes its destination
     * step, the next indication is treated as new.
     */
    Indication lastIndication;
    /**
     * True from the moment an indication is announced until the one after it has been
     * pre-announced; while false, updates post NavigationProgressEvent instead.
     */
    boolean awaitingNextIndication;

    /**
     * Tracks the last calculated step id.
     */
    int lastStepId;

    /**
     * Tracks the closest distance to destination.
     */
    double closestDistance;
    /**
     * Outside-route reports since the last reset; it is reset only when it passes five, so the
     * reports need not be consecutive.
     */
    int outsideRouteCount;
    /**
     * Updates more than 15 beyond closestDistance since the last new minimum; a smaller gap
     * neither counts nor resets it.
     */
    int distanceIncreaseCount;
    /**
     * Updates since the camera last moved; drives the throttling in moveCameraToPoint.
     */
    int stepsSinceCameraUpdate;

    RouteNavigationListener(NavigationMapFragment fragment, Route route, double
            initialDistance, Poi poi) {
        this.fragment = fragment;
        this.route = route;
        this.initialDistance = initialDistance;
        this.poi = poi;
        // The route must have at least one indication. Starting with awaitingNextIndication true
        // lets the instruction after the first one be pre-announced when the user gets close.
        lastIndication = route.getIndications().get(0);
        awaitingNextIndication = true;
        lastStepId = 0;
        closestDistance = initialDistance;
        outsideRouteCount = 0;
        distanceIncreaseCount = 0;
        stepsSinceCameraUpdate = 0;
    }

    /**
     * Counts how often the distance to the goal exceeds the closest distance seen by more
     * than 15; after five such updates a DirectionBreachRunnable is posted to the UI thread.
     */
    private void trackDistance(final Indication indication, final double distanceToGoal) {

        // Example: with closestDistance 100, readings 120, 110 and 95 give a count of 1 (20 over),
        // then no change (10 is within 15), then a reset to 0 with 95 as the new minimum. Once the
        // count reaches 5, calls post the runnable instead, and this method does not lower the
        // count.
        if (distanceIncreaseCount < 5) {

            if (closestDistance > distanceToGoal) {
                distanceIncreaseCount = 0;
                closestDistance = distanceToGoal;
            } else if (Math.abs(distanceToGoal - closestDistance) > 15) {
                distanceIncreaseCount++;
            }

        } else {

            fragment.getActivity().runOnUiThread(new DirectionBreachRunnable(this, distanceToGoal, indication));

        }

    }

    /**
     * Checks the current floor's events against the route point; an event within its radius is
     * shown with its image and text and is spoken. The text is the custom field keyed by the
     * language name, or else the indication description. Only events whose HTML holds an img are
     * shown, and these are removed from the fragment's set through the iterator, so each fires
     * once. Events without an image stay and are checked again on each update.
     */
    private void showNearbyEvents(final Point point, final Indication indication) {

        final Set<ZaltarenEvent> events = fragment.floorEvents.get(point.getFloorIdentifier());

        if (events != null) {

            final Iterator<ZaltarenEvent> iterator = events.iterator();
            while (iterator.hasNext()) {
                final ZaltarenEvent event = iterator.next();
                if (MapUtils.distanceToPoint(event.getX(), event.getY(), point) < event.getRadius()) {
                    final Element imgElement = Jsoup.parse(event.getHtml())
                            .body().select("img").first();
                    String text = event.getCustomFields().get(fragment.language.toString());
                    if (text == null) {
                        text = MapUtils.describeIndication(fragment.getActivity(), fragment.language, indication);
                    }

                    if (imgElement != null) {
                        final String imageUrl = imgElement.attr("src");
                        fragment.getActivity().runOnUiThread(new MessageDialogRunnable(this, text, imageUrl));

                        if (fragment.activity.getTtsState().get() == 2) {
                            fragment.activity.getTtsState().set(0);
                        }

                        fragment.activity.speak(text, event.getId());

                        iterator.remove();
                    }

                }

            }
        }

    }

    /**
     * The user marker is animated on every call, but the camera moves only when more than three
     * updates have passed and cameraState is 0. From 0 the counter reads 0, 1, 2 and 3 on the
     * first four calls, and the fifth call, seeing 4, moves the camera. While cameraState is not 0
     * the counter keeps growing, so the move comes on the first call after the state returns to 0.
     * Without a user marker nothing happens, not even counting.
     */
    private void moveCameraToPoint(final Point point, final RouteStep step) {
        if (fragment.userMarker != null) {

            fragment.animateMarkerTo(fragment.userMarker, fragment.userMarker.getPosition(),
                    new LatLng(point.getCoordinate().getLatitude(),
                            point.getCoordinate().getLongitude()));

            // Move the camera only every few updates and while no camera move is pending
            if (stepsSinceCameraUpdate > 3 && fragment.cameraState.get() == 0) {
                stepsSinceCameraUpdate = 0;
                // Setting the state to 1 before animating stops later updates from starting
                // another move from here while it stays 1.
                fragment.cameraState.set(1);

                final LatLng target = new LatLng(point.getCoordinate().getLatitude(),
                        point.getCoordinate().getLongitude());

                final CameraPosition.Builder cameraBuilder = CameraPosition.builder(fragment.googleMap.getCameraPosition());
                cameraBuilder.target(target);
                cameraBuilder.zoom(fragment.googleMap.getCameraPosition().zoom);
                // Keeps the current zoom, turns the camera to the step's bearing and tilts it to
                // 45 degrees.
                cameraBuilder.bearing(fragment.calculateStepBearing(step));
                cameraBuilder.tilt(45.0f);

                final CameraPosition cameraPosition = cameraBuilder.build();

                fragment.googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition),
                        new CameraMoveListener(this));
            } else {
                stepsSinceCameraUpdate++;
            }
        }
    }

    /**
     * Linear scan for the first indication whose inclusive step range holds stepIndex. With ranges
     * 0-2 and 3-5, step 4 returns the second one and step 9 returns Indication.EMPTY.
     */
    public Indication getIndicationForStep(int stepIndex) {
        for (int i = 0; i < route.getIndications().size(); i++) {
            if (stepIndex >= route.getIndications().get(i).getStepIdxOrigin()
                    && stepIndex <= route.getIndications().get(i).getStepIdxDestination()) {
                return route.getIndications().get(i);
            }
        }

        return Indication.EMPTY;
    }

    @Override
    public void onDestinationReached() {
        // Stops updates, posts an empty RouteEvent and clears the fragment's route state in the
        // same way as onUserOutsideRoute. It then redraws the current floor's POIs from MapManager
        // and posts RouteFinalizedRunnable to the UI thread.
        ZaltarenSdk.navigationManager().removeUpdates();
        EventBus.getDefault().post(new RouteEvent());
        fragment.pendingTarget = null;
        fragment.mapState.set(1);

        fragment.removePoiMarkers();
        fragment.removeFloorMarkers();
        fragment.routeCreator.cancel();
        fragment.locationCallback = null;
        fragment.floorPolylines.clear();
        fragment.floorPoiItems.clear();
        fragment.onFloorChanged();

        final Floor floor = MapManager.getInstance().getFloorByNumber(fragment.currentFloor.get());
        fragment.showFloorPois(floor);
        fragment.getActivity().runOnUiThread(new RouteFinalizedRunnable(this));
    }

    @Override
    public void onProgress(NavigationProgress navigationProgress) {
        //We first inspect the current step and indication information.
        final RouteStep step = navigationProgress.getRouteStep();
        Indication nextIndication = navigationProgress.getCurrentIndication();

        // An END indication is replaced by a GO_AHEAD one that runs from the current step to the
        // end of the indication covering it, with the distances of those steps summed. For
        // example, at step 4 with distance 3, inside an indication ending at step 6 whose steps 5
        // and 6 have distances 2 and 4, the total is 9.
        if (Indication.END.equals(nextIndication)) {
            //For the END indication, we get the indication covering the step id:
            final Indication passedIndication = getIndicationForStep(step.getId());
            // Returning here also skips nearby events, the camera and distance tracking for this
            // update.
            if (Indication.EMPTY.equals(passedIndication)) {
                //if it's not in a indication step, nothing to do; return;
                return;
            }
            //Create a new indication from the current step to the end of that indication
            double distance = step.getDistance();
            for (int i = step.getId() + 1;
                 i <= passedIndication.getStepIdxDestination(); i++) {

                distance += route.getStep(i).getDistance();
            }
            nextIndication = new Indication.Builder()
                    .setStepIdxOrigin(step.getId())
                    .setStepIdxDestination(passedIndication.getStepIdxDestination())
                    .setDistance(distance)
                    .setInstructionType(Indication.Action.GO_AHEAD)
                    .setOrientationType(Indication.Orientation.STRAIGHT)
                    .setDistanceToNextLevel(passedIndication.getDistanceToNextLevel())
                    .setOrientation(passedIndication.getOrientation())
                    .build();
        }

        //Check that the event is for an advanced position.
        if (step.getId() >= lastStepId) {
            // An update for a step before lastStepId posts no announcement but still runs the
            // checks after this block.
            lastStepId = step.getId();

            // The current step lies past the announced indication's last step, so the new
            // indication is announced and the pre-announcement of the one after it is re-armed.
            if (lastIndication.getStepIdxDestination() < step.getId()) {
                //It's a new indication.
                awaitingNextIndication = true;
                lastIndication = nextIndication;

                EventBus.getDefault().post(new RouteEvent(route, lastIndication,
                        fragment.language));

            } else if (awaitingNextIndication) {
                //we are waiting to get closer to the next indication
                if (!Indication.Action.END.equals(nextIndication.getIndicationType())) {
                    // The following instruction is pre-announced once the current indication has
                    // less than 8 left, or less than 16 when it or the one after changes floor. A
                    // distance of 7.5 triggers it either way, while 12 triggers it only when a
                    // floor change is involved.
                    final Indication nextNextIndication = navigationProgress.getNextIndication();
                    double maxDistance = 8;
                    if (Indication.Action.CHANGE_FLOOR.equals(nextIndication.getIndicationType())
                            || Indication.Action.CHANGE_FLOOR.equals(nextNextIndication.getIndicationType())) {
                        maxDistance = 16;
                    }
                    if (nextIndication.getDistance() < maxDistance) {
                        awaitingNextIndication = false;
                        EventBus.getDefault().post(new RouteEvent(route, nextNextIndication, fragment.language));
                    }
                }

            } else {
                // Between the pre-announcement and the next indication, plain progress is posted
                // instead.
                EventBus.getDefault().post(new NavigationProgressEvent(navigationProgress, fragment.language));
            }
        }

        // These run on every update that gets past the END check, including updates for earlier
        // steps, and use the route point nearest the user.
        showNearbyEvents(navigationProgress.getClosestPointInRoute(), nextIndication);

        //UI
        moveCameraToPoint(navigationProgress.getClosestPointInRoute(), step);

        //Detect moving away from the goal
        trackDistance(nextIndication, navigationProgress.getDistanceToGoal());
    }

    @Override
    public void onUserOutsideRoute() {

        // Teardown happens on the sixth report since the last reset, and the count goes back to 0
        // then.
        outsideRouteCount++;

        if (outsideRouteCount > 5) {
            outsideRouteCount = 0;
            ZaltarenSdk.navigationManager().removeUpdates();
            EventBus.getDefault().post(new RouteEvent());
            fragment.pendingTarget = null;
            fragment.mapState.set(1);

            fragment.removePoiMarkers();
            fragment.removeFloorMarkers();
            fragment.routeCreator.cancel();
            fragment.locationCallback = null;
            fragment.floorPolylines.clear();
            fragment.floorPoiItems.clear();
            fragment.onFloorChanged();

            final Floor floor = MapManager.getInstance().getFloorByNumber(fragment.currentFloor.get());
            fragment.showFloorPois(floor);
            fragment.getActivity().runOnUiThread(new RouteBreachDialogRunnable(this));
        }
    }

}
