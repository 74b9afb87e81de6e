package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Location;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A route request: where from (and the bearing there, if known), where to, and whether the route
 * must be accessible. An accessible request avoids the path graph's edges labelled with one of
 * its modifiers.
 */
public class DirectionsRequest {

    public enum AccessibilityMode {
        CHOOSE_SHORTEST, ONLY_ACCESSIBLE
    }

    /** Labels of the path graph's edges that are not accessible. */
    public static final List<String> NOT_ACCESSIBLE = Collections.unmodifiableList(Arrays.asList("stairs", "escalator"));

    private final Point from;
    private final Angle bearingFrom;
    private final Point to;
    private final AccessibilityMode accessibilityMode;
    private final Options options;

    DirectionsRequest(Point from, Angle bearingFrom, Point to, AccessibilityMode accessibilityMode, Options options) {
        this.from = from;
        this.bearingFrom = bearingFrom;
        this.to = to;
        this.accessibilityMode = accessibilityMode;
        this.options = options;
    }

    public Point getFrom() {
        return from;
    }

    public Angle getBearingFrom() {
        return bearingFrom;
    }

    public Point getTo() {
        return to;
    }

    public AccessibilityMode getAccessibilityMode() {
        return accessibilityMode;
    }

    public boolean isAccessible() {
        return accessibilityMode != AccessibilityMode.CHOOSE_SHORTEST;
    }

    public Options getOptions() {
        return options;
    }

    /** True when there are modifiers and the router knows each of them. */
    public boolean containsValidModifiers() {
        return !options.modifiers.isEmpty() && NOT_ACCESSIBLE.containsAll(options.modifiers);
    }

    /**
     * The same points as a shortest-route request with legacy options: the route is computed
     * without modifiers, and its restrictions tell whether it is accessible.
     */
    public DirectionsRequest legacyRequest() {
        return new DirectionsRequest(from, bearingFrom, to, AccessibilityMode.CHOOSE_SHORTEST,
                new Options(Collections.<String>emptyList(), true));
    }

    public static final class Options {
        private final List<String> modifiers;
        private final boolean legacy;

        Options(List<String> modifiers, boolean legacy) {
            this.modifiers = modifiers;
            this.legacy = legacy;
        }

        /** The edge labels the route avoids. */
        public List<String> getModifiers() {
            return modifiers;
        }

        public boolean containsLegacyOptions() {
            return legacy;
        }
    }

    public static final class Builder {
        private Point from;
        private Angle bearingFrom;
        private Point to;
        private boolean accessible;

        public Builder from(Point from, Angle bearing) {
            this.from = from;
            this.bearingFrom = bearing;
            return this;
        }

        /** From the location's position, with its cartesian bearing when it has one. */
        public Builder from(Location location) {
            return from(location.getPosition(), location.hasCartesianBearing() ? location.getCartesianBearing() : null);
        }

        public Builder to(Point to) {
            this.to = to;
            return this;
        }

        public Builder isAccessible(boolean accessible) {
            this.accessible = accessible;
            return this;
        }

        public DirectionsRequest build() {
            return new DirectionsRequest(from, bearingFrom, to,
                    accessible ? AccessibilityMode.ONLY_ACCESSIBLE : AccessibilityMode.CHOOSE_SHORTEST,
                    new Options(accessible ? NOT_ACCESSIBLE : Collections.<String>emptyList(), false));
        }
    }
}
