/*
 * Loads the slambook answers for the user_id argument and shows one answer per ViewPager page,
 * followed by a final WowFragment page. onCreateView reads the arguments, wires the arrows and
 * starts getMySlambookDetail. Its worker thread fills answerList; onPostExecute calls changeView
 * to build the pages only on SUCCESS with a non-empty list. onPageSelected records currentPage and
 * toggles the arrows, and the arrow clicks move relative to currentPage, so that callback drives
 * both.
 */
package com.bralevia.slam.book;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.objects.SlamAnswer;
import com.bralevia.slam.book.fragment.DynamicFragment;
import com.bralevia.slam.book.fragment.WowFragment;

import java.net.ConnectException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySlambookDetail extends Fragment implements ViewPager.OnPageChangeListener {
	private static final String TAG = "MySlambookDetail";
	private Context context = null;
	private String user_id;
	private String user_name;
	private LoginSlambook mLogin;
	private CommonClass CC;
	/**
	 * Filled by the worker thread and cleared before each successful parse. The pager holds size +
	 * 1 pages because of the final Wow page.
	 */
	private ArrayList<SlamAnswer> answerList = new ArrayList<SlamAnswer>();
	private ImageView ivNext, ivPrevious;
	/**
	 * Target page index for an arrow click, recomputed from currentPage on every click.
	 */
	private int currentQueCount = 0;
	private int currentPage = 0;
	private PagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	public ArrayList<PagerItem> pagerItems;
	/**
	 * Taken from the "thanks" argument and passed only to WowFragment.
	 */
	public boolean mThanks = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_myslambook_detail, null);
		context = getActivity();
		mLogin = new LoginSlambook(context);
		CC = new CommonClass(context);
		// Requires a non-null arguments bundle; getArguments() returning null throws a
		// NullPointerException here.
		user_id = getArguments().getString("user_id");
		user_name = getArguments().getString("user_name");
		mThanks = getArguments().getBoolean("thanks");
		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setPageTransformer(false, new ParallaxPageTransformer());

		ivNext = (ImageView) v.findViewById(R.id.ivnext);
		ivPrevious = (ImageView) v.findViewById(R.id.ivPrevious);
		// Starts hidden because the pager opens on page 0; onPageSelected toggles it from then on.
		ivPrevious.setVisibility(View.INVISIBLE);
		ivNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentPage is set in onPageSelected, so "next" targets the page
				// after it.
				currentQueCount = currentPage + 1;
				if (answerList != null && answerList.size() > 0) {
					// Valid pages are 0 to size, the answers plus the Wow page. With 3 answers on
					// page 3, the target 4 is not below 4, so the count rolls back to 3 and the
					// pager stays put.
					if (currentQueCount < answerList.size() + 1) {
						loadNextPreviousQuestion(currentQueCount);
					} else {
						currentQueCount--;
					}
				} else {
					// An empty list means the load has not finished or has failed, so the user is
					// asked to try again.
					Toast.makeText(context, getString(R.string.msg_try_again), Toast.LENGTH_SHORT).show();
				}
			}
		});
		ivPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentQueCount = currentPage;
				// On page 0 the click does nothing; otherwise the pager moves back one page.
				if (currentQueCount != 0) {
					currentQueCount = currentPage - 1;
					loadNextPreviousQuestion(currentQueCount);
				}
			}
		});
		new getMySlambookDetail(user_id).execute();
		return v;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

		// Next stays visible on every answer page and hides on the Wow page at index size. With 3
		// answers, pages 0 to 2 show it and page 3 hides it.
		if (position < answerList.size()) {
			if (ivNext.getVisibility() == View.INVISIBLE) {
				ivNext.setVisibility(View.VISIBLE);
			}
		} else {
			if (ivNext.getVisibility() == View.VISIBLE) {
				ivNext.setVisibility(View.INVISIBLE);
			}
		}

		if (position == 0) {
			if (ivPrevious.getVisibility() == View.VISIBLE) {
				ivPrevious.setVisibility(View.INVISIBLE);
			}
		} else {
			if (ivPrevious.getVisibility() == View.INVISIBLE) {
				ivPrevious.setVisibility(View.VISIBLE);
			}
		}
		// The arrow handlers read this value, so it must track the page the pager last reported.
		currentPage = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * A change of item makes ViewPager report onPageSelected, which updates currentPage and the
	 * arrow visibility.
	 */
	private void loadNextPreviousQuestion(int position) {
		mViewPager.setCurrentItem(position);
	}

	public class ParallaxPageTransformer implements ViewPager.PageTransformer {
		/**
		 * Floor values: when |position| is 0.15 or more, the scale stays at 0.85 and the alpha at
		 * 0.5.
		 */
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		@SuppressLint("NewApi")
		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as
				// well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// The margins are what scaling removes on each side, and the translation pulls the
				// page back toward the centre. With width 1000, height 1600 and scale 0.85,
				// horzMargin is 75, vertMargin is 120 and the shift is 75 - 60 = 15 (or -15 on the
				// right).
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	// Pager Item Class
	public static class PagerItem {
		private Fragment mFragment;

		public PagerItem(Fragment fragment) {
			mFragment = fragment;
		}

		public Fragment getFragment() {
			return mFragment;
		}
	}

	// Pager Adapter
	@SuppressLint("NewApi")
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * The constructor replaces this list with the one passed in, so the adapter shares the
		 * list that changeView stores in pagerItems.
		 */
		ArrayList<PagerItem> pagerItems = new ArrayList<MySlambookDetail.PagerItem>();

		public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<PagerItem> items) {

			super(fm);
			this.pagerItems = items;
		}

		@Override
		public Fragment getItem(int position) {

			return pagerItems.get(position).getFragment();
		}

		@Override
		public int getCount() {

			return pagerItems.size();
		}
	}

	public void changeView() {
		// A new list on each call leaves any adapter built by an earlier call with its own list.
		pagerItems = new ArrayList<MySlambookDetail.PagerItem>();
		pagerItems.clear();
		for (int i = 0; i < answerList.size(); i++) {
			// Adds one DynamicFragment per answer, in list order, with its index i and the
			// "myslambook" tag.
			pagerItems.add(new PagerItem(DynamicFragment.newInstance(answerList.get(i).getQuestion(), answerList
					.get(i).getType(), answerList.get(i).getId(), answerList.get(i).getQuesAnswer(), answerList.get(i)
					.getAnswer(), i,"","","","myslambook")));
		}
		// Added after the answers, so it sits at index answerList.size(), which onPageSelected
		// uses to hide the next arrow.
		pagerItems.add(new PagerItem(WowFragment.newInstance(user_name, user_id, ""+ mLogin.getUserId(),mThanks)));
		// The child fragment manager is used because the pages are nested inside this fragment.
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), pagerItems);
		mViewPager.setAdapter(mPagerAdapter);
	}

	private class getMySlambookDetail extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mLoader;
		private String result;
		/**
		 * If the response fails isNotNull, this stays SUCCESS with an empty list, and
		 * onPostExecute then builds no pages.
		 */
		private int errorCode = ErrorCode.SUCCESS;
		private String dataURL;

		public getMySlambookDetail(String senderId) {
			// The request combines the sender id (the user_id argument), the logged-in user's id
			// and the app version code.
			String userId = String.valueOf(mLogin.getUserId());
			String appVer = CC.getAppVersionCode();
			dataURL = RestApi.getMySlambookDetail(senderId, userId, appVer).toString();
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
			// A SUCCESS with an empty list shows neither pages nor a dialog.
			if (errorCode == ErrorCode.SUCCESS) {
				if (answerList != null && answerList.size() > 0) {
					changeView();
				}
			} else if (errorCode == ErrorCode.NO_RECORD_FOUND) {
				new MessageDialog(context, R.string.msg_no_records_found);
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
				// answerList is filled on the worker thread but read only after
				// the join, in onPostExecute.
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							result = Utility.getDataFromURL(dataURL);
							Log.e(TAG, "result=> " + result);
							if (Utility.isNotNull(result)) {
								JSONObject objRes = null;
								objRes = new JSONObject(result);
								// A missing "errorcode" yields ErrorCode.NULL, and since
								// onPostExecute has no branch for it, no dialog appears.
								errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
								if (errorCode == ErrorCode.SUCCESS) {
									// Cleared first so that repeating the load does not duplicate
									// answers.
									answerList.clear();
									String data = objRes.optString("data");
									JSONArray dataArray = new JSONArray(data);
									for (int i = 0; i < dataArray.length(); i++) {
										answerList.add(new SlamAnswer(dataArray.getJSONObject(i)));
									}
								}
							}
						} catch (ConnectException e) {
							// A ConnectException maps to REQUEST_TIMEOUT. Any other exception,
							// including a malformed JSON error, maps to TRY_AGAIN.
							errorCode = ErrorCode.REQUEST_TIMEOUT;
							e.printStackTrace();
						} catch (Exception e) {
							errorCode = ErrorCode.TRY_AGAIN;
							e.printStackTrace();
						}
					}
				});

				th.start();
				// Waiting here means answerList and errorCode are fully written before
				// onPostExecute reads them.
				th.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

}
