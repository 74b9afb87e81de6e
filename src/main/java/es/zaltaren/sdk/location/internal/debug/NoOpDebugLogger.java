/*
 * Logger that accepts every call and does nothing; the factory returns it when debug logs are not
 * to be saved.
 */
package es.zaltaren.sdk.location.internal.debug;

public final class NoOpDebugLogger implements DebugLogger {

    @Override
    public final void close() {

    }

    @Override
    public final void open(long sessionTimeStamp, String sessionTag) {

    }

    @Override
    public final void log(String message) {

    }
}
