package com.bralevia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bralevia.common.listview.CustomListView;
import com.bralevia.common.listview.CustomScrollViewCallbacks;
import com.bralevia.common.listview.ScrollState;
import com.bralevia.common.listview.Scrollable;
import com.bralevia.common.scrollview.CustomScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The scroll-direction rule the feed, feed detail and invite lists rest on: when a drag ends, UP
 * (the header collapses) if the content went further down the list, DOWN (the header comes back) if
 * it went back towards the top, STOP if it did not move.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollViewsTest {

	@Test
	public void aDragEndsUpWhenTheContentScrolledOnDownWhenItCameBackAndStopWhenItStayed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		CustomScrollView scrollView = new CustomScrollView(activity);
		View tall = new View(activity);
		tall.setMinimumHeight(3000);
		scrollView.addView(tall, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3000));
		assertDirections(activity, scrollView);

		CustomListView listView = new CustomListView(activity);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 100; i++) {
			rows.add("row " + i);
		}
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		assertDirections(activity, listView);
	}

	private static <V extends View & Scrollable> void assertDirections(Activity activity, V view) {
		// a list view takes touches only while attached to a window
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		final List<ScrollState> ends = new ArrayList<ScrollState>();
		view.setScrollViewCallbacks(new CustomScrollViewCallbacks() {
			@Override
			public void onScrollChanged(int currentY, boolean firstScroll, boolean dragging) {
			}

			@Override
			public void onDownMotionEvent() {
			}

			@Override
			public void onUpOrCancelMotionEvent(ScrollState scrollState) {
				ends.add(scrollState);
			}
		});

		drag(view, 700, 100);
		int down = view.getCurrentScrollY();
		assertTrue(view.getClass().getSimpleName() + " did not scroll", down > 0);
		drag(view, 200, 500);
		assertTrue(view.getCurrentScrollY() < down);
		drag(view, 400, 400);
		assertEquals(view.getClass().getSimpleName(), Arrays.asList(ScrollState.UP, ScrollState.DOWN, ScrollState.STOP),
				ends);
	}

	/** A finger put down at fromY, moved slowly to toY and lifted. */
	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			float y = fromY + (toY - fromY) * i / 10;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
