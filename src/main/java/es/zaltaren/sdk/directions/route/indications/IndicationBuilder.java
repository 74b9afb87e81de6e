package es.zaltaren.sdk.directions.route.indications;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a route's steps as indications: a run of steps that keeps its heading is one
 * indication, a change of heading starts a turn, and a run of floor changes is one change of
 * floor.
 */
public class IndicationBuilder {
    /** Heading changes below this many degrees count as going straight on. */
    private static final double STRAIGHT = 20;

    public static Map<String, Floor> indexFloors(Collection<Floor> floors) {
        Map<String, Floor> index = new HashMap<>();
        for (Floor floor : floors) {
            index.put(floor.getIdentifier(), floor);
        }
        return index;
    }

    /**
     * @param bearing the cartesian bearing at the start of the route, or null when not known:
     *                the first indication is then to go ahead.
     */
    public List<Indication> build(List<RouteStep> steps, Map<String, Floor> floors, Angle bearing) {
        List<Indication> indications = new ArrayList<>();
        Double heading = bearing == null ? null : bearing.degrees();
        int i = 0;
        while (i < steps.size()) {
            int last = i;
            Indication.Builder builder = new Indication.Builder().setStepIdxOrigin(i);
            if (steps.get(i).isFloorChange()) {
                while (last + 1 < steps.size() && steps.get(last + 1).isFloorChange()) {
                    last++;
                }
                builder.setInstructionType(Indication.Action.CHANGE_FLOOR)
                        .setOrientationType(Indication.Orientation.STRAIGHT)
                        .setDistanceToNextLevel(floors.get(steps.get(last).getTo().getFloorIdentifier()).getLevel()
                                - floors.get(steps.get(i).getFrom().getFloorIdentifier()).getLevel());
                // A new floor gives no heading to turn from.
                heading = null;
            } else {
                double stepHeading = heading(steps.get(i));
                while (last + 1 < steps.size() && !steps.get(last + 1).isFloorChange()
                        && Math.abs(turn(heading(steps.get(last)), heading(steps.get(last + 1)))) < STRAIGHT) {
                    last++;
                }
                Indication.Orientation orientation = heading == null ? Indication.Orientation.STRAIGHT
                        : orientation(turn(heading, stepHeading));
                builder.setInstructionType(orientation == Indication.Orientation.STRAIGHT
                                ? Indication.Action.GO_AHEAD : Indication.Action.TURN)
                        .setOrientationType(orientation)
                        .setOrientation(heading(steps.get(last)));
                heading = heading(steps.get(last));
            }
            double distance = 0;
            for (int j = i; j <= last; j++) {
                distance += steps.get(j).getDistance();
            }
            indications.add(builder.setStepIdxDestination(last).setDistance(distance).build());
            i = last + 1;
        }
        return indications;
    }

    /** Degrees clockwise from the floor plan's up (y increasing, as in CoordinateConverter). */
    private static double heading(RouteStep step) {
        CartesianCoordinate from = step.getFrom().getCartesianCoordinate();
        CartesianCoordinate to = step.getTo().getCartesianCoordinate();
        return Math.toDegrees(Math.atan2(to.x - from.x, to.y - from.y));
    }

    /** The turn from one heading to another in (-180, 180], positive to the right. */
    private static double turn(double from, double to) {
        double turn = (to - from) % 360;
        if (turn > 180) {
            turn -= 360;
        } else if (turn <= -180) {
            turn += 360;
        }
        return turn;
    }

    private static Indication.Orientation orientation(double turn) {
        double angle = Math.abs(turn);
        if (angle < STRAIGHT) {
            return Indication.Orientation.STRAIGHT;
        } else if (angle > 160) {
            return Indication.Orientation.BACKWARD;
        } else if (angle < 60) {
            return turn > 0 ? Indication.Orientation.VEER_RIGHT : Indication.Orientation.VEER_LEFT;
        } else if (angle < 120) {
            return turn > 0 ? Indication.Orientation.RIGHT : Indication.Orientation.LEFT;
        }
        return turn > 0 ? Indication.Orientation.SHARP_RIGHT : Indication.Orientation.SHARP_LEFT;
    }
}
