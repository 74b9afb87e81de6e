/*
 * Immutable holder of how one error code's dialog looks: the DuoDialog type plus the ids of its
 * title and its text, set by the constructor and read back through three getters.
 */
package app.map.model;

import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;

/**
 * The dialog shown for one error code: its type, title and text.
 */
public class MapLayer {
    private final DuoDialog.DialogType dialogType;
    private final int titleRes;
    private final int descriptionRes;

    public MapLayer(int code, DuoDialog.DialogType dialogType, int titleRes, int descriptionRes) {
        this.dialogType = dialogType;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
    }

    public DuoDialog.DialogType getDialogType() {
        return dialogType;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }
}
