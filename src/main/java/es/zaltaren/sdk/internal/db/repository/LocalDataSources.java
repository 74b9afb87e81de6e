/*
 * Bundles the local data sources: a database, the cartography fetcher taken from
 * ZaltarenSdkInternal, a BuildingStore built over that same fetcher, and an ApsCache over the DAO
 * taken from ZaltarenSdkInternal. The constructor is private, so objects are built only through
 * create. create resolves both SDK-wide dependencies, null-checks each one and passes them into
 * the fields.
 */
package es.zaltaren.sdk.internal.db.repository;

import androidx.sqlite.db.SupportSQLiteDatabase;

import es.zaltaren.sdk.communication.remote.CartographyFetcher;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.db.ModelApsDao;
import es.zaltaren.sdk.internal.model.ApsCache;
import es.zaltaren.sdk.internal.model.BuildingStore;

import kotlin.jvm.internal.Intrinsics;

public final class LocalDataSources {

    public static final Companion Companion = new Companion((byte) 0);
    public final SupportSQLiteDatabase database;
    public final CartographyFetcher diskRepository;

    /**
     * diskCache wraps the same fetcher object that is stored in diskRepository, so both fields
     * read through one fetcher.
     */
    public final BuildingStore diskCache;
    public final ApsCache apsCache;

    private LocalDataSources(SupportSQLiteDatabase database, CartographyFetcher diskRepository, BuildingStore buildingStore, ApsCache apsCache) {
        this.database = database;
        this.diskRepository = diskRepository;
        this.diskCache = buildingStore;
        this.apsCache = apsCache;
    }

    public static final LocalDataSources create(SupportSQLiteDatabase database) {
        CartographyFetcher diskRepository = ZaltarenSdkInternal.getCartographyFetcher();
        // checkNotNullExpressionValue throws a NullPointerException that names the expression. A
        // null fetcher therefore fails here, before BuildingStore or any field receives it.
        Intrinsics.checkNotNullExpressionValue(diskRepository, "diskRepository");
        BuildingStore buildingStore = new BuildingStore(diskRepository);
        ModelApsDao modelApsDao = ZaltarenSdkInternal.modelApsDao();
        Intrinsics.checkNotNullExpressionValue(modelApsDao, "ZaltarenSdkInternal.modelApsDao()");
        return new LocalDataSources(database, diskRepository, buildingStore, new ApsCache(modelApsDao));
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The byte argument is ignored. It only selects this public constructor, which delegates
         * to the private one.
         */
        @SuppressWarnings("unused")
        public Companion(byte marker) {
            this();
        }
    }
}
