package com.bralevia.common.tooltips;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A hint shown by ToolTipLayout next to an anchor view: the content view plus a pointer towards
 * the anchor. The gravity says on which side of the anchor the hint sits: TOP above it, BOTTOM
 * below it, LEFT or RIGHT beside it.
 */
public class ToolTip {

	private final View mAnchor;
	private final int mGravity;
	private final LinearLayout mView;
	private final ToolTipPointerView mPointer;
	private boolean mDismissOnTouch = false;

	private ToolTip(Builder builder) {
		mAnchor = builder.mAnchor;
		mGravity = builder.mGravity;

		// The pointer gets the same gravity: its base lies on that edge and it points the other
		// way, at the anchor.
		mPointer = new ToolTipPointerView(builder.mContext, builder.mColor, builder.mGravity);
		LinearLayout.LayoutParams pointerParams = new LinearLayout.LayoutParams(
				builder.mPointerSize, builder.mPointerSize);

		mView = new LinearLayout(builder.mContext);
		if (isVertical()) {
			// The content keeps its own LayoutParams, so its gravity aligns it across the
			// layout's width; ToolTipLayout puts the pointer under or over the anchor.
			mView.setOrientation(LinearLayout.VERTICAL);
			pointerParams.gravity = Gravity.LEFT;
			if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
				addContent(builder.mContentView);
				mView.addView(mPointer, pointerParams);
			} else {
				mView.addView(mPointer, pointerParams);
				addContent(builder.mContentView);
			}
		} else {
			mView.setOrientation(LinearLayout.HORIZONTAL);
			pointerParams.gravity = Gravity.CENTER_VERTICAL;
			if ((mGravity & Gravity.LEFT) == Gravity.LEFT) {
				addContent(builder.mContentView);
				mView.addView(mPointer, pointerParams);
			} else {
				mView.addView(mPointer, pointerParams);
				addContent(builder.mContentView);
			}
		}
	}

	private void addContent(View content) {
		if (content != null) {
			mView.addView(content);
		}
	}

	/**
	 * Whether a touch on the hint removes it. It is read at the time of the touch, so it may be
	 * set after the hint has been added.
	 */
	public void setDismissOnTouch(boolean dismissOnTouch) {
		mDismissOnTouch = dismissOnTouch;
	}

	boolean isDismissOnTouch() {
		return mDismissOnTouch;
	}

	View getAnchor() {
		return mAnchor;
	}

	int getGravity() {
		return mGravity;
	}

	/**
	 * TOP and BOTTOM hints span the width of the layout; LEFT and RIGHT ones wrap their content.
	 */
	boolean isVertical() {
		int vertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
		return vertical == Gravity.TOP || vertical == Gravity.BOTTOM;
	}

	View getView() {
		return mView;
	}

	View getPointer() {
		return mPointer;
	}

	public static class Builder {
		private final Context mContext;
		private View mAnchor;
		private int mColor;
		private int mGravity = Gravity.TOP;
		private int mPointerSize;
		private View mContentView;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder anchor(View anchor) {
			mAnchor = anchor;
			return this;
		}

		public Builder color(int color) {
			mColor = color;
			return this;
		}

		public Builder gravity(int gravity) {
			mGravity = gravity;
			return this;
		}

		/**
		 * Width and height of the pointer, in px.
		 */
		public Builder pointerSize(int pointerSize) {
			mPointerSize = pointerSize;
			return this;
		}

		public Builder contentView(View contentView) {
			mContentView = contentView;
			return this;
		}

		public ToolTip build() {
			return new ToolTip(this);
		}
	}
}
