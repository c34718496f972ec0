package uk.co.deanwild.materialshowcaseview;

/**
 * Stand-in for the MaterialShowcaseView library's ShowcaseConfig: the library is not served by any registry here, so
 * this holds only the members the app calls. It holds a sequence's settings.
 */
public class ShowcaseConfig {

    private long delay;

    /**
     * Sets how long each item of the sequence waits before it shows.
     *
     * @param delay in milliseconds
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
