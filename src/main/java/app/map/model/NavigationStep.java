/*
 * Serializable, mutable bean for one step of a navigation route: an id, title, subtitle, icon name
 * and label, geographic coordinates and an integer floor. Each field stays null or zero until its
 * setter fills it, and no setter checks or limits its value.
 */
package app.map.model;

import java.io.Serializable;

public class NavigationStep implements Serializable {

    private String id, title, subtitle, icon, label;
    /**
     * Primitive doubles default to 0.0, so an unset position reads as the point 0,0.
     */
    private double latitude, longitude;
    /**
     * An unset floor reads as 0, which looks the same as a real floor 0.
     */
    private int floor;

    public String getTitle() {
        return title;
    }

    public int getFloor() {
        return floor;
    }

    public String getLabel() {
        return label;
    }


    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }


    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setNote(String note) {
    }
}
