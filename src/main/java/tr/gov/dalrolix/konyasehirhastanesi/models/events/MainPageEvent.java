package tr.gov.dalrolix.konyasehirhastanesi.models.events;

/**
 * Asks MainActivity to show a page. The arguments are untyped, so poster and MainActivity agree
 * on their count, order and types for each page.
 */
public class MainPageEvent {
    public enum MainPages {
        SPLASH_SCREEN, USEFULINFORMATION, CITYLIST, DISTRICTLIST, HOSPITALDETAIL, PHARMACY,
        PHARMACYSEARCH, PHARMACYDETAIL, NAVIGATION, KIOSK
    }

    private final MainPages page;
    private final Object[] args;

    public MainPageEvent(MainPages page, Object... args) {
        this.page = page;
        this.args = args;
    }

    public MainPages getPage() {
        return page;
    }

    public Object[] getArgs() {
        return args;
    }
}
