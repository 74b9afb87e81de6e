/*
 * Wraps one SupportSQLiteDatabase in an immutable holder that is built only through the static
 * create factory, because the constructor is private.
 */
package es.zaltaren.sdk.internal.db.repository;

import androidx.sqlite.db.SupportSQLiteDatabase;

public final class DatabaseHolder {
    public static final Companion Companion = new Companion((byte) 0);
    public final SupportSQLiteDatabase database;

    private DatabaseHolder(SupportSQLiteDatabase database) {
        this.database = database;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The byte argument is ignored and only selects this public constructor. The Companion
         * holds no state and declares no methods.
         */
        public Companion(byte marker) {
            this();
        }
    }

    public static final DatabaseHolder create(SupportSQLiteDatabase database) {
        return new DatabaseHolder(database);
    }
}
