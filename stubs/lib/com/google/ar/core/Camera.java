// Stand-in for ARCore (the served library needs its host app and a camera): a session whose
// frames carry the poses that a run or a test feeds with Session.feed.
package com.google.ar.core;

public class Camera {
    private final TrackingState trackingState;

    Camera(TrackingState trackingState) {
        this.trackingState = trackingState;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }
}
