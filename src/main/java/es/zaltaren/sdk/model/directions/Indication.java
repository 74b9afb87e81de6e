package es.zaltaren.sdk.model.directions;

/**
 * One instruction of a route: what to do (go ahead, turn, change floor, arrive) over which steps,
 * how far, and which way.
 */
public class Indication {

    public enum Action {
        GO_AHEAD, TURN, CHANGE_FLOOR, END
    }

    public enum Orientation {
        STRAIGHT, LEFT, VEER_LEFT, SHARP_LEFT, RIGHT, VEER_RIGHT, SHARP_RIGHT, BACKWARD
    }

    /** No instruction. */
    public static final Indication EMPTY = new Builder().build();
    /** The arrival. */
    public static final Indication END = new Builder().setInstructionType(Action.END).build();

    private final int stepIdxOrigin;
    private final int stepIdxDestination;
    private final double distance;
    private final Action indicationType;
    private final Orientation orientationType;
    private final int distanceToNextLevel;
    private final double orientation;

    private Indication(Builder builder) {
        stepIdxOrigin = builder.stepIdxOrigin;
        stepIdxDestination = builder.stepIdxDestination;
        distance = builder.distance;
        indicationType = builder.indicationType;
        orientationType = builder.orientationType;
        distanceToNextLevel = builder.distanceToNextLevel;
        orientation = builder.orientation;
    }

    public int getStepIdxOrigin() {
        return stepIdxOrigin;
    }

    public int getStepIdxDestination() {
        return stepIdxDestination;
    }

    /** Metres covered by this indication. */
    public double getDistance() {
        return distance;
    }

    public Action getIndicationType() {
        return indicationType;
    }

    public Orientation getOrientationType() {
        return orientationType;
    }

    /** Floors to go up (positive) or down (negative) when changing floor. */
    public int getDistanceToNextLevel() {
        return distanceToNextLevel;
    }

    /** The turn in radians, positive to the left. */
    public double getOrientation() {
        return orientation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Indication)) {
            return false;
        }
        Indication other = (Indication) o;
        return stepIdxOrigin == other.stepIdxOrigin && stepIdxDestination == other.stepIdxDestination
                && distance == other.distance && indicationType == other.indicationType
                && orientationType == other.orientationType && distanceToNextLevel == other.distanceToNextLevel
                && orientation == other.orientation;
    }

    @Override
    public int hashCode() {
        return ((stepIdxOrigin * 31 + stepIdxDestination) * 31 + (indicationType == null ? 0 : indicationType.hashCode())) * 31
                + Double.valueOf(distance).hashCode();
    }

    public static final class Builder {
        private int stepIdxOrigin;
        private int stepIdxDestination;
        private double distance;
        private Action indicationType;
        private Orientation orientationType;
        private int distanceToNextLevel;
        private double orientation;

        public Builder() {
        }

        public Builder(Indication indication) {
            stepIdxOrigin = indication.stepIdxOrigin;
            stepIdxDestination = indication.stepIdxDestination;
            distance = indication.distance;
            indicationType = indication.indicationType;
            orientationType = indication.orientationType;
            distanceToNextLevel = indication.distanceToNextLevel;
            orientation = indication.orientation;
        }

        public Builder setStepIdxOrigin(int stepIdxOrigin) {
            this.stepIdxOrigin = stepIdxOrigin;
            return this;
        }

        public Builder setStepIdxDestination(int stepIdxDestination) {
            this.stepIdxDestination = stepIdxDestination;
            return this;
        }

        public Builder setDistance(double distance) {
            this.distance = distance;
            return this;
        }

        public Builder setInstructionType(Action indicationType) {
            this.indicationType = indicationType;
            return this;
        }

        public Builder setOrientationType(Orientation orientationType) {
            this.orientationType = orientationType;
            return this;
        }

        public Builder setDistanceToNextLevel(int distanceToNextLevel) {
            this.distanceToNextLevel = distanceToNextLevel;
            return this;
        }

        public Builder setOrientation(double orientation) {
            this.orientation = orientation;
            return this;
        }

        public Indication build() {
            return new Indication(this);
        }
    }
}
