package com.bralevia.common.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView that reports its scrolling to a CustomScrollViewCallbacks. When a touch ends it reports
 * UP if the list was scrolled further down (the rows moved up, scrollY grew), DOWN if it was
 * scrolled back towards the top, and STOP if it did not move.
 */
public class CustomListView extends ListView implements Scrollable {

	private CustomScrollViewCallbacks mCallbacks;

	// Heights of the rows seen so far, by position; a ListView has no scrollY of its own.
	private SparseIntArray mChildHeights = new SparseIntArray();
	private int mScrollY;
	private int mScrollYAtDown;
	private boolean mFirstScroll;
	private boolean mDragging;

	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setScrollViewCallbacks(CustomScrollViewCallbacks listener) {
		mCallbacks = listener;
	}

	@Override
	public int getCurrentScrollY() {
		return computeScrollY();
	}

	@Override
	public void scrollVerticallyTo(int y) {
		View first = getChildAt(0);
		if (first == null || first.getHeight() == 0) {
			return;
		}
		int rowHeight = first.getHeight();
		setSelectionFromTop(y / rowHeight, -(y % rowHeight));
	}

	/**
	 * Part of Scrollable. This view hands no touches on to a parent, so there is nothing to keep.
	 */
	@Override
	public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
	}

	/**
	 * AbsListView calls this each time the rows move.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int scrollY = computeScrollY();
		if (scrollY == mScrollY) {
			return;
		}
		mScrollY = scrollY;
		if (mCallbacks != null) {
			mCallbacks.onScrollChanged(scrollY, mFirstScroll, mDragging);
		}
		mFirstScroll = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mScrollYAtDown = computeScrollY();
			mFirstScroll = true;
			mDragging = true;
			if (mCallbacks != null) {
				mCallbacks.onDownMotionEvent();
			}
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
			int scrollY = computeScrollY();
			ScrollState state = ScrollState.STOP;
			if (scrollY > mScrollYAtDown) {
				state = ScrollState.UP;
			} else if (scrollY < mScrollYAtDown) {
				state = ScrollState.DOWN;
			}
			if (mCallbacks != null) {
				mCallbacks.onUpOrCancelMotionEvent(state);
			}
		}
		return handled;
	}

	/**
	 * The height of the rows above the first visible one plus how far that one is scrolled out.
	 * A row above that was never laid out counts as high as the first visible row.
	 */
	private int computeScrollY() {
		View first = getChildAt(0);
		if (first == null) {
			return 0;
		}
		int firstPosition = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			mChildHeights.put(firstPosition + i, getChildAt(i).getHeight());
		}
		int dividerHeight = getDividerHeight();
		int scrollY = getPaddingTop() - first.getTop();
		for (int position = 0; position < firstPosition; position++) {
			scrollY += mChildHeights.get(position, first.getHeight()) + dividerHeight;
		}
		return scrollY;
	}
}
