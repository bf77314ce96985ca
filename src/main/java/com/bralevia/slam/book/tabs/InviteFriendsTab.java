/*
 * Shows the signed-in user's Facebook friends as a checkable list and sends app invitations to the
 * ones chosen. onCreateView reuses friendList when it already holds entries, loads it through
 * getFriendList when a cached session is open, or else shows a LoginButton whose user-info
 * callback starts that load. Selection lives in each Friends object's selected flag, which row
 * checkboxes, selectAll and reset change and inviteFriends reads to build comma-joined batches of
 * up to 50 ids in UserIdList. sendRequest opens one request dialog per batch; when a request id
 * comes back, that batch's friends leave friendList, and once none remain nextScreen swaps in
 * InviteFragment. The search box narrows rows by name through FriendAdapter's filter, which
 * installs a new adapter holding the matches.
 */
package com.bralevia.slam.book.tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.bralevia.common.CommonClass;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.Utility;
import com.bralevia.common.listview.CustomListView;
import com.bralevia.common.listview.CustomScrollViewCallbacks;
import com.bralevia.common.listview.ScrollState;
import com.bralevia.common.loader.ImageLoaderCircle;
import com.bralevia.common.objects.Friends;
import com.bralevia.slam.book.DashBoardActivity;
import com.bralevia.slam.book.InviteFragment;
import com.bralevia.slam.book.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class InviteFriendsTab extends Fragment {
	private static final List<String> PERMISSIONS = Arrays.asList("email");
	private String TAG = "InviteFriends";
	private Session mSession;
	private GraphUser mGraphUser;
	private String fbUserName;

	/**
	 * Shared by every step here: getFriendList appends to it, removeFromList shrinks it, and each
	 * FriendAdapter built on it reads the same Friends objects, so a selected flag set anywhere is
	 * what inviteFriends sees.
	 */
	private ArrayList<Friends> friendList = new ArrayList<Friends>();

	private Context context;

	private TextView mHintView;

	private ImageLoaderCircle mImageLoader;

	private CheckBox mCheckAll;
	private CustomListView mFriendsList;

	private LinearLayout llFbLogin;
	private RelativeLayout mHeaderLayout;
	private RelativeLayout mMainLayout;

	private Dialog mDialog;

	private LinearLayout llFooter;
	private Button mLaterButton;
	private Button mInviteButton;
	private boolean first_time = false;

	private CommonClass CC;
	private LinearLayout mHeaderView;
	/**
	 * Full height of the activity header, used as the target when a downward scroll expands it
	 * again.
	 */
	private int height;
	/**
	 * Pending batches of comma-joined friend ids; an entry leaves the list when its dialog is
	 * cancelled or returns a request id.
	 */
	private List<String> UserIdList = new ArrayList<String>();

	private String fb_id = "";
	/**
	 * Non-empty only when the fragment was given a "from" argument; that choice decides which
	 * container nextScreen replaces and whether "No" in the invite-more prompt leaves for
	 * DashBoardActivity.
	 */
	private String mCalledFrom = "";
	private UiLifecycleHelper uiHelper;
	private LoginSlambook mLogin;
	List<String> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper relays session state changes to callback and has to receive every lifecycle
		// call, which the overrides at the end of the class forward.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View V = inflater.inflate(R.layout.tab_invite_friends, container,
				false);
		Log.e("FRAGMENT : ", "FRAGMENT => InviteFriendsTab");
		context = getActivity();
		mLogin = new LoginSlambook(context);
		mLogin.refreshToolbarHeight();
		CC = new CommonClass(context);
		mImageLoader = new ImageLoaderCircle(context);

		try {
			((DashBoardActivity) context).getSupportActionBar().setTitle(
					"Facebook Friends");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// With no arguments, getArguments() returns null and the caught exception leaves
			// mCalledFrom as the empty string.
			mCalledFrom = getArguments().getString("from");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mHeaderView = (LinearLayout) ((DashBoardActivity) context)
					.findViewById(R.id.header);
			// A header height of zero means the header is collapsed, so the toolbar height from
			// mLogin is used as the size to grow back to, and the header is animated from 0 to it
			// over 500 ms.
			if (mHeaderView.getHeight() != 0) {
				height = mHeaderView.getHeight();
			} else {
				height = mLogin.getToolbarHeight();

			}
			if (mHeaderView.getHeight() == 0) {
				Utility.animateHeight(mHeaderView, 0, height, 500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		first_time = false;

		mMainLayout = (RelativeLayout) V.findViewById(R.id.mainLayout);
		mHintView = (TextView) V.findViewById(R.id.messageText);

		mFriendsList = (CustomListView) V.findViewById(R.id.frinedsList);

		// Tapping anywhere on a row flips its checkbox, and the checkbox listener in FriendAdapter
		// then copies the new state into that row's Friends object.
		mFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckBox chk = (CheckBox) view.findViewById(R.id.check);
				if (chk.isChecked())
					chk.setChecked(false);
				else
					chk.setChecked(true);
			}
		});
		mFriendsList.setScrollViewCallbacks(new CustomScrollViewCallbacks() {
			@Override
			public void onScrollChanged(int scrollY, boolean firstScroll,
					boolean dragging) {

			}

			@Override
			public void onDownMotionEvent() {

			}

			@Override
			public void onUpOrCancelMotionEvent(ScrollState scrollState) {

				try {
					// Scrolling up collapses the header to 0 and scrolling down restores it to the
					// remembered height, both over 500 ms.
					if (scrollState == ScrollState.UP) {

						Utility.animateHeight(mHeaderView,
								mHeaderView.getHeight(), 0, 500);

					} else if (scrollState == ScrollState.DOWN) {

						Utility.animateHeight(mHeaderView,
								mHeaderView.getHeight(), height, 500);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mLaterButton = (Button) V.findViewById(R.id.btnLater);
		mLaterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				nextScreen();
			}
		});

		mInviteButton = (Button) V.findViewById(R.id.btnInviteFriends);
		mInviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				inviteFriends();
			}
		});

		// Restores a saved Facebook session without any login UI; the branch below checks whether
		// it came back open.
		mSession = Session.openActiveSessionFromCache(context);

		mHeaderLayout = (RelativeLayout) V.findViewById(R.id.header_buttons);
		mHeaderLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mCheckAll is read here only when the header is tapped, after the assignment
				// further down has run; setChecked then fires the listener below, which applies
				// the same selection a second time.
				if (mCheckAll.isChecked()) {
					selectAll(false);
					mCheckAll.setChecked(false);
				} else {
					selectAll(true);
					mCheckAll.setChecked(true);
				}
			}
		});
		mCheckAll = (CheckBox) V.findViewById(R.id.header_select_all);
		mCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				selectAll(isChecked);
			}
		});

		llFbLogin = (LinearLayout) V.findViewById(R.id.llFbLogin);

		llFooter = (LinearLayout) V.findViewById(R.id.footer_buttons);

		// friendList is a field, so when the view is created again for the same fragment the
		// already-loaded friends are shown without another Graph request.
		if (friendList != null && friendList.size() > 0) {

			mMainLayout.setVisibility(View.VISIBLE);
			mHeaderLayout.setVisibility(View.VISIBLE);
			llFooter.setVisibility(View.VISIBLE);
			mHintView.setVisibility(View.GONE);
			llFbLogin.setVisibility(View.GONE);
			mFriendsList.setAdapter(new FriendAdapter(context, friendList));
			// The adapter keeps a reference to friendList itself, so sorting it by name after
			// setAdapter still changes the order the rows read from.
			Collections.sort(friendList, new CustomComparator());

		} else if (mSession != null && mSession.isOpened()) {
			llFbLogin.setVisibility(View.GONE);
			mHeaderLayout.setVisibility(View.VISIBLE);
			llFooter.setVisibility(View.VISIBLE);
			// An open session skips the login prompt and loads friends straight away; header and
			// footer are shown before the load finishes.
			new getFriendList().execute();

		} else {

			if (mSession == null || !mSession.isOpened()) {

				LoginButton authButton = (LoginButton) V
						.findViewById(R.id.connectButton);
				// user_friends is requested alongside the profile because the friend load reads
				// /me/invitable_friends and /me/friends.
				authButton.setReadPermissions(Arrays.asList("public_profile",
						"user_friends", "email"));
				authButton.setFragment(this);
				authButton
						.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {

							@Override
							public void onUserInfoFetched(final GraphUser user) {
								// The fetched user means login succeeded; the load starts only
								// when online and while this fragment is still attached, since it
								// touches its views and context.
								if (user != null) {
									new MessageDialog(getActivity(),
											R.string.msg_request_sent_success);
									if (CC.isOnline() && isAdded()) {
										new getFriendList().execute();
									}
								}
							}
						});

			}
			mHeaderLayout.setVisibility(View.GONE);
			llFooter.setVisibility(View.GONE);
			llFbLogin.setVisibility(View.VISIBLE);
			// The login block is made visible and given a shake animation to draw the user to the
			// connect button.
			Animation shake = AnimationUtils.loadAnimation(context,
					R.anim.shake_view);
			llFbLogin.setAnimation(shake);

		}

		setHasOptionsMenu(true);
		return V;
	}

	/**
	 * Selected friends are sent in batches of 50 ids. Each full batch is joined with commas,
	 * pushed onto UserIdList and its dialog is opened for that last entry. Whatever is left after
	 * the loop becomes the last batch. For example, 120 selected friends give batches of 50, 50
	 * and 20, so three request dialogs open.
	 */
	private void inviteFriends() {
		List<String> selectedIds = new ArrayList<String>();
		// Counts full batches of 50 already handed to sendRequest, so an empty remainder after
		// them is not reported as no selection.
		int cnt = 0;
		for (int i = 0; i < friendList.size(); i++) {
			if (friendList.get(i).isSelected()) {
				// Ids are converted to strings so TextUtils.join can build the comma-separated
				// batch.
				selectedIds.add("" + friendList.get(i).getId());
				// requests are sent in batches of 50 friends
				if (selectedIds.size() == 50) {
					try {
						UserIdList.add(TextUtils.join(",", selectedIds));
						sendRequest(UserIdList.size() - 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					cnt++;
					selectedIds.clear();
					selectedIds = new ArrayList<String>();
				}
			}
		}
		// Full batches are opened inside the loop before this check, so only the remainder depends
		// on being online.
		if (CC.isOnline()) {
			// With full batches sent, an empty remainder is no missing selection.
			if (cnt > 0 || checkValidation(selectedIds)) {
				// With exactly 100 selected friends the loop sends two batches and leaves
				// selectedIds empty, so this check adds no third entry.
				if (selectedIds != null && selectedIds.size() > 0) {
					UserIdList.add(TextUtils.join(",", selectedIds));

					sendRequest(UserIdList.size() - 1);
				}
			}
		} else {
			// The dialog only informs; its button listener does nothing further.
			new MessageDialog(context, R.string.msg_no_internet)
					.setOnButtonClickListener(new MessageDialog.onButtonClickListener() {

				@Override
				public void onClick() {

				}
			});
		}

	}

	/**
	 * Returns false and shows the select-at-least-one-friend alert when the list is empty, true
	 * otherwise.
	 */
	private boolean checkValidation(List<String> selectedIds) {
		boolean isAllValid = true;

		if (selectedIds.size() <= 0) {
			isAllValid = false;
			CC.AlertMessage(R.string.val_select_atleast_one_friend);
		}

		return isAllValid;
	}

	/**
	 * Loads the friend list in the background and then switches the screen between the list and
	 * the no-records message.
	 */
	private class getFriendList extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mLoader;

		/**
		 * Perform action when task is started like show any loading message
		 * etc.
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// The list and message stay hidden while loading so no half-filled list is shown.
			mMainLayout.setVisibility(View.GONE);
			mHintView.setVisibility(View.GONE);
			if (isAdded()) {
				try {
					// A progress dialog needs the activity, so it is only created while attached;
					// otherwise mLoader stays null and the dismiss in onPostExecute throws into
					// its catch.
					mLoader = new ProgressDialog(context);
					mLoader.setMessage(getString(R.string.msg_getting_friends));
					mLoader.setCancelable(false);
					mLoader.show();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}

		}

		/**
		 * Perform action when task is completed.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				mLoader.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// An empty list after the load shows the no-records message instead of the list.
			if (friendList != null && friendList.size() > 0) {

				if (first_time) {
					CC.AlertMessage(getString(
							R.string.msg_first_time_invite,
							mLogin.getUserFirstName()));
				}

				llFbLogin.setVisibility(View.GONE);
				llFooter.setVisibility(View.VISIBLE);
				mHeaderLayout.setVisibility(View.VISIBLE);
				mMainLayout.setVisibility(View.VISIBLE);
				mHintView.setVisibility(View.GONE);
				mFriendsList.setAdapter(new FriendAdapter(context, friendList));
				Collections.sort(friendList, new CustomComparator());
			} else {
				mMainLayout.setVisibility(View.GONE);
				mHintView.setVisibility(View.VISIBLE);
				llFbLogin.setVisibility(View.GONE);
				mHintView.setText(R.string.msg_no_records_found);
			}
		}

		/**
		 * Perform background operation
		 */
		@Override
		protected Void doInBackground(Void... params) {

			// The session is read again here because login may have happened after onCreateView
			// read the cached one.
			mSession = Session.getActiveSession();

			try {
				// Both Graph requests run one after the other on this extra thread, and join makes
				// doInBackground return only after that thread ends.
				Thread th = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Bundle invitableParams = new Bundle();
							// Asks each friend record for id, name, picture and link; the same
							// Bundle is reused for the second request.
							invitableParams.putString("fields",
									"id, name, picture, link");
							Request invitableFriendsRequest = Request
									.newGraphPathRequest(
											mSession,
											"/me/invitable_friends",
											new Request.Callback() {

												@Override
												public void onCompleted(
														Response response) {
													FacebookRequestError error = response
															.getError();
													Log.e(TAG, "RERROR = > "
															+ response);
													// Errors are only logged; a response is used only
													// while mSession is still the active session, so
													// results for a replaced session are dropped.
													if (error != null) {

														Log.e(TAG,
																error.toString());
													} else if (mSession == Session
															.getActiveSession()) {
														if (response != null) {
															GraphObject graphObject = response
																	.getGraphObject();
															Log.e(TAG,
																	"FRIEND : => "
																			+ graphObject
																					.toString());

															JSONArray dataArray = (JSONArray) graphObject
																	.getProperty("data");
															if (dataArray
																	.length() >= 0) {
																for (int i = 0; i < dataArray
																		.length(); i++) {
																	try {
																		// Each array element becomes a Friends object
																		// appended to friendList; a malformed element is
																		// skipped and the rest are still read.
																		friendList
																				.add(new Friends(
																						dataArray
																								.getJSONObject(i)));
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																}
															}

														}
													}
												}

											});

							invitableFriendsRequest.setParameters(invitableParams);
							// executeAndWait blocks this thread until the invitable-friends
							// request returns, so the /me/friends request starts only afterwards.
							invitableFriendsRequest.executeAndWait();
							// Friends already using the app come from /me/friends and are appended
							// after the invitable ones in the same list.
							Request nonInvitableFriendsRequest = Request
									.newGraphPathRequest(mSession,
											"/me/friends",
											new Request.Callback() {

												@Override
												public void onCompleted(
														Response response) {
													FacebookRequestError error = response
															.getError();
													if (error != null) {
														Log.e(TAG,
																error.toString());
													} else if (mSession == Session
															.getActiveSession()) {
														if (response != null) {
															GraphObject graphObject = response
																	.getGraphObject();
															JSONArray dataArray = (JSONArray) graphObject
																	.getProperty("data");
															if (dataArray
																	.length() > 0) {
																for (int i = 0; i < dataArray
																		.length(); i++) {
																	try {
																		friendList
																				.add(new Friends(
																						dataArray
																								.getJSONObject(i)));
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																}
															}

														}
													}
												}

											})

							;
							nonInvitableFriendsRequest
									.setParameters(invitableParams);
							nonInvitableFriendsRequest.executeAndWait();

						} catch (Exception e) {
							e.printStackTrace();

						}
					}
				});
				th.start();
				th.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Only logs whether the session opened or closed; loading after login goes through the
	 * LoginButton callback instead.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened()) {
			Log.i(TAG, "Logged in...");
		} else if (state.isClosed()) {
			Log.i(TAG, "Logged out...");
		}
	}

	/**
	 * Passed to UiLifecycleHelper, which calls it on every session state change.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Opens the request dialog for the batch at position. Its completion handler works on that
	 * batch string, wherever earlier dialogs' removals have moved it in UserIdList.
	 */
	public void sendRequest(final int position) {
		// Captured by value because earlier batches may leave UserIdList before this dialog
		// finishes: with batches A, B, C at 0, 1, 2, if A is removed first C moves to 1, and
		// indexOf(batch) still finds it.
		final String batch = UserIdList.get(position);
		Bundle params = new Bundle();
		// The request message is built from the signed-in user's name, and data carries a small
		// JSON object holding the sender's user id.
		params.putString("message", mLogin.getUserName()
				+ " invites you to feel SlamBook.");
		params.putString("data", "{\"sender_id\":\"" + mLogin.getUserId()
				+ "\"}");

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				context, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error != null) {
							// A cancelled dialog drops its batch from UserIdList but leaves those
							// friends and their selections in friendList.
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(
										context,
										getString(R.string.msg_request_sent_cancel),
										Toast.LENGTH_SHORT).show();
								int arrayCount = UserIdList.indexOf(batch);
								Log.e(TAG, "arrayCount=" + arrayCount + "  "
										+ UserIdList.get(arrayCount));
								Log.e(TAG, "SIZE=" + UserIdList.size());
								UserIdList.remove(arrayCount);
								Log.e(TAG, "SIZE AR=" + UserIdList.size());

							} else {
								// Any other error leaves the batch in UserIdList and friendList
								// unchanged.
								Toast.makeText(context, "Network Error",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// A request id in the result means the request was sent; without one
							// the outcome is treated like a cancel.
							String requestId = values.getString("request");
							if (requestId != null) {

								int arrayCount = UserIdList.indexOf(batch);
								Log.e(TAG, "arrayCount=" + arrayCount + "  "
										+ UserIdList.get(arrayCount));
								Log.e(TAG, "SIZE=" + UserIdList.size());
								// The invited friends are removed from friendList before the batch
								// string leaves UserIdList, so the string is still available for
								// removeFromList.
								removeFromList(UserIdList.get(arrayCount));
								UserIdList.remove(arrayCount);

								// When no friends are left to invite, the flow moves on to
								// InviteFragment at once.
								if (friendList.size() <= 0) {
									nextScreen();
								} else {
									// After a partial selection the user is asked whether to
									// invite more; with select-all on, the remaining friends are
									// selected again instead.
									if (!mCheckAll.isChecked()) {

										new AlertDialog.Builder(context)
												.setMessage(
														R.string.msg_invite_more)
												.setPositiveButton(
														"Yes",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {

																// Yes clears every selection so the user can pick
																// again from the remaining friends.
																reset();
															}

														})
												.setNegativeButton(
														"No",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {
																// No leaves only when opened with a "from" argument,
																// starting DashBoardActivity and finishing the
																// current activity; otherwise the dialog just
																// closes.
																if (!mCalledFrom
																		.equals("")) {
																	Intent intDash = new Intent(
																			context,
																			DashBoardActivity.class);
																	startActivity(intDash);
																	if (!mCalledFrom
																			.equals("")
																			&& getActivity() != null) {
																		getActivity()
																				.finish();
																	}
																}

															}
														}).show();
									} else {
										selectAll(true);
									}
								}
								// Redraws the rows without the invited friends, keeping the
								// selections set above.
								mFriendsList.setAdapter(new FriendAdapter(context, friendList));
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

	/**
	 * Removes from friendList every friend whose id appears in the comma-joined batch, e.g.
	 * "11,12" removes the friends with ids 11 and 12.
	 */
	private void removeFromList(String invitableTokens) {
		String[] invitable_spli = invitableTokens.split(",");

		Log.e("invitable_split ", " " + invitable_spli.length);
		ArrayList<String> finalList = new ArrayList<String>();
		for (int j = 0; j < invitable_spli.length; j++) {
			finalList.add(invitable_spli[j]);
		}
		for (int j = 0; j < invitable_spli.length; j++) {
			Log.e(TAG, finalList.get(j));
		}

		for (int i = 0; i < friendList.size(); i++) {
			if (finalList.contains(friendList.get(i).getId())) {
				friendList.remove(i);
				// Stepping back after a removal makes the loop look at the element that slid into
				// this index; for [a, b, c] with a removed, b is checked next at index 0.
				i = i - 1;
			}

		}
		if (friendList != null && friendList.size() <= 0) {
		}

	}

	/**
	 * Sets or clears the selected flag on every friend, then installs a fresh adapter so each
	 * visible checkbox is bound to the new flags.
	 */
	private void selectAll(boolean select) {
		for (int i = 0; i < friendList.size(); i++) {
			friendList.get(i).setSelected(select);
		}
		Log.e(TAG, "size=" + friendList.size());
		mFriendsList.setAdapter(new FriendAdapter(context, friendList));
	}

	/**
	 * Replaces this screen with InviteFragment. When mCalledFrom is set, it uses the manager of
	 * InviteFriendsHolder, which nests this list, and the wrapper container, and passes "from" as
	 * "welcomeActivity".
	 */
	private void nextScreen() {
		if (!mCalledFrom.equals("")) {
			// The back-stack pop is queued ahead of the replace, and the new InviteFragment is not
			// added to the back stack.
			getParentFragment().getFragmentManager().popBackStack();
			FragmentTransaction transaction = getParentFragment().getFragmentManager()
					.beginTransaction();
			InviteFragment inviteFragment = new InviteFragment();
			Bundle b = new Bundle();
			b.putString("from", "welcomeActivity");
			inviteFragment.setArguments(b);
			transaction.replace(R.id.framelayout_wrapper, inviteFragment);
			transaction.commit();
		} else {
			getFragmentManager().popBackStack();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			InviteFragment inviteFragment = new InviteFragment();
			transaction.replace(R.id.framelayout, inviteFragment);
			transaction.commit();

		}

	}

	/**
	 * Clears every selection, shows the no-records message if the list is empty, and rebuilds the
	 * adapter so the checkboxes redraw unchecked.
	 */
	private void reset() {
		for (int i = 0; i < friendList.size(); i++) {
			if (friendList.get(i).isSelected()) {
				friendList.get(i).setSelected(false);
			}
		}
		if (friendList != null && friendList.size() <= 0) {
			mMainLayout.setVisibility(View.GONE);
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.msg_no_records_found);
		}
		mFriendsList.setAdapter(new FriendAdapter(context, friendList));
	}

	/**
	 * Binds Friends objects to rows with name, round picture and checkbox, and filters them by
	 * name for the search box.
	 */
	private class FriendAdapter extends BaseAdapter implements Filterable {

		private List<Friends> data;
		private LayoutInflater mInflater;

		// to hold the original values
		private List<Friends> orig;

		public FriendAdapter(Context context, List<Friends> data) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.data = data;
		}

		/**
		 * The cursor argument is not stored; this form exists for loadHistory, which only needs
		 * the adapter's filter.
		 */
		public FriendAdapter(Context context, Cursor mUpdatedCursor,
				List<Friends> data) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.data = data;
			getFilter();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change when the list is sorted or filtered.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			View view;

			// Views are inflated only when none is given for reuse; the holder and checkbox
			// listener are set up once per inflated view.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.custom_frnds_item, parent,
						false);

				final ViewHolder h = new ViewHolder();
				h.friendName = (TextView) view
						.findViewById(R.id.tv_login_spinner);
				h.picture = (ImageView) view.findViewById(R.id.picture);

				h.checkbox = (CheckBox) view.findViewById(R.id.check);

				// A focusable checkbox in a row would keep the list's item click listener from
				// receiving taps on the row.
				h.checkbox.setFocusable(false);

				h.checkbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								// The listener reads the Friends object from the checkbox tag
								// rather than from position, so a recycled row updates whichever
								// friend it currently shows.
								Friends element = (Friends) h.checkbox.getTag();
								element.setSelected(buttonView.isChecked());

							}
						});

				view.setTag(h);
				// The tag is set before setChecked runs below, so the listener that setChecked may
				// fire writes the friend's own flag back to the right object.
				h.checkbox.setTag(data.get(position));
			} else {
				view = convertView;
				((ViewHolder) view.getTag()).checkbox.setTag(data.get(position));
			}
			ViewHolder h = (ViewHolder) view.getTag();
			h.friendName.setText("" + data.get(position).getName());
			// Restores the box from the model flag, because a recycled view still shows the check
			// state of its previous friend.
			h.checkbox.setChecked(data.get(position).isSelected());
			Log.e("link", data.get(position).getPicture());
			// The image loader puts the friend's picture URL into the row's ImageView.
			mImageLoader.DisplayImage(data.get(position).getPicture(),
					h.picture);

			return view;

		}

		class ViewHolder {
			ImageView picture;
			TextView friendName;

			CheckBox checkbox;
		}

		@Override
		public Filter getFilter() {
			Log.d("getFilter", "onGetFilters");
			// performFiltering runs on a worker thread and publishResults on the main thread, as
			// Filter does.
			return new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults oReturn = new FilterResults();
					ArrayList<Friends> results = new ArrayList<Friends>();

					// orig keeps the first data list seen, but matching below walks friendList
					// itself.
					if (orig == null)
						orig = data;
					if (constraint != null) {
						if (orig != null && orig.size() > 0) {

							// Matching is a case-insensitive substring test on the name: "an"
							// keeps "Anna" and "Dan", and an empty query keeps every friend.
							for (int ab = 0; ab < friendList.size(); ab++) {
								if (friendList.get(ab).getName().toLowerCase()
										.contains(constraint.toString().toLowerCase())) {

									results.add(friendList.get(ab));
								}
							}
						}

						// Matches are the same Friends objects held in friendList, so ticking a
						// box in the filtered rows marks the friend that inviteFriends later
						// reads.
						oReturn.values = results;
					}
					return oReturn;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					Log.d("publishResults", "pnPublishResults");

					// The filtering adapter is not the one on screen, so a new adapter over the
					// matches is put on the list to show them.
					data = (List<Friends>) results.values;
					notifyDataSetChanged();
					mFriendsList.setAdapter(new FriendAdapter(context, data));
				}

			};
		}
	}

	public class CustomComparator implements Comparator<Friends> {
		@Override
		public int compare(Friends o1, Friends o2) {
			// String.compareTo orders by character code, so uppercase names sort before lowercase
			// ones: "Zoe" comes before "adam".
			return o1.getName().compareTo(o2.getName());
		}
	}

	/**
	 * Called on every change of the search text; it collects friend names into items and runs
	 * FriendAdapter's filter with the query.
	 */
	private void loadHistory(String query) {

		items = new ArrayList<String>();
		for (int i = 0; i < friendList.size(); i++) {
			items.add(friendList.get(i).getName());
		}

		String[] columns = new String[] { "_name" };

		Object[] temp = new Object[] { "default" };

		MatrixCursor cursor = new MatrixCursor(columns);

		if (items.size() > 0) {
			Log.d("FrindList : " + friendList.size(), "items : " + items.size());
			for (int i = 0; i < items.size(); i++) {

				// MatrixCursor.addRow copies the values, so one temp array can be reused for every
				// row.
				temp[0] = items.get(i);

				cursor.addRow(temp);

			}

		}

		FriendAdapter mFriend = new FriendAdapter(context, cursor, friendList);
		// Filtering runs asynchronously; the result reaches the screen through publishResults,
		// which replaces the list's adapter.
		mFriend.getFilter().filter(query);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_search, menu);
		final SearchManager manager = (SearchManager) context
				.getSystemService(Context.SEARCH_SERVICE);
		final SearchView search = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		// The search view takes its searchable configuration from the hosting DashBoardActivity.
		search.setSearchableInfo(manager.getSearchableInfo(((DashBoardActivity) context)
				.getComponentName()));
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {

				// Each keystroke re-filters the list, so results follow the text as it is typed.
				loadHistory(newText);
				Log.d("onQueryTextChange", newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				Log.d("onQueryTextSubmit", query);
				// Returning false lets SearchView carry out its default submit action.
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Forwarding the lifecycle to uiHelper keeps the Facebook session and its callback in step
		// with this fragment.
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The login flow reports back through onActivityResult, and uiHelper needs it to finish
		// opening the session.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		Log.e("activity tivityResult", "onActivityResult");
	}

}
