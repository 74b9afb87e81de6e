/*
 * Downloads a normal icon and a selected icon for each POI category through the SDK, one request
 * at a time, and returns them as a map from category to IconPair. loadIcons starts the chain, and
 * each successful response requests the next icon, so the iterator over the caller's list advances
 * across callbacks. The callback field marks the chain in flight. cancel or release stops it at
 * the next response, and the first failure ends it with onError.
 */
package app.zaltaren.map;

import android.graphics.Bitmap;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.utils.Handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * Esta clase se encarga de obtener todos los iconos normales y resaltados de las cateogrías de POI.
 * Está pensada para evitar el onSuccess si el objeto ya fue liberado.
 *
 */

public class PoiIconLoader {

    protected IconsCallback callback;

    private void loadCategoryIcon(final boolean normal, final int size, final PoiCategory category,
                                  final Iterator<PoiCategory> categoryIterator, final Map<PoiCategory, IconPair> iconMap) {
        // For each category the selected icon is fetched first and the normal one second; for
        // categories A and B the order is A selected, A normal, B selected, B normal, then
        // onLoaded.
        if (normal) {
            ZaltarenSdk.communicationManager().fetchPoiCategoryIconNormal(category, new Handler<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (isBusy()) {
                        IconPair pair = iconMap.get(category);
                        // Only the normal icon is scaled, to size by size pixels without
                        // filtering; the selected icon keeps the size it arrived with.
                        pair.setNormalIcon(Bitmap.createScaledBitmap(bitmap, size, size, false));
                        //Last category
                        if (!categoryIterator.hasNext()) {
                            IconsCallback pendingCallback = PoiIconLoader.this.callback;
                            release();
                            pendingCallback.onLoaded(iconMap);
                        } else {
                            loadCategoryIcon(false, size, categoryIterator.next(), categoryIterator, iconMap);
                        }
                    }
                }

                @Override
                public void onFailure(es.zaltaren.sdk.error.Error error) {
                    if (isBusy()) {
                        IconsCallback pendingCallback = PoiIconLoader.this.callback;
                        release();
                        pendingCallback.onError(error.getMessage());
                    }
                }
            });
        } else {
            ZaltarenSdk.communicationManager().fetchPoiCategoryIconSelected(category, new Handler<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (isBusy()) {
                        // The pair is created here because the selected icon is the first request
                        // made for each category.
                        IconPair pair = new IconPair();
                        pair.setSelectedIcon(bitmap);
                        iconMap.put(category, pair);
                        loadCategoryIcon(true, size, category, categoryIterator, iconMap);
                    }
                }

                @Override
                public void onFailure(es.zaltaren.sdk.error.Error error) {
                    if (isBusy()) {
                        IconsCallback pendingCallback = PoiIconLoader.this.callback;
                        release();
                        pendingCallback.onError(error.getMessage());
                    }
                }
            });
        }
    }

    public void cancel() {
        this.callback = null;
    }

    public void release() {
        this.callback = null;
    }

    public void loadIcons(List<PoiCategory> categories, int size, IconsCallback callback) {
        if (isBusy()) return;
        this.callback = callback;
        Map<PoiCategory, IconPair> iconMap = new HashMap<>();
        Iterator<PoiCategory> iterator = categories.iterator();
        // categories must not be empty, since next on an empty iterator throws
        // NoSuchElementException; MapManager calls this only when at least one category exists.
        loadCategoryIcon(false, size, iterator.next(), iterator, iconMap);
    }

    public boolean isBusy() {
        return this.callback != null;
    }

    public interface IconsCallback {
        void onLoaded(Map<PoiCategory, IconPair> icons);

        void onError(String error);
    }

    public class IconPair {
        private Bitmap normalIcon;
        private Bitmap selectedIcon;

        public Bitmap getSelectedIcon() {
            return selectedIcon;
        }

        public Bitmap getNormalIcon() {
            return normalIcon;
        }

        public void setSelectedIcon(Bitmap selectedIcon) {
            this.selectedIcon = selectedIcon;
        }

        public void setNormalIcon(Bitmap normalIcon) {
            this.normalIcon = normalIcon;
        }
    }

}
