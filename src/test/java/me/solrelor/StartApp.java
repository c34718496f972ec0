/*
 * Renders the launcher screen once for inspection. The launch intent comes from the package
 * manager, its component class is loaded by name and built through Robolectric, and the decor view
 * is walked for visible texts and then drawn at a fixed 1080×1920 into a PNG. The stub server is
 * stopped in finally, so it stops even when a step throws.
 */
package me.solrelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as its host does (Robolectric), with the replacement server started,
 * launches the manifest's LAUNCHER activity, brings it to resumed, prints the texts on screen and
 * writes target/screen.png. Not part of the test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer.start();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass throws a ClassCastException if the manifest's launcher names a class that
            // is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Idle runs the messages posted during setup, so the texts and picture show the screen
            // after those have run.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + launcher.getName() + " ==");
            printTexts(root);
            // EXACTLY specs force the decor view to the full 1080×1920 whatever size the window
            // had, and layout then places its children in that box.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            // The bitmap matches the measured size; the NATIVE graphics mode on the class is what
            // makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory; if target does not exist
            // the stream fails with a FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        } finally {
            AppServer.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree, so a visible
        // child of a hidden parent never prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts print depth-first in child order, and empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
