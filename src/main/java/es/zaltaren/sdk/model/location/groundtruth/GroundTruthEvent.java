package es.zaltaren.sdk.model.location.groundtruth;

/**
 * Where the user really is, given while recording: a cartesian position on a floor.
 */
public final class GroundTruthEvent {
    private final float x;
    private final float y;
    private final long floorId;

    public GroundTruthEvent(float x, float y, long floorId) {
        this.x = x;
        this.y = y;
        this.floorId = floorId;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public long getFloorId() {
        return floorId;
    }
}
