package es.zaltaren.sdk.location.internal.sensors.readings;

/**
 * The altimeter's output: direction (0 without change, 1 up, 2 down), elevation in metres, its
 * probability, and statusChange non-zero when a floor change was detected.
 */
public final class AltimeterData {
    public float direction;
    public float elevation;
    public float probability;
    public float statusChange;
}
