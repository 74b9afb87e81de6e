// Stand-in for the SDK's native pedometer (a JNI library that is not available): it keeps the
// last pose the server gave and moves it forward by the steps walked since, along the heading.
package es.zaltaren.sdk.v1.nat;

public final class NativePedometer {
    static final float STEP_LENGTH = 0.7f;

    private float x;
    private float y;
    private float yaw;
    private boolean hasPose;

    public synchronized void setServerPose(float x, float y, float yawRadians) {
        this.x = x;
        this.y = y;
        this.yaw = yawRadians;
        this.hasPose = true;
    }

    /** Moves the pose by the given steps; yaw 0 points along +y, clockwise. */
    public synchronized void walk(int steps) {
        x += (float) (steps * STEP_LENGTH * Math.sin(yaw));
        y += (float) (steps * STEP_LENGTH * Math.cos(yaw));
    }

    public synchronized boolean hasPose() {
        return hasPose;
    }

    public synchronized float[] getPose() {
        return new float[]{x, y, yaw};
    }
}
