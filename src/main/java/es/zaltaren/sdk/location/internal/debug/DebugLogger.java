/*
 * Defines the debug log sink for location code: a session is opened, messages are logged, then the
 * session is closed. The factory returns a file-backed logger when the SDK configuration enables
 * saving debug logs, and a no-op logger otherwise.
 */
package es.zaltaren.sdk.location.internal.debug;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;

public interface DebugLogger {

    DebugLoggerFactory FACTORY = DebugLoggerFactory.INSTANCE;

    final class DebugLoggerFactory {
        static final DebugLoggerFactory INSTANCE = new DebugLoggerFactory();

        private DebugLoggerFactory() {
        }

        public static DebugLogger create() {
            if (ZaltarenSdkInternal.getConfiguration().saveDebugLogs()) {
                return new FileDebugLogger();
            } else {
                return new NoOpDebugLogger();
            }
        }
    }

    void log(String message);

    void open(long sessionTimeStamp, String sessionTag);

    void close();
}
