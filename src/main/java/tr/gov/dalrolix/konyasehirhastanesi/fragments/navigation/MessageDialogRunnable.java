/*
 * Replaces any open dialog with an ImageDialog showing the given description and image URL. The
 * new dialog is stored as the fragment's dialog, so later dismissDialog calls close it.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.ImageDialog;

class MessageDialogRunnable implements Runnable {
    private final RouteNavigationListener routeListener;

    private final String description;

    private final String imageUrl;

    MessageDialogRunnable(RouteNavigationListener routeListener, String description, String imageUrl) {
        this.routeListener = routeListener;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    @Override
    public void run() {
        // Dismissing comes before the assignment so the previous dialog is closed while its
        // reference still exists.
        routeListener.fragment.dismissDialog();
        routeListener.fragment.dialog = new ImageDialog(routeListener.fragment.getActivity());
        ((ImageDialog)routeListener.fragment.dialog).setDescription(description);
        ((ImageDialog)routeListener.fragment.dialog).setImageUrl(imageUrl);
        routeListener.fragment.dialog.show();
    }
}
