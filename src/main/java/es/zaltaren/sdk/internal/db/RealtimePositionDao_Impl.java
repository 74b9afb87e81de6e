/*
 * Keeps the Room database it is given and defines no queries over it.
 */
package es.zaltaren.sdk.internal.db;

import androidx.room.RoomDatabase;

public final class RealtimePositionDao_Impl implements RealtimePositionDao {
    private final RoomDatabase __db;

    public RealtimePositionDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }
}
