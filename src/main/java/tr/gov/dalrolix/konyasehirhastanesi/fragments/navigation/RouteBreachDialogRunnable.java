/*
 * Stops speech, shows the search button and hides cancel. It then replaces any open dialog with a
 * yes/no question dialog about leaving the route. Yes goes to RouteBreachRerouteListener, which
 * requests a new route to the same POI. No goes to RouteBreachResumeListener, which turns
 * following back on without rerouting.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.view.View;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;

class RouteBreachDialogRunnable implements Runnable {
    /**
     * Package-visible so both answer listeners can reach the fragment and route through it.
     */
    final RouteNavigationListener routeListener;

    RouteBreachDialogRunnable(RouteNavigationListener routeListener) {
        this.routeListener = routeListener;
    }

    @Override
    public void run() {
        routeListener.fragment.activity.stopSpeech();

        routeListener.fragment.searchButton.setVisibility(View.VISIBLE);
        routeListener.fragment.cancelButton.setVisibility(View.GONE);

        routeListener.fragment.dismissDialog();
        DuoDialog dialog = new DuoDialog(routeListener.fragment.getActivity(), DuoDialog.DialogType.QUESTION);
        dialog.setDialogTitle(routeListener.fragment.getString(R.string.dialog_header_routebreach));
        dialog.setDescription(routeListener.fragment.getString(R.string.dialog_text_routebreach));
        dialog.setPositiveText(routeListener.fragment.getString(R.string.dialog_button_yes));
        dialog.setNegativeText(routeListener.fragment.getString(R.string.dialog_button_no));
        dialog.setPositiveListener(new RouteBreachRerouteListener(this));
        dialog.setNegativeListener(new RouteBreachResumeListener(this));
        // Stored on the fragment so the answer listeners can hide it through fragment.dialog.
        routeListener.fragment.dialog = dialog;
        routeListener.fragment.dialog.show();
    }
}
