package app.map.model;

public class PlaceLabel {
    private String my_title, my_subtitle;
    public PlaceLabel(){
    }
    public String getTitle() {
        return my_title;
    }

    public String getSubtitle() {
        return my_subtitle;
    }

    public void setLatitude(double latitude){

    }
    public void setLongitude(double longitude){

    }

    public void setTitle(String title) {
        this.my_title = title;
    }

    public void setSubtitle(String subtitle) {
        this.my_subtitle = subtitle;
    }

    /**
     * Yields the subtitle, not the title, so anything that prints this object shows the subtitle,
     * or null when unset.
     */
    @Override
    public String toString(){
        return my_subtitle;
    }
}
