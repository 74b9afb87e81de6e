/*
 * Supplies the concrete database: lazily created DAOs, wiping of both tables, the table list for
 * change tracking, and the open helper. Room calls createOpenHelper with the builder's
 * configuration. The RoomOpenHelper delegate then gets createAllTables when the file is first
 * created and validateMigration after migrations run. It also gets onOpen when the file is opened,
 * where it records the connection and starts the invalidation tracker before any user callbacks.
 */
package es.zaltaren.sdk.internal.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class SdkDatabase_Impl extends SdkDatabase {
    /**
     * volatile so a DAO published by one thread is seen fully built by other threads on the
     * unlocked fast path of the getter.
     */
    private volatile RealtimePositionDao _realtimePositionDao;
    private volatile ModelApsDao _modelApsDao;

    @Override
    public final RealtimePositionDao getRealtimeDao() {
        // Double-checked locking: the unlocked read serves the common case, and the second null
        // check inside synchronized stops two threads that both saw null from creating two DAOs.
        if (_realtimePositionDao != null) {
            return _realtimePositionDao;
        } else {
            synchronized (this) {
                if(_realtimePositionDao == null) {
                    _realtimePositionDao = new RealtimePositionDao_Impl(this);
                }
                return _realtimePositionDao;
            }
        }
    }

    @Override
    public final ModelApsDao getModelApDao() {
        // Same double-checked pattern as getRealtimeDao, guarding creation of the model_aps DAO.
        if (_modelApsDao != null) {
            return _modelApsDao;
        } else {
            synchronized (this) {
                if(_modelApsDao == null) {
                    _modelApsDao = new ModelApDao_Impl(this);
                }
                return _modelApsDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Room's check refuses this call on the main thread unless main-thread queries are
        // allowed, since the work below blocks.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();

        try {
            // Both deletes share one transaction, so either both tables are emptied or neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `realtime`");
            _db.execSQL("DELETE FROM `model_aps`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, after the transaction ends: the WAL checkpoint writes pending
            // changes into the main file, and VACUUM, which SQLite refuses inside a transaction,
            // is skipped while an outer transaction is still open on this connection.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Names the tables whose changes Room watches, so queries observing realtime or model_aps
        // are notified after writes to them.
        return new InvalidationTracker(this, "realtime", "model_aps");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 3 is the schema version; createAllTables stores the first hash string in
        // room_master_table, and RoomOpenHelper compares the stored value with the two strings on
        // open to detect a schema that does not match this code.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // IF NOT EXISTS lets this run without error on a file where the table is already
                // present.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `realtime` (`id` TEXT NOT NULL, `userEmail` TEXT NOT NULL, `sessionId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `provider` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `bearingDegrees` REAL NOT NULL, `bearingRadians` REAL NOT NULL, `quality` TEXT NOT NULL, `bearingQuality` TEXT NOT NULL, `cartesianBearingDegrees` REAL, `x` REAL, `y` REAL, `buildingId` TEXT, `floorId` TEXT, `closestBuildingId` TEXT, `snr` REAL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `model_aps` (`buildingId` TEXT NOT NULL, `type` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`buildingId`, `type`, `id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity that RoomOpenHelper checks on later opens.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"b58aed058eb659f61528041a41041b0b\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the two entity tables are dropped; room_master_table stays.
                _db.execSQL("DROP TABLE IF EXISTS `realtime`");
                _db.execSQL("DROP TABLE IF EXISTS `model_aps`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set and the invalidation tracker initialised before user callbacks
                // run, so those callbacks already see a usable database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Each TableInfo.Column gives the name, SQL type, NOT NULL flag and position in
                // the primary key, with 0 meaning not part of it; here only id is the key, at
                // position 1.
                final HashMap<String, TableInfo.Column> _columnsRealtime = new HashMap<String, TableInfo.Column>(20);
                _columnsRealtime.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsRealtime.put("userEmail", new TableInfo.Column("userEmail", "TEXT", true, 0));
                _columnsRealtime.put("sessionId", new TableInfo.Column("sessionId", "INTEGER", true, 0));
                _columnsRealtime.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
                _columnsRealtime.put("provider", new TableInfo.Column("provider", "TEXT", true, 0));
                _columnsRealtime.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0));
                _columnsRealtime.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
                _columnsRealtime.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
                _columnsRealtime.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0));
                _columnsRealtime.put("bearingDegrees", new TableInfo.Column("bearingDegrees", "REAL", true, 0));
                _columnsRealtime.put("bearingRadians", new TableInfo.Column("bearingRadians", "REAL", true, 0));
                _columnsRealtime.put("quality", new TableInfo.Column("quality", "TEXT", true, 0));
                _columnsRealtime.put("bearingQuality", new TableInfo.Column("bearingQuality", "TEXT", true, 0));
                _columnsRealtime.put("cartesianBearingDegrees", new TableInfo.Column("cartesianBearingDegrees", "REAL", false, 0));
                _columnsRealtime.put("x", new TableInfo.Column("x", "REAL", false, 0));
                _columnsRealtime.put("y", new TableInfo.Column("y", "REAL", false, 0));
                _columnsRealtime.put("buildingId", new TableInfo.Column("buildingId", "TEXT", false, 0));
                _columnsRealtime.put("floorId", new TableInfo.Column("floorId", "TEXT", false, 0));
                _columnsRealtime.put("closestBuildingId", new TableInfo.Column("closestBuildingId", "TEXT", false, 0));
                _columnsRealtime.put("snr", new TableInfo.Column("snr", "REAL", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRealtime = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRealtime = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRealtime = new TableInfo("realtime", _columnsRealtime, _foreignKeysRealtime, _indicesRealtime);
                // Reads the schema actually on disk; any difference in columns, types,
                // nullability, key order, foreign keys or indices throws IllegalStateException
                // showing both versions.
                final TableInfo _existingRealtime = TableInfo.read(_db, "realtime");
                if (! _infoRealtime.equals(_existingRealtime)) {
                    throw new IllegalStateException("Migration didn't properly handle realtime(es.zaltaren.sdk.internal.db.RealtimePosition).\n"
                            + " Expected:\n" + _infoRealtime + "\n"
                            + " Found:\n" + _existingRealtime);
                }
                final HashMap<String, TableInfo.Column> _columnsModelAps = new HashMap<String, TableInfo.Column>(3);
                // Positions 1, 2 and 3 mirror PRIMARY KEY(buildingId, type, id), so reordering the
                // key in only one place fails this check.
                _columnsModelAps.put("buildingId", new TableInfo.Column("buildingId", "TEXT", true, 1));
                _columnsModelAps.put("type", new TableInfo.Column("type", "TEXT", true, 2));
                _columnsModelAps.put("id", new TableInfo.Column("id", "INTEGER", true, 3));
                final HashSet<TableInfo.ForeignKey> _foreignKeysModelAps = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesModelAps = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoModelAps = new TableInfo("model_aps", _columnsModelAps, _foreignKeysModelAps, _indicesModelAps);
                final TableInfo _existingModelAps = TableInfo.read(_db, "model_aps");
                if (! _infoModelAps.equals(_existingModelAps)) {
                    throw new IllegalStateException("Migration didn't properly handle model_aps(es.zaltaren.sdk.internal.db.ModelAp).\n"
                            + " Expected:\n" + _infoModelAps + "\n"
                            + " Found:\n" + _existingModelAps);
                }
            }
        }, "b58aed058eb659f61528041a41041b0b", "b8daf6e09381a710f1114aea6223deff");
        // The helper opens the file named in the builder configuration with the callback above,
        // and the configuration's factory decides which SQLite helper implementation is used.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }
}
