package es.zaltaren.sdk.location.internal.sensors.readings;

/**
 * The motion engine's output: dead-reckoned x, y (metres) and yaw (radians), the probability
 * that the user walks, the compass, and the still/moving state (motionState 1 is moving).
 */
public final class MotionData {
    public float x;
    public float y;
    public float yaw;
    public float motionProbability;
    public boolean hasCompass;
    public long timestamp;
    public float compassAngle;
    public float motionState;
    public boolean moving;
}
