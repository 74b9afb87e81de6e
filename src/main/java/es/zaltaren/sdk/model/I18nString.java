/*
 * Immutable map from language code to text, filled only through Builder. get returns null for a
 * language that has no text.
 */
package es.zaltaren.sdk.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A text in several languages, keyed by the ISO 639-2 language code ("eng", "spa").
 */
public final class I18nString {
    private final Map<String, String> values;

    private I18nString(Map<String, String> values) {
        // Builder.build hands over a fresh copy, so later puts on the same builder never reach
        // this instance.
        this.values = Collections.unmodifiableMap(values);
    }

    public String get(String language) {
        return values.get(language);
    }

    public Map<String, String> getValues() {
        return values;
    }

    public static final class Builder {
        private final Map<String, String> values = new HashMap<>();

        public Builder put(String language, String value) {
            // Null values are dropped, so the map never holds a null text. Putting the same
            // language twice keeps the last value.
            if (value != null) {
                values.put(language, value);
            }
            return this;
        }

        public I18nString build() {
            return new I18nString(new HashMap<>(values));
        }
    }
}
