/*
 * A view that reports and sets vertical scroll and accepts CustomScrollViewCallbacks.
 */
package com.bralevia.common.listview;

import android.view.ViewGroup;

public interface Scrollable {
    int getCurrentScrollY();
    void scrollVerticallyTo(int y);
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);
    void setScrollViewCallbacks(CustomScrollViewCallbacks listener);
}
