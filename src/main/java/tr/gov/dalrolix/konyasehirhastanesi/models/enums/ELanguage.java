package tr.gov.dalrolix.konyasehirhastanesi.models.enums;

import java.util.Locale;

/**
 * The app's languages. The name is what is stored, sent and shown, so toString() stays the
 * enum's own (equal to name()) and valueOf reads it back.
 */
public enum ELanguage {
    TR(new Locale("tr", "TR")),
    EN(new Locale("en", "US"));

    private final Locale locale;

    ELanguage(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
