/*
 * Holds the identity of one debug session (its start timestamp, a generated session id, the
 * sanitized device model and the device id) and stamps each new debug entry with it.
 */
package es.zaltaren.sdk.location.internal.debug;

import android.os.Build;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.utils.internal.StringSanitizer;
import es.zaltaren.sdk.v1.messages.DebugIndoorOutdoorOuterClass;

final class DebugSession {

    final String deviceModel;
    final String sessionId;
    private final long sessionTimestamp;
    private final long deviceId;

    DebugSession(long timestamp) {
        sessionTimestamp = timestamp;
        sessionId = ZaltarenSdkInternal.generateSessionId();
        deviceModel = StringSanitizer.sanitize(Build.MODEL).replace(":", "").toUpperCase();
        deviceId = ZaltarenSdk.getDeviceID();
    }

    /**
     * Each call returns a fresh builder carrying the device id, the current time and the session
     * start time; the caller adds the payload and builds the entry.
     */
    final DebugIndoorOutdoorOuterClass.DebugIndoorOutdoor.Builder newEntry() {

        long timestamp = System.currentTimeMillis();

        return DebugIndoorOutdoorOuterClass.DebugIndoorOutdoor.newBuilder()
                .setMac(deviceId)
                .setTimestamp(timestamp)
                .setTimestampSession(sessionTimestamp);
    }
}
