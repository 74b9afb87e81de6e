package shared.app.core.lib.ui.showcase;

/** Stand-in for the showcase hints library (not served): what a sequence's items share. */
public class ShowcaseConfig {
    private long delay;

    /** Milliseconds before each item shows. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
