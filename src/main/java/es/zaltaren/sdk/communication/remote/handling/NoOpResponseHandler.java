package es.zaltaren.sdk.communication.remote.handling;

/**
 * Marks a fetch that only fills the cache: the answer is stored, not decoded.
 */
public class NoOpResponseHandler {
}
