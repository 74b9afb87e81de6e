package es.zaltaren.sdk.internal.db;

/**
 * The realtime table (SdkDatabase_Impl creates and migrates it); nothing in the SDK queries it.
 */
public interface RealtimePositionDao {
}
