package org.piwik.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Piwik SDK's Tracker: the SDK is not served by any registry here, so this holds
 * only the members the app calls. There is no analytics server, so events are kept in memory, in
 * the order tracked, and written to the log instead of being sent.
 */
public class Tracker {

    private static final String TAG = "PiwikTracker";

    /** One tracked event: its category and its action. */
    public static final class Event {
        public final String category;
        public final String action;

        Event(String category, String action) {
            this.category = category;
            this.action = action;
        }

        @Override
        public String toString() {
            return category + "/" + action;
        }
    }

    private final List<Event> events = new ArrayList<>();

    Tracker() {
    }

    /**
     * Records an event.
     *
     * @param category what kind of event, e.g. a page entered or an action
     * @param action   what happened
     * @return this tracker
     */
    public synchronized Tracker trackEvent(String category, String action) {
        Event event = new Event(category, action);
        events.add(event);
        Log.i(TAG, "event " + event);
        return this;
    }

    /**
     * @return the events tracked so far, oldest first
     */
    public synchronized List<Event> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
