/*
 * Builds an XListView with pull-to-load enabled, 40 text rows and a listener that only counts
 * refresh and load-more calls, then drives it through synthetic touch gestures. setUp runs before
 * each test on a fresh instance, so the counters and rows start over every time. Each gesture goes
 * through drag() and send(), which idle the main looper after every event. The tests then check
 * the counters and the header or footer views, which view() and text() look up by id from the root
 * view. settle() draws frames so the header can reach its resting height before heights are
 * compared.
 */
package me.solrelor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.solrelor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** XListView driven by touch as a user pulls it, wired as the timeline fragments wire it. */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

    private XListView list;
    private final List<String> rows = new ArrayList<String>();
    private int refreshes;
    private int loads;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new XListView(activity, null);
        // Turns on the footer's load-more path, which the pull-up test depends on.
        list.setPullLoadEnable(true);
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        // Forty rows make the list scroll before its end shows; the pull-up test relies on this
        // when it asserts that no load happens until the last position is visible.
        for (int i = 0; i < 40; i++) {
            rows.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        activity.setContentView(list);
        // Idling runs the attach and layout work queued by setContentView, so the list has a size
        // before any test touches it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exactlyOneHeaderRowPrecedesTheData() {
        // The header takes a list position, so data row i sits at position i + 1.
        assertEquals(1, list.getHeaderViewsCount());
        // The fragments read adapter item position - 1 for a tapped list position.
        assertEquals("row 0", list.getItemAtPosition(1));
        // With 40 rows and one header, row 39 is at position 40; position 41 is past the last row
        // and gives null.
        assertEquals("row 39", list.getItemAtPosition(40));
        assertNull(list.getItemAtPosition(41));
        // Position 0 is the header, so the adapter does not treat it as a tappable row.
        assertEquals(false, list.getAdapter().isEnabled(0));
    }

    @Test
    public void pullDownRefreshesOncePerGestureUntilStopRefresh() {
        // A 40-pixel pull, from y 100 to 140, is too short to refresh, so the hint keeps its
        // initial text.
        drag(100, 140);
        assertEquals(0, refreshes);
        assertEquals("下拉刷新", text(R.id.xlistview_header_hint_textview));

        // A 300-pixel pull crosses the threshold: onRefresh fires once and the header switches to
        // its loading text with the progress bar shown.
        drag(100, 400);
        assertEquals(1, refreshes);
        assertEquals("正在加载...", text(R.id.xlistview_header_hint_textview));
        assertEquals(View.VISIBLE, view(R.id.xlistview_header_progressbar).getVisibility());
        // While refreshing, the header stays open at its content's height.
        settle();
        assertEquals(view(R.id.xlistview_header_content).getHeight(),
                ((View) view(R.id.xlistview_header_content).getParent()).getHeight());
        // A second full pull while still refreshing must not call onRefresh again.
        drag(100, 400);
        assertEquals(1, refreshes);

        // stopRefresh resets the hint and hides the progress bar; setRefreshTime puts the given
        // string into the time label exactly as passed.
        list.stopRefresh();
        list.setRefreshTime("9:5:3");
        assertEquals("下拉刷新", text(R.id.xlistview_header_hint_textview));
        assertEquals(View.INVISIBLE, view(R.id.xlistview_header_progressbar).getVisibility());
        assertEquals("9:5:3", text(R.id.xlistview_header_time));
        // After settling, the header's container is back at height 0.
        settle();
        assertEquals(0, ((View) view(R.id.xlistview_header_content).getParent()).getHeight());
        // Once the refresh has stopped, a new pull refreshes again, so the count reaches 2; no
        // pull-down ever calls onLoadMore.
        drag(100, 400);
        assertEquals(2, refreshes);
        assertEquals(0, loads);
    }

    @Test
    public void pullUpAtTheEndLoadsMoreOncePerGestureUntilStopLoadMore() {
        // Dragging up from 400 to 100 only scrolls the rows while the end is not yet shown, so no
        // load happens.
        drag(400, 100);
        assertEquals(0, loads);
        // Keeps scrolling, up to 20 more gestures, until the last position (getCount includes
        // header and footer views) is visible; the assertion after the loop fails if 20 are not
        // enough.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(400, 100);
        }
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        // Reaching the end by scrolling alone does not load; a further pull past the end is
        // needed.
        assertEquals(0, loads);

        drag(400, 100);
        assertEquals(1, loads);
        assertEquals(View.VISIBLE, view(R.id.xlistview_footer_progressbar).getVisibility());
        // A second pull while loading is ignored.
        drag(400, 100);
        assertEquals(1, loads);

        // stopLoadMore brings back the footer's hint, and the next pull at the end loads again.
        list.stopLoadMore();
        assertEquals(View.VISIBLE, view(R.id.xlistview_footer_hint_textview).getVisibility());
        assertEquals("查看更多", text(R.id.xlistview_footer_hint_textview));
        drag(400, 100);
        assertEquals(2, loads);
        assertEquals(0, refreshes);
    }

    /** One gesture: down, ten moves, up, with the UI thread idled after each event. */
    private void drag(float fromY, float toY) {
        // All events of one gesture share the down time t and are 10 ms apart, so the whole drag
        // lasts 110 ms.
        long t = SystemClock.uptimeMillis();
        send(MotionEvent.ACTION_DOWN, fromY, t);
        for (int i = 1; i <= 10; i++) {
            // The ten moves are evenly spaced: from 100 to 400 each step adds 30 pixels, and the
            // tenth lands exactly on toY.
            send(MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 10, t + 10 * i);
        }
        send(MotionEvent.ACTION_UP, toY, t + 110);
    }

    private void send(int action, float y, long t) {
        // x is fixed at 50 and the meta state at 0; only y changes.
        MotionEvent ev = MotionEvent.obtain(t, t, action, 50, y, 0);
        list.dispatchTouchEvent(ev);
        ev.recycle();
        // Idling after each event runs whatever the list posted to the main looper before the next
        // event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the header's and footer's way back run to its end: it moves a step per drawn frame. */
    private void settle() {
        // draw() needs a canvas to draw into; the bitmap is never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // Each round advances looper time by 500 ms and draws one frame; three rounds give the
        // header or footer three steps toward rest.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            list.getRootView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View view(int id) {
        // Searching from the root view reaches the header and footer views, which live inside the
        // list.
        return list.getRootView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
