package com.bralevia.common.tooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent overlay that shows ToolTips next to their anchors. It lets touches outside the hints
 * through to the views below.
 */
public class ToolTipLayout extends FrameLayout {

	private List<ToolTip> mToolTips = new ArrayList<ToolTip>();

	public ToolTipLayout(Context context) {
		super(context);
	}

	public ToolTipLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addTooltip(final ToolTip toolTip) {
		View view = toolTip.getView();
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!toolTip.isDismissOnTouch()) {
					return false;
				}
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					remove(toolTip);
				}
				return true;
			}
		});
		mToolTips.add(toolTip);
		addView(view, new LayoutParams(
				toolTip.isVertical() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Removes every hint; nothing happens when none is shown.
	 */
	public void dismiss() {
		for (ToolTip toolTip : new ArrayList<ToolTip>(mToolTips)) {
			remove(toolTip);
		}
	}

	private void remove(ToolTip toolTip) {
		mToolTips.remove(toolTip);
		removeView(toolTip.getView());
	}

	/**
	 * Places each hint beside its anchor, with the pointer at the middle of the anchor's side.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int[] origin = new int[2];
		getLocationInWindow(origin);
		int[] location = new int[2];

		for (ToolTip toolTip : mToolTips) {
			View anchor = toolTip.getAnchor();
			if (anchor == null) {
				continue;
			}
			anchor.getLocationInWindow(location);
			int anchorLeft = location[0] - origin[0];
			int anchorTop = location[1] - origin[1];
			int anchorCenterX = anchorLeft + anchor.getWidth() / 2;
			int anchorCenterY = anchorTop + anchor.getHeight() / 2;

			View view = toolTip.getView();
			View pointer = toolTip.getPointer();
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			int x;
			int y;
			if (toolTip.isVertical()) {
				x = 0;
				if ((toolTip.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
					y = anchorTop - height;
				} else {
					y = anchorTop + anchor.getHeight();
				}
			} else {
				y = anchorCenterY - height / 2;
				if ((toolTip.getGravity() & Gravity.LEFT) == Gravity.LEFT) {
					x = anchorLeft - width;
				} else {
					x = anchorLeft + anchor.getWidth();
				}
			}
			view.layout(x, y, x + width, y + height);

			if (toolTip.isVertical()) {
				// The pointer sits in its row at the anchor's centre.
				int pointerLeft = anchorCenterX - pointer.getWidth() / 2 - x;
				pointer.layout(pointerLeft, pointer.getTop(), pointerLeft + pointer.getWidth(),
						pointer.getBottom());
			}
		}
	}
}
