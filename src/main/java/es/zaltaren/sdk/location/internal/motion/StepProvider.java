package es.zaltaren.sdk.location.internal.motion;

/**
 * Tells a listener whether the device looks still or moving.
 */
public interface StepProvider {

    void start(Listener listener);

    void stop();

    interface Listener {
        void onMovement();

        void onStill();
    }
}
