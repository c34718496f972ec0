/*
 * Changes only measurement: the parent's height limit is replaced by a very large AT_MOST limit,
 * so the grid reports the full height of its content.
 */
package com.example.treeaddwritedemo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView placed inside a list row. It does not scroll by itself: it takes the height of all
 * its rows, so the row around it grows to show every picture.
 */
public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The width spec passes through unchanged, so the number and width of the columns still follow
	 * the parent.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest height a measure spec can carry, at most: GridView then measures every row.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
