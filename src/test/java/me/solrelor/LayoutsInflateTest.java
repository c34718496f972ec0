/*
 * Inflates the app's layout resources under a light device theme to catch layouts that fail at
 * runtime, and checks two resources that other code depends on by shape or by fixed id. The first
 * test walks R.layout by reflection, skips ids with no resource entry, inflates each layout into a
 * throwaway FrameLayout without attaching it, and collects the root cause of every failure into
 * one assertion message.
 */
package me.solrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    /**
     * Layouts are inflated against this themed context, so theme attribute references in them
     * resolve against the light device theme.
     */
    private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.R.style.Theme_DeviceDefault_Light);

    /** Every R.layout entry that has a resource file inflates; the message lists those that do not and why. */
    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        List<String> failed = new ArrayList<String>();
        int inflated = 0;
        for (Field f : R.layout.class.getFields()) {
            // The R.layout fields are static, so the receiver is null.
            int id = f.getInt(null);
            try {
                // getResourceEntryName throws for an id with no resource, and such ids are skipped
                // without counting as passed or failed.
                ctx.getResources().getResourceEntryName(id);
            } catch (Resources.NotFoundException absent) {
                continue;
            }
            try {
                // A parent with attachToRoot false lets the root's layout parameters be built
                // without adding the view anywhere.
                inflater.inflate(id, new FrameLayout(ctx), false);
                inflated++;
            } catch (RuntimeException e) {
                // Follows the cause chain to the deepest throwable, since an inflation error
                // usually wraps the real failure, and the message shows only that deepest one.
                Throwable c = e;
                while (c.getCause() != null) {
                    c = c.getCause();
                }
                failed.add(f.getName() + ": " + c);
            }
        }
        // Guards against passing vacuously when no R.layout entry resolves to a resource.
        assertTrue("no layout resources found", inflated + failed.size() > 0);
        assertEquals("layouts that do not inflate:\n" + String.join("\n", failed), 0, failed.size());
    }

    /** GridViewHolder hands spinner_item to an ArrayAdapter without a text-view id: its root must be a TextView. */
    @Test
    public void spinnerItemIsATextView() {
        assertTrue(LayoutInflater.from(ctx).inflate(R.layout.spinner_item, null) instanceof TextView);
    }

    /** HomeFragment decodes icon_select_column_pressed, SettingJiayuAdapter loads "drawable://2130837757" (no_picture_bac). */
    @Test
    public void decodedDrawablesAreBitmapsUnderTheirIds() {
        // If the build gives no_picture_bac another id, the numeric string used elsewhere would
        // point at something else, and this assertion fails first.
        assertEquals(2130837757, R.drawable.no_picture_bac);
        assertEquals("no_picture_bac", ctx.getResources().getResourceEntryName(2130837757));
        // openRawResource returns the drawable's file bytes, and decodeStream gives null when they
        // are not a decodable bitmap.
        assertNotNull(BitmapFactory.decodeStream(ctx.getResources().openRawResource(2130837757)));
        assertTrue(BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.icon_select_column_pressed).getWidth() > 0);
    }
}
