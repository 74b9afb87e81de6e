/*
 * Maps a POI category JSON object onto a PoiCategory through its builder, and maps a JSON array of
 * such objects onto a list through ListParser. Icons and visibility are passed to the builder only
 * when present. The id, code and both names are passed even when missing, as null.
 */
package es.zaltaren.sdk.communication.geofence;

import android.os.Parcel;

import es.zaltaren.sdk.communication.remote.json.JsonFieldReader;
import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.communication.remote.json.ListParser;
import es.zaltaren.sdk.model.I18nString;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.v1.ZaltarenPOICategory;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class PoiCategoryModel extends ZaltarenPOICategory {
    protected PoiCategoryModel() {
        super((Parcel) null);
    }

    public static final class PoiCategoryListParser implements JsonParser {
        @Override
        public final Object parseJson(String data) throws JSONException {
            // A new ListParser and item parser are created on every call, and each array element
            // goes through PoiCategoryParser.
            return new ListParser<>(new PoiCategoryParser()).parse(data);
        }
    }

    public static final class PoiCategoryParser implements JsonParser {
        @Override
        public final Object parseJson(String data) throws JSONException {
            JSONObject json = new JSONObject(data);
            PoiCategory.Builder builder = new PoiCategory.Builder();
            String id = JsonFieldReader.getString(json, "id", null);
            builder.identifier(id);
            String code = JsonFieldReader.getString(json, "code", null);
            builder.code(code);
            String icon = JsonFieldReader.getString(json, "icon_url", null);
            if (icon != null) {
                builder.unselectedIcon(new URL(icon));
            }

            String selectedIcon = JsonFieldReader.getString(json, "selected_icon_url", null);
            // isNull is true both for a missing key and for JSON null, so the selected icon is set
            // only when the key holds a value.
            if (!json.isNull("selected_icon_url")) {
                URL selectedUrl = new URL(selectedIcon);
                builder.selectedIcon(selectedUrl);
            }

            if (!json.isNull("public")) {
                // optBoolean yields false for a value that is neither a boolean nor the text true
                // or false.
                builder.isPublic(json.optBoolean("public"));
            }

            // Names are keyed by ISO 639-2 three-letter codes, so name_en goes under "eng" and
            // name_es under "spa".
            I18nString name = new I18nString.Builder()
                    .put(Locale.ENGLISH.getISO3Language(), JsonFieldReader.getString(json, "name_en", null))
                    .put((new Locale("es")).getISO3Language(), JsonFieldReader.getString(json, "name_es", null))
                    .build();
            builder.name(name);

            return builder.build();
        }
    }
}
