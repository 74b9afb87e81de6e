/*
 * Runs when the route is finished. It stops speech, shows the search button, hides cancel and
 * replaces any open dialog with a success DuoDialog. That dialog has a single OK button, handled
 * by RouteFinalizedDialogListener.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.view.View;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;

class RouteFinalizedRunnable implements Runnable {
    /**
     * Package-visible so RouteFinalizedDialogListener can reach the fragment through it.
     */
    final RouteNavigationListener routeListener;

    RouteFinalizedRunnable(RouteNavigationListener routeListener) {
        this.routeListener = routeListener;
    }

    @Override
    public void run() {
        routeListener.fragment.activity.stopSpeech();

        routeListener.fragment.searchButton.setVisibility(View.VISIBLE);
        routeListener.fragment.cancelButton.setVisibility(View.GONE);

        routeListener.fragment.dismissDialog();
        DuoDialog dialog = new DuoDialog(routeListener.fragment.getActivity(), DuoDialog.DialogType.SUCCESS);
        dialog.setDialogTitle(routeListener.fragment.getString(R.string.dialog_header_routefinalize));
        dialog.setDescription(routeListener.fragment.getString(R.string.dialog_text_routefinalize));
        dialog.setPositiveText(routeListener.fragment.getString(R.string.dialog_button_ok));
        // With the negative button hidden, OK is the only answer, so RouteFinalizedDialogListener
        // is the only listener set.
        dialog.setNegativeVisible(false);
        dialog.setPositiveListener(new RouteFinalizedDialogListener(this));
        routeListener.fragment.dialog = dialog;
        routeListener.fragment.dialog.show();
    }
}
