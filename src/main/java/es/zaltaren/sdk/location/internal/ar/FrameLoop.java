package es.zaltaren.sdk.location.internal.ar;

import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;

import es.zaltaren.sdk.location.internal.sensor.SessionException;

/**
 * Every 100 ms, takes the session's latest frame and hands its pose on, until stop() clears the
 * handler. A camera that goes away ends the loop and is reported.
 */
final class FrameLoop implements Runnable {
    private final ArSessionController controller;

    FrameLoop(ArSessionController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        Session session = controller.arSession;
        if (session == null) {
            return;
        }
        try {
            ArSessionController.handleFrame(controller, session.update());
            controller.handler.postDelayed(this, 100L);
        } catch (CameraNotAvailableException e) {
            controller.listener.onError(new SessionException("Camera not available"));
        }
    }
}
