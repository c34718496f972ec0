/*
 * Keeps one process-wide list of activities, created on first use. Screens add themselves with
 * addActivity. exit finishes every listed activity that is not already finishing, then empties the
 * list.
 */
package me.solrelor.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the open screens. exit() finishes every one still open (on logout) and leaves the
 * process running, so the login screen started just before stays.
 */
public class BaseApplication {

    private static BaseApplication instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    /**
     * synchronized so that two threads calling this at the same moment cannot each create an
     * instance.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // Nothing is removed here: adding the same activity twice lists it twice, and the list
        // only grows until exit clears it.
        activities.add(activity);
    }

    public void exit() {
        for (Activity activity : activities) {
            // An activity that is already finishing is skipped rather than finished a second time.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared so that a later exit does not touch these activities again.
        activities.clear();
    }
}
