/*
 * A Gallery that turns every fling into a single step left or right, sent as a key press. The
 * framework's velocity-based scrolling therefore never runs.
 */
package com.example.treeaddwritedemo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The full-screen picture gallery of the image-switch screens. A swipe moves exactly one picture
 * on or back, however fast it is.
 */
public class DetailGallery extends Gallery {

	public DetailGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A swipe to the right shows the previous picture, to the left the next one.
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		// Reporting the fling as handled keeps any further fling handling from moving the gallery.
		return true;
	}
}
