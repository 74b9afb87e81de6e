/*
 * Serializable, mutable bean describing a place. Only the title, description, floor name, phone
 * and coordinates are stored and can be read back. The getters return null or 0.0 for any of these
 * that was never set, and no setter checks its value.
 */
package app.map.model;

import java.io.Serializable;

public class PlaceInfo implements Serializable {
    private String title, description, floorName, phone;
    /**
     * Primitive doubles default to 0.0, so an unset position cannot be told apart from the point
     * 0,0.
     */
    private double latitude, longitude;

    /**
     * Returns the same fixed category id for every instance, whatever the other fields hold.
     */
    public String getCategoryId() {
        return "7169";
    }

    public String getTitle() {
        return title;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public void setNote(String note) {
    }

    public void setFax(String fax) {
    }

    public void setOpeningHours(String openingHours) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setWebsite(String website) {
    }

    public void setEmail(String email) {
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

}
