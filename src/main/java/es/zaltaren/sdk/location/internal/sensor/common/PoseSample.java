package es.zaltaren.sdk.location.internal.sensor.common;

/**
 * A camera pose from the AR session: translation in metres (x, y on the floor, z up), yaw in
 * radians, and the rotation quaternion.
 */
public final class PoseSample {

    public enum TrackingStatus {
        TRACKING,
        PAUSED,
        STOPPED
    }

    public final TrackingStatus state;
    public final long timestamp;
    public final float dt;
    public final float x;
    public final float z;
    public final float y;
    public final float yaw;
    public final float qw;
    public final float qx;
    public final float qz;
    public final float qy;

    public PoseSample(TrackingStatus state, long timestamp, float dt, float x, float y, float z, float yaw,
                      float qw, float qx, float qy, float qz) {
        this.state = state;
        this.timestamp = timestamp;
        this.dt = dt;
        this.x = x;
        this.z = z;
        this.y = y;
        this.yaw = yaw;
        this.qw = qw;
        this.qx = qx;
        this.qz = qz;
        this.qy = qy;
    }
}
