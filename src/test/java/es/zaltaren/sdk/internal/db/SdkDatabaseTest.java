/*
 * Tests the AP models' database, built by hand as a version 1 file so the SDK's own open has to
 * migrate it. The test also drops a serialized BuildingAps model into the cartography cache
 * directory. It then polls until the migration's seeding has written those APs as rows, and checks
 * that the old realtime row received an id. Next it drives ApsCache inserts and replacements and
 * the DAO's per-kind match counts. Finally it runs BuildingDetector over the same rows. Every DAO
 * or database call goes through off, so queries run on a worker thread rather than the test
 * thread.
 */
package es.zaltaren.sdk.internal.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.model.ApsCache;
import es.zaltaren.sdk.location.internal.buildingdetection.BuildingDetector;
import es.zaltaren.sdk.location.internal.buildingdetection.ScansData;
import es.zaltaren.sdk.v1.aps.ApsModels.Ap;
import es.zaltaren.sdk.v1.aps.ApsModels.BuildingAps;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The AP models' database: a version 1 file migrated to 3 and seeded from disk, its queries,
 * ApsCache, and the building detection by scans over it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkDatabaseTest {

    /**
     * Each call gets a fresh single-thread executor, and get blocks until it finishes. A failure
     * inside the call comes back wrapped in an ExecutionException.
     */
    private static <T> T off(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private static BuildingAps aps(long building, long[] ble, long[] wifi) {
        BuildingAps.Builder builder = BuildingAps.newBuilder().setBuildingId(building);
        for (long id : ble) builder.addBle(Ap.newBuilder().setId(id));
        for (long id : wifi) builder.addWifi(Ap.newBuilder().setId(id));
        return builder.build();
    }

    /**
     * Polls every 50 ms, up to 100 times (about 5 s), until the table holds exactly count rows. On
     * timeout it returns the last list read, so the caller's assertion reports the real size.
     */
    private static List<ModelAp> waitForRows(final ModelApsDao dao, int count) throws Exception {
        List<ModelAp> all = Collections.emptyList();
        for (int i = 0; i < 100 && all.size() != count; i++) {
            Thread.sleep(50);
            all = off(dao::getAll);
        }
        return all;
    }

    @Test
    public void versionOneFileIsMigratedSeededAndQueried() throws Exception {
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        Context context = ZaltarenSdkInternal.getContext();
        SdkDatabase.getInstance(context, "http://elsewhere.invalid/");
        // The file name comes from the base URL's host, so the hand-made file is the one the SDK
        // opens next.
        String name = "zaltaren-db-" + new java.net.URL(Endpoint.getBaseUrl()).getHost() + ".sqlite";
        File file = context.getDatabasePath(name);
        file.getParentFile().mkdirs();
        // Removes any file from an earlier run so the version 1 schema is created from scratch.
        file.delete();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 1 realtime table has no id column; the migration must add one.
        v1.execSQL("CREATE TABLE realtime (userEmail TEXT NOT NULL, sessionId INTEGER NOT NULL, timestamp INTEGER NOT NULL, provider TEXT NOT NULL, deviceId TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy REAL NOT NULL, bearingDegrees REAL NOT NULL, bearingRadians REAL NOT NULL, quality TEXT NOT NULL, bearingQuality TEXT NOT NULL, cartesianBearingDegrees REAL, x REAL, y REAL, buildingId TEXT, floorId TEXT, closestBuildingId TEXT, snr REAL)");
        v1.execSQL("INSERT INTO realtime VALUES ('a@b', 1, 1000, 'gps', 'dev', 37.8, 32.4, 5, 0, 0, 'HIGH', 'LOW', NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
        // Writing user_version 1 makes the SDK's open see an old file and run its migrations.
        v1.setVersion(1);
        v1.close();
        // The models cached on disk before the table existed
        File buildings = new File(ZaltarenSdkInternal.getCartographyFetcher().cache.directory, "buildings");
        buildings.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(buildings, "7169"))) {
            // 2 BLE plus 3 Wi-Fi APs, so seeding should produce 5 rows.
            aps(7169, new long[]{1, 2}, new long[]{10, 11, 12}).writeTo(out);
        }

        final ModelApsDao dao = ZaltarenSdkInternal.modelApsDao();
        List<ModelAp> seeded = waitForRows(dao, 5);
        assertEquals(5, seeded.size());
        Cursor realtime = off(() -> SdkDatabase.getInstance(context, Endpoint.getBaseUrl()).getOpenHelper()
                .getReadableDatabase().query("SELECT id FROM realtime"));
        realtime.moveToFirst();
        // The migrated id joins deviceId and timestamp: "dev" and 1000 give "dev1000".
        assertEquals("dev1000", realtime.getString(0));
        realtime.close();

        ApsCache cache = new ApsCache(dao);
        // Adds 1 BLE and 3 Wi-Fi rows for 8000, for 9 in total.
        cache.insert(aps(8000, new long[]{2}, new long[]{11, 12, 13}));
        waitForRows(dao, 9);
        // Wi-Fi ids 11, 12 and 13: building 8000 holds all three (3), and 7169 holds 11 and 12
        // (2).
        List<BuildingMatches> wifi = off(() -> dao.findMatchingBuildings(Arrays.asList("7169", "8000"), Arrays.asList(11L, 12L, 13L), "wifi"));
        // Most matches first
        assertEquals(Arrays.asList(new BuildingMatches("8000", 3), new BuildingMatches("7169", 2)), wifi);
        // Only id 2 counts here: 10 is one of 7169's Wi-Fi ids, so it does not match under "ble".
        assertEquals(Collections.singletonList(new BuildingMatches("7169", 1)),
                off(() -> dao.findMatchingBuildings(Collections.singletonList("7169"), Arrays.asList(2L, 10L), "ble")));
        // Inserting a building again replaces its rows
        cache.insert(aps(8000, new long[0], new long[]{13}));
        // The 4 rows for 8000 are replaced by its single Wi-Fi row 13: 5 + 1 = 6.
        waitForRows(dao, 6);
        assertEquals(Collections.singletonList(new BuildingMatches("8000", 1)),
                off(() -> dao.findMatchingBuildings(Arrays.asList("7169", "8000"), Arrays.asList(13L), "wifi")));
    
        // A scan of the organisation's buildings' APs detects the one with the most matches
        BuildingDetector detector = new BuildingDetector(dao, (byte) 0);
        // Limits detection to these two buildings.
        detector.macs = Arrays.asList("7169", "8000");
        // Building 7169 matches 10 and 12, while 8000 now matches only 13, so 7169 wins whether or
        // not the repeated 10 counts twice.
        assertEquals("7169", off(() -> detector.detect(new ScansData(Arrays.asList("10", "12", "10", "13"), "wifi"))));
        // An id no building holds yields null instead of a building.
        assertEquals(null, off(() -> detector.detect(new ScansData(Arrays.asList("99"), "wifi"))));
    }
}
