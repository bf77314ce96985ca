/*
 * Callbacks for scroll position changes, a touch going down, and its release.
 */
package com.bralevia.common.listview;

public interface CustomScrollViewCallbacks {
    void onScrollChanged(int currentY, boolean firstScroll, boolean dragging);
    void onDownMotionEvent();
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
