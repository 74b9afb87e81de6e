package tr.gov.dalrolix.konyasehirhastanesi.models.events;

/**
 * A floor number picked by the user.
 */
public class IntegerEvent {
    private final int floor;

    public IntegerEvent(int floor) {
        this.floor = floor;
    }

    public int getFloor() {
        return floor;
    }
}
