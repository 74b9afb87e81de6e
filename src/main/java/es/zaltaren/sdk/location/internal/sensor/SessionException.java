package es.zaltaren.sdk.location.internal.sensor;

/**
 * A sensor session that could not start or stopped working.
 */
public class SessionException extends Exception {
    public SessionException(String message) {
        super(message);
    }
}
