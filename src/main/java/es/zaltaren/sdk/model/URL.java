package es.zaltaren.sdk.model;

/**
 * An absolute address of a server resource (icons, floor maps).
 */
public final class URL {
    private final String value;

    public URL(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
