package tr.gov.dalrolix.konyasehirhastanesi.models.events;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * A route step to show and speak. The short form carries only the text to speak (which may be
 * null), so getPosition() and getFloor() are null there.
 */
public class PositionEvent {
    private Point position;
    private Integer floor;
    private double bearing;
    private final String speechText;
    private final int speechMode;

    public PositionEvent(Point position, Integer floor, double bearing, String speechText, int speechMode) {
        this(speechText, speechMode);
        this.position = position;
        this.floor = floor;
        this.bearing = bearing;
    }

    public PositionEvent(String speechText, int speechMode) {
        this.speechText = speechText;
        this.speechMode = speechMode;
    }

    public Point getPosition() {
        return position;
    }

    public Integer getFloor() {
        return floor;
    }

    public double getBearing() {
        return bearing;
    }

    public String getSpeechText() {
        return speechText;
    }

    public Integer getSpeechMode() {
        return speechMode;
    }
}
