/*
 * Handles the yes answer of the direction-breach dialog. It hides the dialog and makes the
 * breach's indication the route listener's last indication. It then posts a RouteEvent on the
 * default EventBus with the route, that indication and the fragment language.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.RouteEvent;

class DirectionRetryDialogListener implements DuoDialog.ActionListener {
    private final DirectionBreachRunnable directionBreach;

    DirectionRetryDialogListener(DirectionBreachRunnable directionBreach) {
        this.directionBreach = directionBreach;
    }

    @Override
    public void onAction() {
        directionBreach.routeListener.fragment.dialog.hide();

        // lastIndication must be assigned before the event is built, because the event reads it
        // from the listener.
        directionBreach.routeListener.lastIndication = directionBreach.indication;
        EventBus.getDefault().post(new RouteEvent(directionBreach.routeListener.route,
                directionBreach.routeListener.lastIndication, directionBreach.routeListener.fragment.language));
    }
}
