/*
 * Immutable POI category made through Builder. It passes null custom fields to Resource, so its
 * custom-field map is always empty. The name is an I18nString that is never null, and getName
 * tries English first and then Spanish. A category is public unless the builder sets otherwise.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.I18nString;
import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.URL;

import java.util.Locale;

/**
 * A category of POIs with its code, its name in several languages and its two icons.
 */
public class PoiCategory extends Resource {
    private final String code;
    private final I18nString name;
    private final URL unselectedIcon;
    private final URL selectedIcon;
    private final boolean isPublic;

    protected PoiCategory(Builder builder) {
        // Categories carry no custom fields; Resource turns this null into an empty map.
        super(builder.identifier, null);
        code = builder.code;
        // A missing name becomes an empty I18nString, so getName returns null instead of throwing.
        name = builder.name == null ? new I18nString.Builder().build() : builder.name;
        unselectedIcon = builder.unselectedIcon;
        selectedIcon = builder.selectedIcon;
        isPublic = builder.isPublic;
    }

    public String getCode() {
        return code;
    }

    /** The name in English, or in Spanish when there is no English one. */
    public String getName() {
        // getISO3Language gives "eng" here and "spa" below, matching the ISO 639-2 keys of
        // I18nString. A name with only a "spa" entry returns that text, and a name with neither
        // key returns null.
        String english = name.get(Locale.ENGLISH.getISO3Language());
        return english != null ? english : name.get(new Locale("es").getISO3Language());
    }

    public I18nString getNameAsI18n() {
        return name;
    }

    public URL getUnselectedIconUrl() {
        return unselectedIcon;
    }

    public URL getSelectedIconUrl() {
        return selectedIcon;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public static class Builder {
        String identifier;
        String code;
        I18nString name;
        URL unselectedIcon;
        URL selectedIcon;
        /**
         * Defaults to true, so a category is public unless isPublic(false) is called.
         */
        boolean isPublic = true;

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder name(I18nString name) {
            this.name = name;
            return this;
        }

        public Builder unselectedIcon(URL icon) {
            this.unselectedIcon = icon;
            return this;
        }

        public Builder selectedIcon(URL icon) {
            this.selectedIcon = icon;
            return this;
        }

        public Builder isPublic(boolean isPublic) {
            this.isPublic = isPublic;
            return this;
        }

        public PoiCategory build() {
            return new PoiCategory(this);
        }
    }
}
