// Stand-in for ARCore (the served library needs its host app and a camera): a session whose
// frames carry the poses that a run or a test feeds with Session.feed.
package com.google.ar.core;

public class Pose {
    private final float[] translation;
    private final float[] rotation;

    /** translation {x, y, z} in metres, rotation quaternion {x, y, z, w}. */
    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }

    public float qx() {
        return rotation[0];
    }

    public float qy() {
        return rotation[1];
    }

    public float qz() {
        return rotation[2];
    }

    public float qw() {
        return rotation[3];
    }
}
