package es.zaltaren.sdk.internal.db;

/**
 * One cached entry with the ids it is known under: its primary id and, when it has none, its
 * secondary one.
 */
public class CacheEntry {
    public static final class Key {
        public final String id;

        public Key(String id) {
            this.id = id;
        }
    }

    public final Key primary;
    public final Key secondary;

    public CacheEntry(Key primary, Key secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public boolean hasPrimary() {
        return primary != null && primary.id != null;
    }
}
