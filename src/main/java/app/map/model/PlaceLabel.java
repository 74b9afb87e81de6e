/*
 * Mutable title and subtitle pair for a place; its text form is the subtitle alone.
 */
package app.map.model;

public class PlaceLabel {
    private String title, subtitle;
    public PlaceLabel(){
    }
    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setLatitude(double latitude){

    }
    public void setLongitude(double longitude){

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * toString gives only the subtitle, which is null until setSubtitle is called.
     */
    @Override
    public String toString(){
        return subtitle;
    }
}
