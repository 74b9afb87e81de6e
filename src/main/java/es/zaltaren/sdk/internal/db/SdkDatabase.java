/*
 * Defines the Room database for the realtime and model_aps tables and hands out one shared
 * instance per dashboard URL host. When a call names a different host, it closes the current
 * instance and builds a new one. Building registers two migrations. The 1-to-2 migration creates
 * model_aps and fills it from building data already cached on disk. The 2-to-3 migration rebuilds
 * realtime so that id is its primary key, with each id made from deviceId and timestamp.
 */
package es.zaltaren.sdk.internal.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import es.zaltaren.sdk.internal.db.repository.LocalDataSources;
import es.zaltaren.sdk.internal.db.repository.DatabaseHolder;
import es.zaltaren.sdk.v1.aps.ApsModels.BuildingAps;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * SdkDatabase_Impl extends this class and supplies the DAO instances and the open helper.
 */
public abstract class SdkDatabase extends RoomDatabase {
    public abstract RealtimePositionDao getRealtimeDao();

    public abstract ModelApsDao getModelApDao();

    /**
     * File name behind the current instance; together with instance it forms the cache that
     * getInstance checks and replaces.
     */
    private static String databaseName = null;
    private static SdkDatabase instance = null;

    /**
     * Synchronized so two threads cannot both build or close the shared instance; the same host
     * returns the same object, while another host closes the previous instance first, leaving
     * earlier references closed.
     */
    public static synchronized SdkDatabase getInstance(Context context,
                                                       String dashboardUrl) {
        // Throws IllegalStateException for a malformed URL before any database is touched.
        String host = extractHost(dashboardUrl);
        // The one URL tested here maps to zaltaren-db.sqlite. Any other URL gets its host as a
        // suffix; for example, host a.b gives zaltaren-db-a.b.sqlite, so each host keeps its own
        // database file.
        String hostSuffix = dashboardUrl.equals("https://portal.vendor.example") ? "" :
                String.format("-%s", host);
        // This local shadows the static databaseName; the check below compares it with the static
        // field, which holds the current file name.
        String databaseName = String.format("%s%s%s", "zaltaren-db", hostSuffix, ".sqlite");

        if ((SdkDatabase.instance == null)
                || !databaseName.equals(SdkDatabase.databaseName)) {
            // The old instance is closed before its reference is overwritten so its connection is
            // not left open.
            if (SdkDatabase.instance != null) {
                SdkDatabase.instance.close();
            }

            SdkDatabase.databaseName = databaseName;
            // The application context is passed so the long-lived singleton does not keep hold of
            // a shorter-lived context from the caller.
            RoomDatabase.Builder<SdkDatabase> databaseBuilder = Room.databaseBuilder(
                    context.getApplicationContext(),
                    SdkDatabase.class, SdkDatabase.databaseName);
            // Room chains the needed steps: a version 1 file runs 1 to 2 and then 2 to 3, while a
            // version 2 file runs only 2 to 3.
            databaseBuilder.addMigrations(SdkDatabase.migration1To2, migration2To3);
            SdkDatabase.instance = databaseBuilder.build();
        }

        return SdkDatabase.instance;
    }

    private static String extractHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(url + " is not a valid url");
        }
    }

    private static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Built from the database under migration; the model_aps schema created here must
            // match the one validateMigration expects, including the three-column primary key.
            LocalDataSources localDataSources = LocalDataSources.create(database);
            localDataSources.database.execSQL("CREATE TABLE IF NOT EXISTS model_aps (`buildingId` TEXT NOT NULL, `type` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`buildingId`, `type`, `id`))");

            // Each entry name in the cache's buildings directory is taken as a building id.
            List<String> buildingsWithModelDownloaded =
                    Arrays.asList(new File(localDataSources.diskRepository.cache.directory,
                            "buildings").list());

            for (String buildingId : buildingsWithModelDownloaded) {
                BuildingAps modelAps = localDataSources.diskCache.get(buildingId);
                // Buildings for which the disk cache returns null are skipped instead of failing
                // the migration.
                if (modelAps != null) localDataSources.apsCache.insert(modelAps);
            }
        }
    };

    private static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // DatabaseHolder wraps the database under migration, and all SQL below runs through
            // it.
            DatabaseHolder databaseHolder = DatabaseHolder.create(database);

            // Rebuilds realtime by copying, because SQLite's ALTER TABLE cannot add a primary key.
            // The new table is created, every row is copied with id set to deviceId || timestamp
            // (deviceId d1 and timestamp 100 give d1100), the old table is dropped, and the new
            // one is renamed. The rename must come after the drop, since the name stays taken
            // until then.
            try {
                // Lets the checked SQLException be caught below
                if (false) {
                    throw (SQLException) null;
                }
                String path = databaseHolder.database.getPath();
                new StringBuilder().append("path is: ").append(path);
                new StringBuilder().append("database state :").append(databaseHolder.database);
                boolean isOpen = databaseHolder.database.isOpen();
                new StringBuilder().append("is database opened: ").append(isOpen);

                // Create new table
                databaseHolder.database.execSQL(
                        "CREATE TABLE IF NOT EXISTS `realtime_new` " +
                                "(`id` TEXT NOT NULL PRIMARY KEY, " +
                                "`userEmail` TEXT NOT NULL, " +
                                "`sessionId` INTEGER NOT NULL, " +
                                "`timestamp` INTEGER NOT NULL, " +
                                "`provider` TEXT NOT NULL, " +
                                "`deviceId` TEXT NOT NULL, " +
                                "`latitude` REAL NOT NULL, " +
                                "`longitude` REAL NOT NULL, " +
                                "`accuracy` REAL NOT NULL, " +
                                "`bearingDegrees` REAL NOT NULL, " +
                                "`bearingRadians` REAL NOT NULL, " +
                                "`quality` TEXT NOT NULL, " +
                                "`bearingQuality` TEXT NOT NULL, " +
                                "`cartesianBearingDegrees` REAL, " +
                                "`x` REAL, " +
                                "`y` REAL, " +
                                "`buildingId` TEXT, " +
                                "`floorId` TEXT, " +
                                "`closestBuildingId` TEXT, " +
                                "`snr` REAL);");

                // Copy the data into the new table
                databaseHolder.database.execSQL(
                        "INSERT INTO realtime_new (" +
                                "id, " +
                                "userEmail, " +
                                "sessionId, " +
                                "timestamp, " +
                                "provider, " +
                                "deviceId, " +
                                "latitude, " +
                                "longitude, " +
                                "accuracy, " +
                                "bearingDegrees, " +
                                "bearingRadians, " +
                                "quality, " +
                                "bearingQuality, " +
                                "cartesianBearingDegrees, " +
                                "x, " +
                                "y, " +
                                "buildingId, " +
                                "floorId, " +
                                "closestBuildingId, " +
                                "snr) " +
                                "SELECT " +
                                "deviceId || timestamp, " +
                                "userEmail, " +
                                "sessionId, " +
                                "timestamp, " +
                                "provider, " +
                                "deviceId, " +
                                "latitude, " +
                                "longitude, " +
                                "accuracy, " +
                                "bearingDegrees, " +
                                "bearingRadians, " +
                                "quality, " +
                                "bearingQuality, " +
                                "cartesianBearingDegrees, " +
                                "x, " +
                                "y, " +
                                "buildingId, " +
                                "floorId, " +
                                "closestBuildingId, " +
                                "snr " +
                                "FROM realtime;");

                // Delete old table
                databaseHolder.database.execSQL("DROP TABLE realtime;");

                // Rename the new table to the old table name
                databaseHolder.database.execSQL("ALTER TABLE realtime_new RENAME TO \"realtime\";");

            } catch (SQLException e) {
                new StringBuilder().append("exception e:").append(e);
            }
        }
    };
}
