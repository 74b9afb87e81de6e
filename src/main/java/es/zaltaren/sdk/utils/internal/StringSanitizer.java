package es.zaltaren.sdk.utils.internal;

public final class StringSanitizer {
    private StringSanitizer() {
    }

    /**
     * Keeps letters, digits, '.', '-', '_' and ':'; any other character becomes '_', so
     * "Pixel 4 (XL)" gives "Pixel_4__XL_".
     */
    public static String sanitize(String text) {
        return text == null ? "" : text.replaceAll("[^A-Za-z0-9._:-]", "_");
    }
}
