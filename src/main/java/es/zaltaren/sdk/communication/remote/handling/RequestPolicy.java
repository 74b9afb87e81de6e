package es.zaltaren.sdk.communication.remote.handling;

/**
 * Whether a request may answer from the cache when the server can't be reached.
 */
public class RequestPolicy {
    public final boolean cacheFallback;

    public RequestPolicy() {
        this(true);
    }

    public RequestPolicy(boolean cacheFallback) {
        this.cacheFallback = cacheFallback;
    }
}
