/*
 * Handles the no answer of the route-breach dialog. It hides the dialog, shows and enables the
 * sound search button and sets followUser to true. It starts no new route and leaves the cancel
 * button hidden, as RouteBreachDialogRunnable left it.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.view.View;

import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;

class RouteBreachResumeListener implements DuoDialog.ActionListener {
    private final RouteBreachDialogRunnable breach;

    RouteBreachResumeListener(RouteBreachDialogRunnable breach) {
        this.breach = breach;
    }

    @Override
    public void onAction() {
        breach.routeListener.fragment.dialog.hide();

        breach.routeListener.fragment.soundSearchButton.setVisibility(View.VISIBLE);
        breach.routeListener.fragment.soundSearchButton.setEnabled(true);

        breach.routeListener.fragment.followUser = true;
    }
}
