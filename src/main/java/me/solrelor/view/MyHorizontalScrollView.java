/*
 * Fills its single LinearLayout row from a HorizontalScrollViewAdapter and tracks which thumbnail
 * is current. initDatas rebuilds the row and reports thumbnail 0. Scrolling reports a new current
 * thumbnail through onScrollChanged and setCurrent. Every report first clears all backgrounds
 * through clearIndicators, so the listeners only need to mark the view they are given.
 */
package me.solrelor.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import me.solrelor.adapter.HorizontalScrollViewAdapter;

/**
 * A strip of thumbnails that scrolls sideways. The current thumbnail is the leftmost one in view;
 * whenever it changes, or a thumbnail is tapped, the listeners are told with that thumbnail's view,
 * after every thumbnail's background has been cleared (the listeners mark the view they get).
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public interface CurrentImageChangeListener {
		void onCurrentImgChanged(int position, View viewIndicator);
	}

	public interface OnItemClickListener {
		void onClick(View view, int position);
	}

	private CurrentImageChangeListener mChangeListener;
	private OnItemClickListener mClickListener;
	private LinearLayout mContainer;
	/**
	 * -1 means none is current, so the next setCurrent always reports.
	 */
	private int mCurrentIndex = -1;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentImageChangeListener(CurrentImageChangeListener listener) {
		mChangeListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mClickListener = listener;
	}

	/** Replaces the thumbnails with the adapter's, scrolled back to the start, the first one current. */
	public void initDatas(HorizontalScrollViewAdapter adapter) {
		if (mContainer == null) {
			// A scroll view holds one child: the row the layout gave it, or one made here.
			if (getChildCount() > 0) {
				// The layout's child must be a LinearLayout for this cast to hold.
				mContainer = (LinearLayout) getChildAt(0);
			} else {
				mContainer = new LinearLayout(getContext());
				addView(mContainer);
			}
		}
		// Old thumbnails are dropped before the adapter's views are added, so the row never mixes
		// two sets.
		mContainer.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View view = adapter.getView(i, mContainer);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap clears the marks and tells the click listener, but does not change
					// mCurrentIndex.
					clearIndicators();
					if (mClickListener != null) {
						mClickListener.onClick(v, position);
					}
				}
			});
			mContainer.addView(view);
		}
		scrollTo(0, 0);
		// Reset so that thumbnail 0 is reported even when it was already current before the
		// refill.
		mCurrentIndex = -1;
		setCurrent(0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mContainer == null) {
			// Scrolls before the first initDatas have no row to read.
			return;
		}
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			// The first child whose right edge lies past the scroll offset is current. With
			// 100-pixel thumbnails and l = 150, child 0 ends at 100 and child 1 at 200, so 1 is
			// current.
			if (mContainer.getChildAt(i).getRight() > l) {
				setCurrent(i);
				break;
			}
		}
	}

	private void setCurrent(int index) {
		// Repeats are ignored. An out-of-range index, as with setCurrent(0) on an empty row,
		// reports nothing.
		if (index == mCurrentIndex || index >= mContainer.getChildCount()) {
			return;
		}
		mCurrentIndex = index;
		clearIndicators();
		if (mChangeListener != null) {
			mChangeListener.onCurrentImgChanged(index, mContainer.getChildAt(index));
		}
	}

	private void clearIndicators() {
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			mContainer.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
		}
	}
}
