/*
 * Drives the app for end-to-end tests the way a user would. Server wraps the stub AppServer around
 * each test. open, next, back and leave move activities through their lifecycles with Robolectric
 * controllers, type and click act on views, and waitFor pumps the main looper until work from
 * background requests lands. logIn chains these from the launcher through the verification-code
 * flow to a MainActivity whose list has its adapter. Controllers are kept per activity so later
 * lifecycle calls reach the same instance.
 */
package me.solrelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import com.nineoldandroids.animation.ValueAnimator;

import me.solrelor.activity.MainActivity;
import me.solrelor.activity.login.FastLoginActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the app as a user does, from the launcher, against the replacement server. */
public final class AppRun {

    private AppRun() {
    }

    /** The replacement server, started before each test and stopped after it. */
    public static final class Server extends ExternalResource {
        @Override
        protected void before() throws Exception {
            // An earlier test's unfinished animation (the home tab's cursor) would keep the
            // animation library from scheduling frames: the main looper is emptied between tests.
            ValueAnimator.clearAllAnimations();
            AppServer.start();
        }

        @Override
        protected void after() {
            AppServer.stop();
        }
    }

    /**
     * Runs the main looper until the condition holds; the app's requests run on other threads. The
     * looper's clock moves on as the real one does, so delayed messages come due.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A fixed 15-second limit: each round moves the looper clock 20 ms and then sleeps 20 ms
        // of real time, so the condition is checked about every 40 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // The check comes after the condition, so a condition that holds on the last round
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The weak keys let finished activities drop out; back or leave on an activity not opened here
     * finds null and throws a NullPointerException.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /** Starts the activity of the intent, resumed. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, and idle then runs whatever
        // those callbacks posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The user comes back to an opened activity from the screens started over it. */
    public static void back(Activity activity) {
        // Replays the lifecycle of returning to the activity from the screens started over it:
        // pause, stop, restart, resume.
        controllers.get(activity).pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves the activity with Back: it finishes and the host destroys it. */
    public static void leave(Activity activity) {
        // finish comes before the lifecycle calls, so isFinishing is already true inside onPause,
        // onStop and onDestroy.
        activity.finish();
        controllers.get(activity).pause().stop().destroy();
    }

    /** The activity the given one started last, opened and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the last started activity is of another class; a null intent, when nothing was
        // started, throws instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /**
     * Only sets the text; unlike click it does not idle the looper, so any work the change posts
     * waits for the next idle.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void click(View view) {
        // performClick returns false when the view has no click listener, so clicking an inert
        // view fails the test; idle then runs what the click posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher screen, as the host starts the app. */
    public static FastLoginActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(FastLoginActivity.class, launch);
    }

    /** Logs in with the code the server sends to the number and returns the main screen. */
    public static MainActivity logIn(String mobile) throws Exception {
        final FastLoginActivity login = launch();
        type(login, R.id.phone_num_edt, mobile);
        click(login, R.id.get_verification_code);
        // The login screen fills the code field itself once the server's reply arrives, so six
        // characters there mean the code came back.
        waitFor(() -> ((EditText) login.findViewById(R.id.verification_code)).length() == 6);
        click(login, R.id.login);
        // The login screen finishes itself after a successful login, and next then picks up the
        // MainActivity it started.
        waitFor(login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        // The main screen counts as ready only once its static list has an adapter, which happens
        // after the app's own requests finish.
        waitFor(() -> MainActivity.mListView.getAdapter() != null);
        return main;
    }
}
