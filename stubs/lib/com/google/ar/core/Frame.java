// Stand-in for ARCore (the served library needs its host app and a camera): a session whose
// frames carry the poses that a run or a test feeds with Session.feed.
package com.google.ar.core;

public class Frame {
    private final long timestamp;
    private final Camera camera;
    private final Pose androidSensorPose;

    /** timestamp in nanoseconds; pose of the device in the session's world frame (y up). */
    public Frame(long timestamp, TrackingState state, Pose androidSensorPose) {
        this.timestamp = timestamp;
        this.camera = new Camera(state);
        this.androidSensorPose = androidSensorPose;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    public Pose getAndroidSensorPose() {
        return androidSensorPose;
    }
}
