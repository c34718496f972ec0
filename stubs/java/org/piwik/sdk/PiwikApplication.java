package org.piwik.sdk;

import android.app.Application;

/**
 * Stand-in for the Piwik SDK's PiwikApplication: the SDK is not served by any registry here, so
 * this holds only the members the app calls. The app's screens cast getApplication() to it and
 * ask it for the one Tracker, so the app's Application class extends this one.
 */
public class PiwikApplication extends Application {

    private Tracker tracker;

    /**
     * @return the application's tracker, made on the first call and the same on every later one
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
