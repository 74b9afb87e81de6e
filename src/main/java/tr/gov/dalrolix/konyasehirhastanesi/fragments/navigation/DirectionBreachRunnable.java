/*
 * Shows a yes/no question dialog for a direction breach, replacing any dialog the fragment has
 * open. Before building it, it sets the route listener's distanceIncreaseCount to 0 and stores the
 * given distance as closestDistance, so tracking starts again from here. Yes goes to
 * DirectionRetryDialogListener, which re-posts the route with this indication. No goes to
 * RouteCancelDialogListener, which tears the route down.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import es.zaltaren.sdk.model.directions.Indication;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;

class DirectionBreachRunnable implements Runnable {
    final RouteNavigationListener routeListener;

    private final double distance;

    /**
     * Kept package-visible so DirectionRetryDialogListener can send this indication again.
     */
    final Indication indication;

    DirectionBreachRunnable(RouteNavigationListener routeListener, double distance, Indication indication) {
        this.routeListener = routeListener;
        this.distance = distance;
        this.indication = indication;
    }

    @Override
    public void run() {
        // Closing the old dialog first matters because the fragment.dialog field is overwritten
        // below and the old reference would be lost.
        routeListener.fragment.dismissDialog();

        routeListener.distanceIncreaseCount = 0;
        routeListener.closestDistance = distance;

        DuoDialog dialog = new DuoDialog(routeListener.fragment.getActivity(), DuoDialog.DialogType.QUESTION);
        dialog.setDialogTitle(routeListener.fragment.getString(R.string.dialog_header_directionbreach));
        dialog.setDescription(routeListener.fragment.getString(R.string.dialog_text_directionbreach));
        dialog.setPositiveText(routeListener.fragment.getString(R.string.dialog_button_yes));
        dialog.setNegativeText(routeListener.fragment.getString(R.string.dialog_button_no));
        dialog.setPositiveListener(new DirectionRetryDialogListener(this));
        dialog.setNegativeListener(new RouteCancelDialogListener(this));
        // Stored on the fragment so both answer listeners can hide it through fragment.dialog.
        routeListener.fragment.dialog = dialog;
        routeListener.fragment.dialog.show();
    }
}
