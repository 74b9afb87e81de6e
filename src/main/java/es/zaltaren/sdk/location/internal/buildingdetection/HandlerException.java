package es.zaltaren.sdk.location.internal.buildingdetection;

import es.zaltaren.sdk.error.Error;

/**
 * An SDK error carried through a coroutine as a failure; the downloader catches it as ErrorException.
 */
public class HandlerException extends RuntimeException {
    public final Error error;

    public HandlerException(Error error) {
        super(error != null ? error.toString() : null);
        this.error = error;
    }
}
