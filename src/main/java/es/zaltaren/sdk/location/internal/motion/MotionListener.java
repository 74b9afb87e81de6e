package es.zaltaren.sdk.location.internal.motion;

/**
 * Reacts to still/moving changes and can be stopped.
 */
public interface MotionListener extends StepProvider.Listener {
    void stop();
}
