package es.zaltaren.sdk.utils.internal;

/**
 * Makes device-given text safe to store in names and records: letters, digits, '.', '-', '_' and
 * ':' are kept, anything else becomes '_'.
 */
public final class StringSanitizer {
    private StringSanitizer() {
    }

    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        return text.trim().replaceAll("[^A-Za-z0-9.:_-]", "_");
    }
}
