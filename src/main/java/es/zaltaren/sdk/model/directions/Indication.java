/*
 * Describes one instruction of a route as an immutable value made through the nested Builder,
 * which can also start from an existing indication to make a changed copy. The step indices tie it
 * to the route's steps, while the action, the orientation type, the floor count and the heading
 * say what to do there. EMPTY and END are shared constants whose step indices are -1.
 */
package es.zaltaren.sdk.model.directions;

/**
 * What to do over a run of route steps (from step {@link #getStepIdxOrigin()} to
 * {@link #getStepIdxDestination()}, both included): go ahead, turn, or change floor, then walk
 * {@link #getDistance()} metres.
 */
public class Indication {

    public enum Action {
        GO_AHEAD, TURN, CHANGE_FLOOR, END
    }

    public enum Orientation {
        STRAIGHT, VEER_LEFT, LEFT, SHARP_LEFT, VEER_RIGHT, RIGHT, SHARP_RIGHT, BACKWARD
    }

    /** No indication. */
    public static final Indication EMPTY = new Builder().setStepIdxOrigin(-1).setStepIdxDestination(-1).build();

    /** There is no indication left: the destination is ahead. */
    public static final Indication END = new Builder().setStepIdxOrigin(-1).setStepIdxDestination(-1)
            .setInstructionType(Action.END).setOrientationType(Orientation.STRAIGHT).build();

    private final int stepIdxOrigin;
    private final int stepIdxDestination;
    private final double distance;
    private final Action instructionType;
    private final Orientation orientationType;
    private final int distanceToNextLevel;
    private final double orientation;

    private Indication(Builder builder) {
        stepIdxOrigin = builder.stepIdxOrigin;
        stepIdxDestination = builder.stepIdxDestination;
        distance = builder.distance;
        instructionType = builder.instructionType;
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

    /** Metres to walk. */
    public double getDistance() {
        return distance;
    }

    /**
     * Returns the instructionType field, which is null for EMPTY and for any indication built
     * without setInstructionType; getOrientationType is null in the same cases.
     */
    public Action getIndicationType() {
        return instructionType;
    }

    public Orientation getOrientationType() {
        return orientationType;
    }

    /** Floors to go up (positive) or down (negative). */
    public int getDistanceToNextLevel() {
        return distanceToNextLevel;
    }

    /** The heading in degrees, in the building's cartesian frame, once the action is done. */
    public double getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        // For example, a right turn over steps 2 to 4 with 12.5 metres to walk and no floor change
        // prints Indication{TURN RIGHT 2-4 12.5m 0}; the heading is not printed.
        return "Indication{" + instructionType + " " + orientationType + " " + stepIdxOrigin + "-"
                + stepIdxDestination + " " + distance + "m " + distanceToNextLevel + "}";
    }

    public static final class Builder {
        /**
         * Unset fields keep Java defaults, 0 for numbers and null for the action and the
         * orientation type, which is what EMPTY has apart from its indices.
         */
        private int stepIdxOrigin;
        private int stepIdxDestination;
        private double distance;
        private Action instructionType;
        private Orientation orientationType;
        private int distanceToNextLevel;
        private double orientation;

        public Builder() {
        }

        /**
         * Copies every field, so later setters change only the new indication, never the one
         * passed in.
         */
        public Builder(Indication indication) {
            stepIdxOrigin = indication.stepIdxOrigin;
            stepIdxDestination = indication.stepIdxDestination;
            distance = indication.distance;
            instructionType = indication.instructionType;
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

        public Builder setInstructionType(Action instructionType) {
            this.instructionType = instructionType;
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

        /**
         * Builds from whatever is set, with no checks. The builder can be reused, and each call
         * gives a separate indication.
         */
        public Indication build() {
            return new Indication(this);
        }
    }
}
