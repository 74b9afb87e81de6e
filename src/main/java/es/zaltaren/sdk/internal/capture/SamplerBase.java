package es.zaltaren.sdk.internal.capture;

/**
 * Something sampled over a positioning session.
 */
public abstract class SamplerBase {
    public abstract void start(long sessionTimestamp);

    public abstract void stop();
}
