/*
 * Handles OK on the route-finished dialog. It dismisses the dialog and makes the map follow the
 * user's location at the fragment's normalZoom.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;

class RouteFinalizedDialogListener implements DuoDialog.ActionListener {
    private final RouteFinalizedRunnable routeFinalized;

    RouteFinalizedDialogListener(RouteFinalizedRunnable routeFinalized) {
        this.routeFinalized = routeFinalized;
    }

    @Override
    public void onAction() {
        routeFinalized.routeListener.fragment.dismissDialog();
        routeFinalized.routeListener.fragment.followUserLocation(routeFinalized.routeListener.fragment.normalZoom);
    }
}
