/*
 * Grows a header by changing its height and a footer by changing its bottom margin, as the finger
 * pulls past either end. On release, a pull past the threshold moves that end to busy and calls
 * onRefresh or onLoadMore. Scrollers then animate the size back, driven frame by frame from
 * computeScroll. The caller ends the busy state with stopRefresh or stopLoadMore. The states of
 * the two ends are separate, so a refresh and a load can be busy at once.
 */
package me.solrelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import me.solrelor.R;

/**
 * A ListView that refreshes when pulled down at its top and loads more when pulled up at its end.
 * It always holds exactly one header row (the refresh header), so adapter item i sits at list
 * position i + 1; the load-more footer follows the data rows. Neither row can be clicked.
 */
public class XListView extends ListView {

	/** Told once per gesture that is released beyond the header's or footer's threshold. */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Normal: not pulled past the threshold, so a release only closes that end.
	 */
	private static final int STATE_NORMAL = 0;
	/** Pulled far enough: releasing now starts the refresh or load. */
	private static final int STATE_READY = 1;
	/** Refreshing or loading, until stopRefresh / stopLoadMore. */
	private static final int STATE_BUSY = 2;

	/** The header and footer follow the finger at this fraction of its way. */
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * The close animations run for this many milliseconds.
	 */
	private static final int SCROLL_DURATION = 400;
	/** How far the footer must be pulled (in dp) before a release loads more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener mListViewListener;
	/**
	 * -1 marks that no gesture is being tracked; the first event of the next gesture sets it.
	 */
	private float mLastY = -1;

	private final View mHeaderView;
	private final ImageView mHeaderArrow;
	private final ProgressBar mHeaderProgressBar;
	private final TextView mHeaderHint;
	private final TextView mHeaderTime;
	/** Height of the header's content: pulled beyond it, a release refreshes. */
	private final int mHeaderHeight;
	private final Scroller mHeaderScroller;
	private int mHeaderState = STATE_NORMAL;

	private final View mFooterContent;
	private final ProgressBar mFooterProgressBar;
	private final TextView mFooterHint;
	private final int mLoadMoreDelta;
	private final Scroller mFooterScroller;
	private int mFooterState = STATE_NORMAL;
	/**
	 * False at first, with the footer content hidden, so pulls at the end do nothing until
	 * setPullLoadEnable(true).
	 */
	private boolean mPullLoadEnable;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// The header layout's own height is the visible part of the header. A ListView measures a
		// row of height 0 as wrap_content, so the layout sits in a row of its own that honours it.
		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		LinearLayout headerRow = new LinearLayout(context);
		headerRow.addView(mHeaderView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// Read as a pixel height, so the layout must give this view a fixed height.
		mHeaderHeight = mHeaderView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		// Added as not selectable, and before any adapter is set, so item i sits at position i +
		// 1.
		addHeaderView(headerRow, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setVisibility(View.GONE);
		// getFooterPull casts the content's layout params to MarginLayoutParams, so the footer
		// layout must give it a parent whose params carry margins.
		addFooterView(footer, null, false);

		// At density 3 the footer must be pulled 150 pixels.
		mLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA * getResources().getDisplayMetrics().density);
		mHeaderScroller = new Scroller(context);
		mFooterScroller = new Scroller(context);
		// The header is what shows a pull at the top, not the platform's overscroll glow.
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/** Shows the footer and lets a pull at the end load more, or hides it and stops that. */
	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		if (enable) {
			mFooterContent.setVisibility(View.VISIBLE);
			// Resets the hint even if a load was marked busy.
			setFooterState(STATE_NORMAL);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/** Ends a refresh: the header goes back to its normal hint and closes. */
	public void stopRefresh() {
		if (mHeaderState == STATE_BUSY) {
			// The state is set first, so that resetHeaderHeight aims for 0 rather than the content
			// height.
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	/** Ends a load: the footer goes back to its normal hint. */
	public void stopLoadMore() {
		if (mFooterState == STATE_BUSY) {
			// Only the hint changes; the pull itself was already reset when the finger lifted.
			setFooterState(STATE_NORMAL);
		}
	}

	/** The text shown after the header's last-update label. */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a gesture whose down event never reached this view.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down the screen.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// Only at the top, and when opening or already open. A 36-pixel move changes the
				// height by 36 / 1.8 = 20 pixels.
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				// Keep the growing header at the top of the list.
				setSelection(0);
			} else if (mPullLoadEnable && getLastVisiblePosition() == getCount() - 1
					&& (getFooterPull() > 0 || deltaY < 0)) {
				// Subtracting means an upward move, with a negative delta, grows the pull: a move
				// of -90 adds 50.
				setFooterPull(getFooterPull() - (int) (deltaY / OFFSET_RADIO));
			}
			break;
		default:
			// Up or cancel: the gesture ends here, and with it at most one refresh or load.
			mLastY = -1;
			// Any release at the top closes the header, or settles a busy one at its content
			// height.
			if (getFirstVisiblePosition() == 0) {
				if (mHeaderState == STATE_READY) {
					setHeaderState(STATE_BUSY);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			// getCount includes the header and footer rows, so count minus 1 is the footer row
			// being on screen.
			if (mPullLoadEnable && getLastVisiblePosition() == getCount() - 1) {
				if (mFooterState == STATE_READY) {
					setFooterState(STATE_BUSY);
					if (mListViewListener != null) {
						mListViewListener.onLoadMore();
					}
				}
				resetFooterPull();
			}
			break;
		}
		// The list still gets the event for its own scrolling and clicks.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// Each frame applies the scroller's current value until it ends; postInvalidate asks for
		// the next frame.
		if (mHeaderScroller.computeScrollOffset()) {
			setHeaderVisibleHeight(mHeaderScroller.getCurrY());
			postInvalidate();
		}
		if (mFooterScroller.computeScrollOffset()) {
			setFooterPull(mFooterScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		mHeaderView.getLayoutParams().height = height;
		mHeaderView.requestLayout();
		if (mHeaderState != STATE_BUSY) {
			// Example: with content height 60, a height of 61 is ready and 60 is normal. A busy
			// header keeps its state while it is animated.
			setHeaderState(height > mHeaderHeight ? STATE_READY : STATE_NORMAL);
		}
	}

	/** Closes the header, or while refreshing brings it back to its content's height. */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		// Example: busy at height 120 with content height 60 animates by -60 to 60. When not busy,
		// it animates all the way to 0.
		int target = mHeaderState == STATE_BUSY ? mHeaderHeight : 0;
		// There is nothing to do when already closed, or when busy and not taller than the
		// content.
		if (height == 0 || (mHeaderState == STATE_BUSY && height <= mHeaderHeight)) {
			return;
		}
		mHeaderScroller.startScroll(0, height, 0, target - height, SCROLL_DURATION);
		invalidate();
	}

	private void setHeaderState(int state) {
		// A repeat returns early, so that the arrow and hint are not reset on every move.
		if (state == mHeaderState) {
			return;
		}
		mHeaderArrow.setVisibility(state == STATE_BUSY ? View.INVISIBLE : View.VISIBLE);
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		mHeaderProgressBar.setVisibility(state == STATE_BUSY ? View.VISIBLE : View.INVISIBLE);
		// The hint reads pull to refresh, release to refresh, or loading, by state.
		mHeaderHint.setText(state == STATE_NORMAL ? "下拉刷新"
				: state == STATE_READY ? "松开刷新数据" : "正在加载...");
		mHeaderState = state;
	}

	private int getFooterPull() {
		// The bottom margin is the pull distance: the footer row grows by it.
		return ((ViewGroup.MarginLayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterPull(int pull) {
		if (pull < 0) {
			pull = 0;
		}
		((ViewGroup.MarginLayoutParams) mFooterContent.getLayoutParams()).bottomMargin = pull;
		mFooterContent.requestLayout();
		if (mFooterState != STATE_BUSY) {
			// The threshold is mLoadMoreDelta; a busy footer keeps its state while the margin
			// changes.
			setFooterState(pull > mLoadMoreDelta ? STATE_READY : STATE_NORMAL);
		}
	}

	private void resetFooterPull() {
		int pull = getFooterPull();
		if (pull > 0) {
			// Animates the margin from its current value down to 0.
			mFooterScroller.startScroll(0, pull, 0, -pull, SCROLL_DURATION);
			invalidate();
		}
	}

	private void setFooterState(int state) {
		// No early return for a repeated state, so calling this always rewrites the footer's
		// views.
		mFooterProgressBar.setVisibility(state == STATE_BUSY ? View.VISIBLE : View.INVISIBLE);
		mFooterHint.setVisibility(state == STATE_BUSY ? View.INVISIBLE : View.VISIBLE);
		mFooterHint.setText(state == STATE_READY ? "松开载入更多" : "查看更多");
		mFooterState = state;
	}
}
