package com.bralevia.common.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.bralevia.common.listview.CustomScrollViewCallbacks;
import com.bralevia.common.listview.ScrollState;
import com.bralevia.common.listview.Scrollable;

/**
 * ScrollView that reports its scrolling to a CustomScrollViewCallbacks: every change of scrollY,
 * and when a touch ends UP if the content was scrolled further down (it moved up, scrollY grew),
 * DOWN if it was scrolled back towards the top, STOP if it did not move.
 */
public class CustomScrollView extends ScrollView implements Scrollable {

	private CustomScrollViewCallbacks mCallbacks;

	private int mScrollYAtDown;
	private boolean mFirstScroll;
	private boolean mDragging;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setScrollViewCallbacks(CustomScrollViewCallbacks listener) {
		mCallbacks = listener;
	}

	@Override
	public int getCurrentScrollY() {
		return getScrollY();
	}

	@Override
	public void scrollVerticallyTo(int y) {
		scrollTo(0, y);
	}

	/**
	 * Part of Scrollable. This view hands no touches on to a parent, so there is nothing to keep.
	 */
	@Override
	public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mCallbacks != null) {
			mCallbacks.onScrollChanged(t, mFirstScroll, mDragging);
		}
		mFirstScroll = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mScrollYAtDown = getScrollY();
			mFirstScroll = true;
			mDragging = true;
			if (mCallbacks != null) {
				mCallbacks.onDownMotionEvent();
			}
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
			ScrollState state = ScrollState.STOP;
			if (getScrollY() > mScrollYAtDown) {
				state = ScrollState.UP;
			} else if (getScrollY() < mScrollYAtDown) {
				state = ScrollState.DOWN;
			}
			if (mCallbacks != null) {
				mCallbacks.onUpOrCancelMotionEvent(state);
			}
		}
		return handled;
	}
}
