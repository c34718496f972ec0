package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's SlidingMenu: the library is not served by any registry
 * here, so this holds only the members the app calls. It is a view with two layers: the menu
 * behind, and the activity's content above it. Opening the menu slides the content aside by the
 * menu's width and shows the menu in the space it leaves; closing slides the content back and
 * hides the menu. The menu moves only through toggle(): the app sets {@link #TOUCHMODE_NONE},
 * so no swipe handling is built.
 */
public class SlidingMenu extends FrameLayout {

    /** The menu is at the left, the content slides right to show it. */
    public static final int LEFT = 0;
    /** The menu is at the right, the content slides left to show it. */
    public static final int RIGHT = 1;
    /** Touches on the content never move the menu. */
    public static final int TOUCHMODE_NONE = 2;
    /** Only the activity's content view slides, not the whole window. */
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_NONE;
    private int behindWidth;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layoutMenu();
    }

    /**
     * Sets the side the menu is on, {@link #LEFT} or {@link #RIGHT}.
     */
    public void setMode(int mode) {
        this.mode = mode;
        layoutMenu();
    }

    /**
     * Sets the menu's width, which is also how far the content slides when the menu opens.
     *
     * @param width in pixels
     */
    public void setBehindWidth(int width) {
        behindWidth = width;
        layoutMenu();
    }

    /**
     * Sets how touches on the content move the menu; {@link #TOUCHMODE_NONE}, the only mode built,
     * means they never do.
     */
    public void setTouchModeAbove(int touchMode) {
        // The value is stored but never read, so every mode acts like TOUCHMODE_NONE; in the
        // library, the margin and fullscreen modes let a drag open the menu.
        touchModeAbove = touchMode;
    }

    /**
     * Moves the activity's content view into this view's upper layer and puts this view in its
     * place, so the activity still finds its views by id.
     *
     * @param slideStyle {@link #SLIDING_CONTENT}, the only style built
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, and nothing stops a second attach; the library throws
        // IllegalStateException when the menu already has a parent.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the layout as the menu, in place of any menu set before. Its views are found
     * through the activity at once, while the menu is still closed.
     */
    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    /**
     * Opens the menu when it is closed and closes it when it is open.
     */
    public void toggle() {
        menuShowing = !menuShowing;
        layoutMenu();
    }

    /** Places the menu at its side and the content beside it when open, over it when closed. */
    private void layoutMenu() {
        behind.setLayoutParams(new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT,
                mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
        behind.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
        int offset = mode == RIGHT ? -behindWidth : behindWidth;
        // The content jumps to its new place at once, while the library's toggle() animates the
        // slide.
        above.setTranslationX(menuShowing ? offset : 0);
    }
}
