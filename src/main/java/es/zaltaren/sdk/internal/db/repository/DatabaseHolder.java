package es.zaltaren.sdk.internal.db.repository;

/**
 * Only wraps the given database, unchecked. Only create builds an instance.
 */
public final class DatabaseHolder {
    public static final Companion Companion = new Companion((byte) 0);
    public final c.r.a.b_2 database;

    private DatabaseHolder(c.r.a.b_2 database) {
        this.database = database;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }

    public static final DatabaseHolder create(c.r.a.b_2 database) {
        return new DatabaseHolder(database);
    }
}
