package tr.gov.dalrolix.konyasehirhastanesi.models.events;

/**
 * Asks NavigationActivity to show the map or the search page, or to close.
 */
public class NavigationPageEvent {
    public enum NavigationPages {
        MAP, SEARCH, MAINACTIVITY
    }

    private final NavigationPages page;

    public NavigationPageEvent(NavigationPages page) {
        this.page = page;
    }

    public NavigationPages getPage() {
        return page;
    }
}
