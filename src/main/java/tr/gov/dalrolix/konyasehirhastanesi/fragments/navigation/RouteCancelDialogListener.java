/*
 * Ends navigation when the direction-breach dialog is answered no. It stops speech and navigation
 * updates, posts an empty RouteEvent and clears the pending target. It restores the search, sound
 * search and cancel buttons and sets mapState to 1, the value RouteStartRunnable replaced with 2.
 * Finally it removes markers, cancels the route creator, drops the location callback, clears
 * polylines and per-floor POI items, and redraws the current floor.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.view.View;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Floor;

import app.zaltaren.map.MapManager;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.RouteEvent;

class RouteCancelDialogListener implements DuoDialog.ActionListener {
    private final DirectionBreachRunnable directionBreach;

    RouteCancelDialogListener(DirectionBreachRunnable directionBreach) {
        this.directionBreach = directionBreach;
    }

    @Override
    public void onAction() {
        directionBreach.routeListener.fragment.dialog.hide();
        directionBreach.routeListener.fragment.activity.stopSpeech();
        // Updates are removed before the empty event is posted, so no further navigation update
        // follows the cancel.
        ZaltarenSdk.navigationManager().removeUpdates();
        EventBus.getDefault().post(new RouteEvent());

        directionBreach.routeListener.fragment.pendingTarget = null;
        directionBreach.routeListener.fragment.followUser = true;

        directionBreach.routeListener.fragment.soundSearchButton.setVisibility(View.VISIBLE);
        directionBreach.routeListener.fragment.soundSearchButton.setEnabled(true);
        directionBreach.routeListener.fragment.searchButton.setVisibility(View.VISIBLE);
        directionBreach.routeListener.fragment.cancelButton.setVisibility(View.GONE);

        directionBreach.routeListener.fragment.mapState.set(1);
        directionBreach.routeListener.fragment.removePoiMarkers();
        directionBreach.routeListener.fragment.removeFloorMarkers();
        directionBreach.routeListener.fragment.routeCreator.cancel();
        // Clears any LocationCallback that RouteStartRunnable may have installed for a category
        // search.
        directionBreach.routeListener.fragment.locationCallback = null;

        directionBreach.routeListener.fragment.floorPolylines.clear();
        // Both maps must be empty before onFloorChanged and showFloorPois run, or the redraw would
        // still include route lines and route markers.
        directionBreach.routeListener.fragment.floorPoiItems.clear();

        directionBreach.routeListener.fragment.onFloorChanged();
        // currentFloor holds a floor number, looked up by number here. It may have been moved to
        // the route's floor by RouteStartRunnable or LocationCallback.
        Floor currentFloor = MapManager.getInstance().getFloorByNumber(directionBreach.routeListener.fragment.currentFloor.get());
        directionBreach.routeListener.fragment.showFloorPois(currentFloor);
    }
}
