/*
 * Builds the dashboard's feed tab. On creation it fetches one server response holding both friend
 * notifications and feed items, parses them into the two shared lists on a worker thread, then
 * inflates one row per item into a vertical layout, with a heading row before each list. Scrolling
 * up collapses the hosting activity's header and scrolling down restores it to a remembered
 * height. Tapping a notification routes by its type code to a detail fragment or to a Facebook app
 * request dialog, and tapping a feed opens its detail fragment. Removing a notification calls the
 * server, clears every row and refetches both lists.
 */
package com.bralevia.slam.book.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.bralevia.common.CircleTransform;
import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.listview.CustomScrollViewCallbacks;
import com.bralevia.common.listview.ScrollState;
import com.bralevia.common.loader.ImageLoader;
import com.bralevia.common.loader.ImageLoaderCircle;
import com.bralevia.common.objects.FeedList;
import com.bralevia.common.objects.NotificationList;
import com.bralevia.common.scrollview.CustomScrollView;
import com.bralevia.slam.book.DashBoardActivity;
import com.bralevia.slam.book.FeedDetailFragment;
import com.bralevia.slam.book.MySlambookDetail;
import com.bralevia.slam.book.R;
import com.bralevia.slam.book.SlamsFilledByMeDetail;
import com.squareup.picasso.Picasso;

import java.net.ConnectException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Tab showing the friends' notifications and the Slambook feeds
 * */
public class FeedTab extends Fragment {

	public static final String TAG = FeedTab.class.getSimpleName();
	/**
	 * Receives every row. Rows are only ever appended here, and the layout is emptied only after a
	 * successful notification deletion.
	 */
	private LinearLayout llFeed;
	private CustomScrollView mScrollView;

	// Context variable for current activity
	private Context context;

	// Header height used for the show/hide animation
	private int height;

	// Login helper
	private LoginSlambook mLogin;

	// Feeds list
	private ArrayList<FeedList> feedList = new ArrayList<FeedList>();
	// Notification list
	private ArrayList<NotificationList> notifList = new ArrayList<NotificationList>();
	private ImageLoader mImageLoader;
	/**
	 * Belongs to the hosting DashBoardActivity, not to this fragment's view; its height is
	 * animated between 0 and height.
	 */
	private LinearLayout mHeaderView;

	/**
	 * A Facebook user id goes between the prefix and the postfix to form a profile picture URL,
	 * e.g. prefix + "123" + "/picture".
	 */
	private static final String FB_IMAGE_URL_PREFIX = "https://graph.facebook.com/";
	private static final String FB_IMAGE_URL_POSTFIX = "/picture";
	/**
	 * Image names from the feed response are appended to this base as they are, with no encoding.
	 */
	private static final String FEED_IMAGE_URL = "http://api.example/ws/v2/feeds/";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires the host to be a DashBoardActivity, because context is cast to it below; any
		// other host throws ClassCastException.
		View V = inflater.inflate(R.layout.tab_my_feed, container, false);

		// Getting the current context
		context = getActivity();

		llFeed = (LinearLayout) V.findViewById(R.id.llFeed);

		mLogin = new LoginSlambook(context);
		mLogin.refreshToolbarHeight();
		mImageLoader = new ImageLoader(context);
		mImageLoader.clearCache();

		mScrollView = (CustomScrollView) V.findViewById(R.id.svLL);

		// getting the dashboard header view
		DashBoardActivity db = (DashBoardActivity) context;
		((DashBoardActivity) context).getSupportActionBar().setTitle("Slambook");

		mHeaderView = (LinearLayout) db.findViewById(R.id.header);

		// A laid-out header keeps its measured height. A zero height, whether collapsed or not yet
		// measured, falls back to the toolbar height held by the login helper.
		if (mHeaderView.getHeight() != 0) {
			height = mHeaderView.getHeight();

		} else {
			height = mLogin.getToolbarHeight();
		}

		// If the header is collapsed it is expanded over 500 ms, so the tab always opens with the
		// header visible.
		if (mHeaderView.getHeight() == 0) {
			Utility.animateHeight(mHeaderView, 0, height, 500);
		}

		mScrollView.setScrollViewCallbacks(new CustomScrollViewCallbacks() {

			@Override
			public void onUpOrCancelMotionEvent(ScrollState scrollState) {

				// Only the direction at finger-up or cancel matters. Each animation starts from
				// the header's current height, so an animation that was interrupted continues from
				// where it stopped.
				if (scrollState == ScrollState.UP) {

					Utility.animateHeight(mHeaderView, mHeaderView.getHeight(),
							0, 500);

				} else if (scrollState == ScrollState.DOWN) {

					Utility.animateHeight(mHeaderView, mHeaderView.getHeight(),
							height, 500);
				}
			}

			@Override
			public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

			}

			@Override
			public void onDownMotionEvent() {

			}

		});

		CommonClass CC = new CommonClass(context);
		// Without connectivity no task runs and the layout stays empty apart from the dialog.
		if (CC.isOnline()) {
			new GetFeedList().execute();
		} else {
			new MessageDialog(context, getString(R.string.msg_no_internet));
		}

		return V;
	}

	/**
	 * Position 0 builds the heading row, and position n ≥ 1 shows notifList index n-1. Callers
	 * therefore loop from 0 to size inclusive; three notifications produce four rows.
	 */
	private View addNotificationView(int position) {

		View v = null;

		if (position == 0) {
			
			v = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.custom_cell, null);
			TextView tvCellName = (TextView) v.findViewById(R.id.tvCellName);
			tvCellName.setText("Friends' Feeds");
			Animation lr = AnimationUtils.loadAnimation(context,
					R.anim.anim_left_to_right);
			tvCellName.startAnimation(lr);

		} else {

			position -= 1;

			v = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.custom_notif_item, null);

			TextView tvNotifText = (TextView) v.findViewById(R.id.tvNotifText);
			ImageView ivNotifImage = (ImageView) v
					.findViewById(R.id.ivNotifImage);

			TextView ivRemove = (TextView) v.findViewById(R.id.ivRemove);

			Typeface font = Typeface.createFromAsset(context.getAssets(),
					"fontawesome-webfont.ttf");
			// set typeface to actual TextViews
			ivRemove.setTypeface(font);

			// The final copy lets the anonymous listeners use the index. They read notifList when
			// tapped, so they see the list as it is at tap time, not as it was when the row was
			// built.
			final int notifIndex = position;

			ivRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new DeleteNotification(
							notifList.get(notifIndex).getNotifId()).execute();
				}
			});

			ImageLoaderCircle imgLoader = new ImageLoaderCircle(context);

			// A null or empty Facebook id shows the launcher icon instead of a profile picture.
			if (notifList.get(notifIndex).getUserFbId() != null
					&& !notifList.get(notifIndex).getUserFbId().equals("")) {
				Picasso.with(context)
			    .load(FB_IMAGE_URL_PREFIX
						+ notifList.get(notifIndex).getUserFbId()
						+ FB_IMAGE_URL_POSTFIX)
			    .transform(new CircleTransform(context))
			    .into(ivNotifImage);

			} else {
				// getResources throws when the fragment is detached, so the fallback icon is set
				// only while the fragment is added.
				if (isAdded()) {
					ivNotifImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_launcher));
				}
			}

			tvNotifText.setText(notifList.get(notifIndex).getNotifText());

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Type "s" opens MySlambookDetail with the friend id, full name and thanks
					// flag. Type "j" sends an app request to the user's Facebook id when one
					// exists. Type "w" opens SlamsFilledByMeDetail with an empty name. Other codes
					// do nothing, and trim tolerates surrounding whitespace.
					if (notifList.get(notifIndex).getNotifType().trim()
							.equals("s")) {

						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						MySlambookDetail fragRequestDetails = new MySlambookDetail();
						Bundle args = new Bundle();
						args.putString("user_id", notifList.get(notifIndex)
								.getFriendId());
						args.putString("user_name", notifList
								.get(notifIndex).getFriendFirstName()
								+ " "
								+ notifList.get(notifIndex)
										.getFriendLastName());
						args.putBoolean("thanks", notifList.get(notifIndex).getThanks());
						fragRequestDetails.setArguments(args);
						transaction.replace(R.id.framelayout,
								fragRequestDetails);
						// The back stack entry lets Back return to this tab; the tab's view is
						// rebuilt and the feed fetched again.
						transaction.addToBackStack(null);
						transaction.commit();

					} else if (notifList.get(notifIndex).getNotifType().trim()
							.equals("j")) {

						if (notifList.get(notifIndex).getUserFbId() != null
								&& !notifList.get(notifIndex).getUserFbId()
										.equals("")) {
							sendRequest(notifList.get(notifIndex).getUserFbId());
						}
					} else if (notifList.get(notifIndex).getNotifType().trim()
							.equals("w")) {

						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						SlamsFilledByMeDetail fragRequestDetails = new SlamsFilledByMeDetail();
						Bundle args = new Bundle();
						args.putString("user_id", notifList.get(notifIndex)
								.getFriendId());
						args.putString("user_name", "");
						fragRequestDetails.setArguments(args);
						transaction.replace(R.id.framelayout,
								fragRequestDetails);
						transaction.addToBackStack(null);
						transaction.commit();

					}
				}
			});

			// Applying the list animations
			Animation lr = AnimationUtils.loadAnimation(context,
					R.anim.anim_left_to_right);
			tvNotifText.startAnimation(lr);
			ivNotifImage.startAnimation(lr);
		}

		return v;
	}

	/*
	 * *Function for constructing the feeds view
	 * */
	private View addFeedsView(int position) {

		View v = null;

		// Uses the same heading-at-0 scheme as addNotificationView, so position n ≥ 1 shows
		// feedList index n-1.
		if (position == 0) {
			
			v = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.custom_cell, null);
			TextView tvCellName = (TextView) v.findViewById(R.id.tvCellName);
			tvCellName.setText("Slambook Feeds");
			
			Animation lr = AnimationUtils.loadAnimation(context, R.anim.anim_left_to_right);
			tvCellName.startAnimation(lr);
			
		} else {

			position -= 1;

			// feed custom view
			v = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.custom_feed_item, null);

			TextView tvFeedTitle = (TextView) v
					.findViewById(R.id.tvFeedTitle);
			TextView tvFeedDesc = (TextView) v.findViewById(R.id.tvFeedDesc);
			TextView tvFeedDate = (TextView) v.findViewById(R.id.tvFeedDate);

			ImageView ivFeedImage = (ImageView) v
					.findViewById(R.id.ivFeedImage);
			
			// Picasso loads asynchronously, so the row is returned before its image arrives.
			Picasso.with(context)
		    .load(FEED_IMAGE_URL + feedList.get(position).getFeedImage())
		    .into(ivFeedImage);

			tvFeedTitle.setText(feedList.get(position).getFeedTitle());
			tvFeedDesc.setText(feedList.get(position).getFeedDesc());
			tvFeedDate.setText(feedList.get(position).getCreatedDate());

			// Captured for the click listener, which reads feedList at tap time.
			final int feedPosition = position;

			
			/*
			 * Opens the feed detail on click
			 * */
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Passes every displayed field, so the detail fragment can render without
					// another request.
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					FeedDetailFragment fragFeedDetails = new FeedDetailFragment();
					Bundle b = new Bundle();
					b.putString("feeds_id", feedList.get(feedPosition)
							.getFeedId());
					b.putString("feeds_title", feedList.get(feedPosition)
							.getFeedTitle());
					b.putString("feeds_desc", feedList.get(feedPosition)
							.getFeedDesc());
					b.putString("feeds_img", feedList.get(feedPosition)
							.getFeedImage());
					b.putString("created_date", feedList.get(feedPosition)
							.getCreatedDate());
					fragFeedDetails.setArguments(b);
					transaction.replace(R.id.framelayout, fragFeedDetails);
					transaction.addToBackStack(null);
					transaction.commit();

				}
			});

			// Applying the list animations
			Animation lr = AnimationUtils.loadAnimation(context,
					R.anim.anim_left_to_right);
			tvFeedTitle.startAnimation(lr);
			tvFeedDesc.startAnimation(lr);
			tvFeedDate.startAnimation(lr);
		}

		return v;
	}

	/**
	 * Opens a Facebook requests dialog addressed to one id, using the active session. The message
	 * names the current user, and the data payload is a JSON object carrying the sender's user id.
	 */
	public void sendRequest(String fbid) {

		Bundle params = new Bundle();
		params.putString("message", (mLogin.getUserName() + " "
				+ "invites you to feel SlamBook."));
		params.putString("data", "{\"sender_id\":\"" + mLogin.getUserId()
				+ "\"}");
		params.putString("to", fbid);

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				context, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {

						// A cancellation shows the cancel toast and any other error shows "Network
						// Error". A completed dialog with no "request" id also counts as
						// cancelled, as when the dialog is closed without sending.
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(
										context,
										getString(R.string.msg_request_sent_cancel),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "Network Error",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							final String requestId = values.getString("request");
							if (requestId != null) {
								Toast.makeText(
										context,
										getString(R.string.msg_request_sent_success),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										context,
										getString(R.string.msg_request_sent_cancel),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}).build();
		requestsDialog.show();
	}

	/*
	 * Runnable loading a feed image
	 */
	class LoadImages implements Runnable {

		int position;
		ImageView ivFeedImage;

		public LoadImages(int position, ImageView ivFeedImage) {
			this.position = position;
			this.ivFeedImage = ivFeedImage;
		}

		@Override
		public void run() {
			// Reads feedList when run, not when constructed, so position must still be valid for
			// the list at that moment.
			Picasso.with(context)
		    .load(FEED_IMAGE_URL + feedList.get(position).getFeedImage())
		    .into(ivFeedImage);
		}
	}

	/*
	 * *Asynctask loading the feed and notification lists
	 */
	private class GetFeedList extends AsyncTask<Void, Void, Void> {

		private ProgressDialog mLoader;
		private String result;
		private String dataURL;
		/**
		 * Starts at SUCCESS. If the response is null or empty, nothing is parsed and onPostExecute
		 * adds rows from whatever the lists already hold.
		 */
		private int errorCode = ErrorCode.SUCCESS;

		public GetFeedList() {
			// Runs on the calling thread, so the URL is fixed to the user id at construction time.
			String userId = String.valueOf(mLogin.getUserId());
			dataURL = RestApi.getFeedList(userId).toString();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
			mLoader = new ProgressDialog(context);
			mLoader.setMessage(getString(R.string.msg_loading));
			mLoader.setCancelable(false);
			mLoader.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mLoader.dismiss();

			// With both lists non-empty, notifications come first and then feeds. With one list
			// non-empty, only that list is shown, each with its heading. With both empty, nothing
			// is added.
			if (errorCode == ErrorCode.SUCCESS) {

				/*
				 * Adding the array list content to parent linear
				 * layout
				 */
				if (feedList != null && feedList.size() > 0
						&& notifList != null && notifList.size() > 0) {

					for (int i = 0; i < notifList.size() + 1; i++) {
						llFeed.addView(addNotificationView(i));
					}

					for (int i = 0; i < feedList.size() + 1; i++) {
						llFeed.addView(addFeedsView(i));
					}
				} else if (feedList != null && feedList.size() > 0) {

					for (int i = 0; i < feedList.size() + 1; i++) {
						llFeed.addView(addFeedsView(i));
					}
				} else if (notifList != null && notifList.size() > 0) {

					for (int i = 0; i < notifList.size() + 1; i++) {
						llFeed.addView(addNotificationView(i));
					}
				}

			} else if (errorCode == ErrorCode.NO_RECORD_FOUND) {
				// Error 101 is ignored
			} else if (errorCode == ErrorCode.INVALID_KEY) {
				new MessageDialog(context, R.string.msg_not_authorize);
			} else if (errorCode == ErrorCode.TRY_AGAIN) {
				new MessageDialog(context, R.string.msg_try_again);
			} else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
				new MessageDialog(context, R.string.msg_request_timeout);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				// The network work runs on a separate thread that doInBackground joins. The
				// AsyncTask thread waits for it, and the fields and lists it writes are read in
				// onPostExecute only after join returns.
				Thread th = new Thread(new Runnable() {

					@Override
					public void run() {

						try {
							result = Utility.getDataFromURL(dataURL);

							if (Utility.isNotNull(result)) {

								JSONObject objRes = new JSONObject(result);

								// A missing "errorcode" field yields 0 from optInt.
								errorCode = objRes.optInt("errorcode");
								// Both lists are cleared for every parsed response, before the
								// code is checked, so a non-success reply leaves both empty.
								notifList.clear();
								feedList.clear();

								if (errorCode == ErrorCode.SUCCESS) {

									// A missing "data" key throws here, which ends in TRY_AGAIN
									// through the general catch.
									String dataString = objRes
											.getString("data");

									JSONObject dataObj = new JSONObject(
											dataString);

									// optJSONArray returns null for a missing key, so either
									// section may be absent without failing the other.
									JSONArray feedArray = dataObj
											.optJSONArray("feed_data");
									if (feedArray != null
											&& feedArray.length() > 0) {
										for (int i = 0; i < feedArray.length(); i++) {
											feedList.add(new FeedList(
													feedArray.getJSONObject(i)));
										}
									}

									JSONArray notifArray = dataObj
											.optJSONArray("notif_data");
									if (notifArray != null
											&& notifArray.length() > 0) {
										for (int i = 0; i < notifArray.length(); i++) {

											notifList
													.add(new NotificationList(
															notifArray
																	.getJSONObject(i)));
										}
									}
								}
							}
						} catch (ConnectException e) {
							// A connection failure is reported as a timeout. Any other failure,
							// including malformed JSON, becomes TRY_AGAIN below.
							errorCode = ErrorCode.REQUEST_TIMEOUT;
							e.printStackTrace();
						} catch (Exception e) {
							errorCode = ErrorCode.TRY_AGAIN;
							e.printStackTrace();
						}
					}
				});
				th.start();
				// If the join is interrupted, the exception is only printed, and onPostExecute
				// runs with whatever errorCode holds at that point.
				th.join();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/*
	 * delete the notification from notification list
	 */
	private class DeleteNotification extends AsyncTask<Void, Void, Void> {

		private ProgressDialog mLoader;
		private String result;
		private String dataURL;
		/**
		 * Starts at TRY_AGAIN, unlike GetFeedList, so an empty response shows the try-again
		 * dialog.
		 */
		private int errorCode = ErrorCode.TRY_AGAIN;

		public DeleteNotification(String nid) {
			// The URL is built from the notification id captured when the remove button was
			// tapped.
			dataURL = RestApi.deleteNotification(nid).toString();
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
			if (errorCode == ErrorCode.SUCCESS) {
				// The refetch below appends fresh rows, so the old ones are cleared first;
				// otherwise every row would appear twice.
				llFeed.removeAllViews();
				Toast.makeText(context, "Feed removed..", Toast.LENGTH_LONG)
						.show();
				new GetFeedList().execute();
			} else if (errorCode == ErrorCode.DELETING_FAILED) {
				Toast.makeText(context,
						"Error while removing the notification, please try again later",
						Toast.LENGTH_LONG).show();
			} else if (errorCode == ErrorCode.INVALID_KEY) {
				new MessageDialog(context, R.string.msg_not_authorize);
			} else if (errorCode == ErrorCode.TRY_AGAIN) {
				new MessageDialog(context, R.string.msg_try_again);
			} else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
				new MessageDialog(context, R.string.msg_request_timeout);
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

							if (Utility.isNotNull(result)) {

								JSONObject objRes = new JSONObject(result);

								// Only the server's result code is read; the rest of the response
								// body is ignored.
								errorCode = objRes.optInt("errorcode");
							}
						} catch (ConnectException e) {
							// Same mapping as the fetch: a connection failure becomes a timeout
							// and anything else becomes TRY_AGAIN.
							errorCode = ErrorCode.REQUEST_TIMEOUT;
							e.printStackTrace();
						} catch (Exception e) {
							errorCode = ErrorCode.TRY_AGAIN;
							e.printStackTrace();
						}
					}
				});
				th.start();
				// Joined like the fetch, so onPostExecute sees the code written by the worker
				// thread.
				th.join();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}
}
