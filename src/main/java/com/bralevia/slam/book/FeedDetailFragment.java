/*
 * Shows one feed item's title, description and image, read from the fragment arguments, below the
 * header bar of the hosting DashBoardActivity. On creation it shows a loading dialog; the timer
 * closes it after 1.5 seconds, or onDestroyView closes it sooner. The header height is taken from
 * the header itself or, when that is 0, from the toolbar height. Upward scrolls collapse the
 * header and downward scrolls restore it to that height. A nested AsyncTask can request the feed
 * detail over REST and report failures in message dialogs.
 */
package com.bralevia.slam.book;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.listview.CustomScrollViewCallbacks;
import com.bralevia.common.listview.ScrollState;
import com.bralevia.common.loader.ImageLoader;
import com.bralevia.common.scrollview.CustomScrollView;

import java.net.ConnectException;

import org.json.JSONObject;

public class FeedDetailFragment extends Fragment {

	public static final String TAG = FeedDetailFragment.class.getSimpleName();
	private Context context = null;
	private CustomScrollView mScrollView = null;
	private LinearLayout mHeaderView = null;
	/**
	 * Header height restored on a downward scroll. onCreateView sets it from the header's current
	 * height, or from the toolbar height when the header reports 0.
	 */
	private int height = 0;
	/**
	 * Base prefix; the feeds_img argument is appended to it to form the image URL.
	 */
	private static final String FEED_IMAGE_URL = "http://app-server.example/ws/v2/feeds/";
	/**
	 * Created in onCreateView before the timer starts, because both onFinish and onDestroyView
	 * dereference it.
	 */
	private ProgressDialog pdDummy;
	// Dismisses the placeholder loading dialog after 1.5 seconds
	CountDownTimer mDummyDialogTimer = new CountDownTimer(1500, 1500) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			// The isShowing check makes a late finish do nothing if the dialog was already closed.
			if (pdDummy.isShowing()) {
				pdDummy.dismiss();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View V = inflater.inflate(R.layout.fragment_feed_detail, container, false);
		context = getActivity();
		mScrollView = (CustomScrollView) V.findViewById(R.id.svMain);
		mScrollView.setScrollViewCallbacks(new CustomScrollViewCallbacks() {
			@Override
			public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
				// The last child holds the content; diff is its bottom minus the visible bottom
				// edge. For example, child bottom 2000, top 0, view height 800 and scrollY 1200
				// give 2000 - (800 + 1200 + 0) = 0.
				View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);
				// Calculate the scrolldiff
				int diff = (view.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY() + view.getTop()));
				// if diff is zero, then the bottom has been reached
				if (diff == 0) {
					Log.d(TAG, "MyScrollView: Bottom has been reached");
				}
			}

			@Override
			public void onDownMotionEvent() {
			}

			@Override
			public void onUpOrCancelMotionEvent(ScrollState scrollState) {
				// Both animations start from the header's current height, so an interrupted
				// animation continues from where it stopped. Scroll states other than UP and DOWN
				// leave the header alone.
				if (scrollState == ScrollState.UP) {
					Utility.animateHeight(mHeaderView, mHeaderView.getHeight(), 0, 500);
				} else if (scrollState == ScrollState.DOWN) {
					Utility.animateHeight(mHeaderView, mHeaderView.getHeight(), height, 500);
				}
			}
		});
		// refreshToolbarHeight runs before getToolbarHeight below, which supplies the fallback
		// header height.
		LoginSlambook mLogin = new LoginSlambook(context);
		mLogin.refreshToolbarHeight();
		pdDummy = new ProgressDialog(context);
		pdDummy.setMessage(getString(R.string.msg_loading));
		pdDummy.show();
		mDummyDialogTimer.start();
		// The header is in the activity's layout, not the fragment's, so the host must be a
		// DashBoardActivity or the cast fails.
		mHeaderView = (LinearLayout) ((DashBoardActivity)context).findViewById(R.id.header);
		if (mHeaderView.getHeight() != 0) {
			height = mHeaderView.getHeight();
		} else {
			height = mLogin.getToolbarHeight();
		}
		// This reads the same height as the check above, so the open animation runs exactly when
		// height came from the toolbar.
		if (mHeaderView.getHeight() == 0) {
			Utility.animateHeight(mHeaderView, 0, height, 500);
		}
		// With no arguments bundle, the text views get empty text and the image URL is the bare
		// prefix.
		String feedTitle = "";
		String feedDesc = "";
		String feedImage = "";
		if (getArguments() != null) {
			getArguments().getString("feeds_id");
			feedTitle = getArguments().getString("feeds_title");
			feedDesc = getArguments().getString("feeds_desc");
			feedImage = getArguments().getString("feeds_img");
			getArguments().getString("created_date");
		}
		TextView tvFeedDetailTitle = (TextView) V.findViewById(R.id.tvFeedDetailTitle);
		tvFeedDetailTitle.setText(feedTitle);
		TextView tvFeedDetailDesc = (TextView) V.findViewById(R.id.tvFeedDetailDesc);
		tvFeedDetailDesc.setText(feedDesc);
		ImageLoader mImageLoader = new ImageLoader(context);
		ImageView ivFeedDetailImage = (ImageView) V.findViewById(R.id.ivFeedDetailImage);
		mImageLoader.DisplayImage(FEED_IMAGE_URL + feedImage, ivFeedDetailImage);
		return V;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Leaving within the 1.5 s closes the dialog with the screen.
		mDummyDialogTimer.cancel();
		pdDummy.dismiss();
	}

	/**
	 * The constructor builds the request URL. onPreExecute shows a non-cancelable dialog,
	 * doInBackground runs the request on an extra thread and waits for it, and onPostExecute
	 * closes the dialog and maps errorCode to a message.
	 */
	private class getFeedDetails extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mLoader;
		private String result;
		/**
		 * Stays SUCCESS unless the worker reads an "errorcode" (optInt gives 0 when it is absent)
		 * or catches an exception.
		 */
		private int errorCode = ErrorCode.SUCCESS;
		private String dataURL;

		public getFeedDetails(String feedId) {
			dataURL = RestApi.getFeedDetail(feedId).toString();
			Log.e(TAG, "dataURL => " + dataURL);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoader = new ProgressDialog(context);
			mLoader.setMessage(getString(R.string.msg_loading));
			mLoader.setCancelable(false);
			mLoader.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mLoader.dismiss();
			// SUCCESS and NO_RECORD_FOUND show nothing, and any code not listed below is also
			// passed over without a dialog.
			if (errorCode != ErrorCode.SUCCESS && errorCode != ErrorCode.NO_RECORD_FOUND) {
				if (errorCode == ErrorCode.INVALID_KEY) {
					new MessageDialog(context, R.string.msg_not_authorize);
				} else if (errorCode == ErrorCode.TRY_AGAIN) {
					new MessageDialog(context, R.string.msg_try_again);
				} else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
					new MessageDialog(context, R.string.msg_request_timeout);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							result = Utility.getDataFromURL(dataURL);
							// When the response fails isNotNull, errorCode keeps its SUCCESS
							// default.
							if (Utility.isNotNull(result)) {
								Log.e(TAG, "result=> " + result);
								JSONObject objRes = null;
								objRes = new JSONObject(result);
								errorCode = objRes.optInt("errorcode");
								if (errorCode == ErrorCode.SUCCESS) {
									objRes.getJSONArray("data");
								}
							}
						} catch (ConnectException e) {
							// A ConnectException is reported as a timeout. Any other exception,
							// including a JSON parse error, is reported as TRY_AGAIN.
							errorCode = ErrorCode.REQUEST_TIMEOUT;
							e.printStackTrace();
						} catch (Exception e) {
							errorCode = ErrorCode.TRY_AGAIN;
							e.printStackTrace();
						}
					}
				});
				th.start();
				// join blocks the background thread until the request ends, so the errorCode
				// written by the worker is visible in onPostExecute.
				th.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
