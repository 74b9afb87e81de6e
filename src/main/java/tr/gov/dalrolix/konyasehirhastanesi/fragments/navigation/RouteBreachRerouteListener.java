/*
 * Handles the yes answer of the route-breach dialog. It hides the dialog and asks the fragment to
 * navigate again to the route listener's poi, reusing the current route request's accessible flag
 * so the new route keeps that setting.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;

class RouteBreachRerouteListener implements DuoDialog.ActionListener {
    private final RouteBreachDialogRunnable breach;

    RouteBreachRerouteListener(RouteBreachDialogRunnable breach) {
        this.breach = breach;
    }

    @Override
    public void onAction() {
        breach.routeListener.fragment.dialog.hide();
        breach.routeListener.fragment.navigateToPoi(breach.routeListener.poi,
                breach.routeListener.route.getRequest().isAccessible());
    }
}
