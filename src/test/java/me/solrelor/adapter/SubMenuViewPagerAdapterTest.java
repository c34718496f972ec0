/*
 * Checks under Robolectric that SubMenuViewPagerAdapter places each of its fragments into a
 * ViewPager in list order. It also checks that swapping in a new adapter over fresh fragments
 * attaches the new ones and tears down the old ones' views. pages() builds lists of minimal Page
 * fragments. The test moves the pager one page at a time and runs the main looper before each
 * check, so that pending fragment work has finished.
 */
package me.solrelor.adapter;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import me.solrelor.base.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubMenuViewPagerAdapterTest {

    /**
     * A minimal fragment with a real view, so that getView() and the view's parent can be checked
     * once the pager attaches it.
     */
    public static class Page extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new TextView(getActivity());
        }
    }

    private static ArrayList<Fragment> pages(int count) {
        ArrayList<Fragment> list = new ArrayList<Fragment>();
        for (int i = 0; i < count; i++) {
            list.add(new Page());
        }
        return list;
    }

    @Test
    public void pagesTheFragmentsInOrderAndANewAdapterShowsItsNewFragments() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ViewPager pager = new ViewPager(activity);
        // Gives the pager an id so that the fragment manager has a container id to place the pages
        // into.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        ArrayList<Fragment> first = pages(4);
        pager.setAdapter(new SubMenuViewPagerAdapter(activity.getSupportFragmentManager(), first));
        for (int i = 0; i < first.size(); i++) {
            pager.setCurrentItem(i, false);
            // Idling the main looper runs the pending fragment transactions; until then, the
            // page's view may not exist yet.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(pager, first.get(i).getView().getParent());
        }

        // HomeFragment's refresh: a new adapter over new fragment objects, shown at page 0.
        ArrayList<Fragment> second = pages(1);
        pager.setAdapter(new SubMenuViewPagerAdapter(activity.getSupportFragmentManager(), second));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(pager, second.get(0).getView().getParent());
        // The old first page has lost its view, so the replaced adapter's fragments were torn down
        // rather than kept.
        assertNull(first.get(0).getView());
    }
}
