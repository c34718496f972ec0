/*
 * Supplies HomeFragment's ViewPager with pages from a fixed fragment list. The position is the
 * list index, and the item id is tied to each fragment object rather than to its position.
 */
package me.solrelor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of HomeFragment's ViewPager: the category fragments in list order.
 */
public class SubMenuViewPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    public SubMenuViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be within the list. A fragment already held by the manager under this
        // item's id is reused instead of calling this.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * HomeFragment gives each refresh a new adapter over new fragment objects; an id per fragment
     * object keeps the fragment manager from re-attaching the old page kept under a position id.
     */
    @Override
    public long getItemId(int position) {
        // Two different fragment objects at the same position get different ids, so the manager
        // treats them as new pages.
        return System.identityHashCode(fragments.get(position));
    }
}
