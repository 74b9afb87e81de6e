package es.zaltaren.sdk.v1;

import android.os.Parcel;

/**
 * The v1 POI category; only a base for the parsers of the current model.
 */
public class ZaltarenPOICategory {
    protected ZaltarenPOICategory(Parcel in) {
    }
}
