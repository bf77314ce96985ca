/*
 * Shows the slambook requests the user has received, from two sources: Facebook app requests read
 * through the Graph API, and email requests fetched from the app's server. onCreateView either
 * rebuilds rows from lists this instance already holds or starts a fetch. getAllRequests parses
 * the Facebook response, keeps one entry per sender for display and then starts the
 * getEmailRequests task. Rows go into one LinearLayout, where index 0 is a section header and
 * index i above 0 shows list entry i-1. The shared progress dialog pdGetReq is shown when a fetch
 * starts and dismissed at the end of the email task, or earlier when no email fetch follows.
 */
package com.bralevia.slam.book.tabs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.loader.ImageLoaderCircle;
import com.bralevia.common.objects.EmailRequests;
import com.bralevia.common.objects.SlamRequests;
import com.bralevia.slam.book.DashBoardActivity;
import com.bralevia.slam.book.MainActivity;
import com.bralevia.slam.book.R;
import com.bralevia.slam.book.RequestDetail;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class RequestTab extends Fragment{

	public static final String TAG = RequestTab.class.getSimpleName();
	private CommonClass CC;
	private Context context;
	private TextView mHintView;
	private LinearLayout llConLinearLayout;
	private LoginSlambook mLogin;
	/**
	 * Every parsed Facebook request, including several from the same sender; a tap on a row
	 * searches it to collect all of that sender's request ids.
	 */
	private ArrayList<SlamRequests> requestList = new ArrayList<SlamRequests>();
	/**
	 * One entry per sender Facebook id, in first-seen order; the Facebook rows are built from this
	 * list, not from requestList.
	 */
	private ArrayList<SlamRequests> requestListToDisplay = new ArrayList<SlamRequests>();
	private ProgressDialog pdGetReq;
	private HashMap<String, String> reqIdHolder = new HashMap<String, String>();
	private ArrayAdapter<String> nameAdapter;
	private ArrayAdapter<String> senderIdAdapter;
	private ArrayAdapter<String> requestIdAdapter;
	/**
	 * Filled by the worker thread of getEmailRequests and replaced only when the server reports
	 * success.
	 */
	private ArrayList<EmailRequests> emailRequests = new ArrayList<EmailRequests>();
	private static final boolean DEBUG = true;
	/**
	 * Sender Facebook ids already in requestListToDisplay, used to skip a sender's later requests;
	 * contains is a linear scan of the list.
	 */
	private ArrayList<String> filter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_requests, container, false);
		context = getActivity();
		CC = new CommonClass(context);
		
		// Not cancelable, so the user waits until the fetch path dismisses it.
		pdGetReq = new ProgressDialog(context);
		pdGetReq.setMessage(getString(R.string.msg_question_requests));
		pdGetReq.setCancelable(false);
		
		llConLinearLayout = (LinearLayout) v.findViewById(R.id.llContainer);
		mLogin = new LoginSlambook(context);
		// The cast assumes the host activity is DashBoardActivity.
		if (isAdded()) {
			((DashBoardActivity) context).getSupportActionBar().setTitle("Slambook Requests");
		}

		mHintView = (TextView) v.findViewById(R.id.messageText);
		
		nameAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1);
		senderIdAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1);
		requestIdAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1);
		filter = new ArrayList<String>();
		// Stays hidden until a fetch finds nothing to show.
		mHintView.setVisibility(View.GONE);
		/*
		 * Check the user is Online or not.
		 */
		if (CC.isOnline()) {
			// With an open Facebook session both sources are shown; without one only email
			// requests are shown.
			if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {

				// If this instance's lists still hold data from an earlier fetch, rows are rebuilt
				// from them and nothing is fetched. The email section is rebuilt only inside this
				// branch, so an empty Facebook list leads to a full refetch.
				if (requestList.size() > 0 && requestListToDisplay.size()>0) {
					// The bound is size()+1 because index 0 is the header: 3 senders give 4 views.
					for (int i = 0; i < requestListToDisplay.size() + 1; i++) {
						// Add the content to the linear layout
						llConLinearLayout.addView(addFbRequestView(i));
					}
					if (emailRequests.size() > 0) {
						for (int j = 0; j < emailRequests.size() + 1; j++) {
							// Add the content to the linear layout
							llConLinearLayout.addView(addEmailRequestView(j));
						}
					}
				} else {
					if (CC.isOnline()) {
						getAllRequests();
					} else {
						Toast.makeText(context, context.getString(R.string.msg_no_internet), Toast.LENGTH_LONG).show();
					}

				}
			} else {
				// Email-only path: cached email requests are reused; otherwise they are fetched
				// for the stored login email.
				if (isAdded()) {
					if (emailRequests.size() > 0) {
						for (int j = 0; j < emailRequests.size() + 1; j++) {
							// Add the content to the linear layout
							llConLinearLayout.addView(addEmailRequestView(j));
						}
					} else {
						if (CC.isOnline()) {
							new getEmailRequests(mLogin.getUserEmail()).execute();
						} else {
							Toast.makeText(context, context.getString(R.string.msg_no_internet), Toast.LENGTH_LONG).show();
						}
					}

				}

			}

		} else {
			// Display the message for No Internet Connection
			new MessageDialog(context, R.string.msg_no_internet).setOnButtonClickListener(new MessageDialog.onButtonClickListener() {
				// Pressing the button runs no further action here.
				@Override
				public void onClick() {
				}
			});
		}
		
		return v;
	}
	
	/**
	 * This method is responsible to get the all requests received to the FB
	 * User
	 */
	private void getAllRequests() {

		// The three adapters are emptied at the start of each Facebook fetch.
		nameAdapter.clear();
		senderIdAdapter.clear();
		requestIdAdapter.clear();
		Session session = Session.getActiveSession();

		if (session != null && session.isOpened()) {
			// Shown before the asynchronous call; the callback or the email task dismisses it.
			pdGetReq.show();
			if (DEBUG)	Log.d(TAG, "getAllRequest()");
			// The callback runs once the Graph request to /me/apprequests completes, so the code
			// after executeAsync does not wait for the result.
			new Request(session, "/me/apprequests", null, HttpMethod.GET,
					new Request.Callback() {

						@Override
						public void onCompleted(Response response) {

							if (response != null) {

								GraphObject graphObject = response
										.getGraphObject();
								if (graphObject != null) {

									if (DEBUG) Log.d("ALL Requests",	graphObject.getProperty("data").toString());
												// The "data" property is turned into a string and
												// parsed again as a JSON array of requests.
												String obj = graphObject
														.getProperty("data")
														.toString();

												try {

													JSONArray reqJArray = new JSONArray(		obj);
													/*
													 * 'data' array will loop
													 * for all requests of a FB
													 * User
													 */
													requestList.clear();
													// All three lists are cleared before the loop, so a
													// repeated fetch does not add duplicates.
													requestListToDisplay.clear();
													filter.clear();
													for (int i = 0; i < reqJArray.length(); i++) {
														try {

															// A request whose JSON fails to parse is skipped,
															// and the loop goes on with the next one, so the request just
															// added is the list's last, not its i-th.
															requestList.add(new SlamRequests(					reqJArray.getJSONObject(i)));
															// Example: requests from senders A, B, A give
															// requestList [A, B, A], requestListToDisplay [A, B]
															// and filter [A, B]. The else branch handles the
															// first parsed request, when filter is still empty.
															// The display list gets a second object parsed from
															// the same JSON.
															if (filter.size() != 0) {
																if (!filter.contains(requestList.get(requestList.size() - 1).getSenderFbId())) {
																	if (DEBUG) Log.e(TAG, "IF array => "
																							+ reqJArray.getJSONObject(i).toString());
																	requestListToDisplay.add(new SlamRequests(reqJArray.getJSONObject(i)));
																	filter.add(requestList.get(requestList.size() - 1).getSenderFbId());
																	
																}
																
															} else {
																if (DEBUG) Log.e(TAG,
																			"FIRST TIME array => "
																					+ reqJArray.getJSONObject(i).toString());
																requestListToDisplay.add(new SlamRequests(reqJArray.getJSONObject(i)));
																filter.add(requestList.get(requestList.size() - 1).getSenderFbId());
															}
														} catch (JSONException e1) {
															e1.printStackTrace();
														}

													}

												} catch (JSONException e) {
													e.printStackTrace();
												}
											
												// Rows are appended after the loop; with no Facebook
												// requests the hint text is shown instead.
												if (requestList.size() > 0 && requestListToDisplay.size()>0) {

													for (int i = 0; i < requestListToDisplay.size() + 1; i++) {
														// Add the content to the linear layout
														llConLinearLayout.addView(addFbRequestView(i));
													}
													mHintView.setVisibility(View.GONE);
												} else {
													mHintView.setVisibility(View.VISIBLE);
													mHintView.setText(R.string.msg_no_requests_found);
												}

												/* Get the email requests */
												if (CC.isOnline() && isAdded()) {
													// Email requests are fetched only when a login email
													// is stored; otherwise the dialog is dismissed here,
													// because no email task will do it.
													if (!mLogin.getUserEmail().equals("")) {
														new getEmailRequests(mLogin.getUserEmail()).execute();
													} else {
														if (pdGetReq.isShowing() && isAdded()) {
															pdGetReq.dismiss();
														}
													}
												} else {
													if (pdGetReq.isShowing() && isAdded()) {
														pdGetReq.dismiss();
													}
												}
									
								} else if (pdGetReq.isShowing() && isAdded()) {
									// Facebook answered with an error: there are no requests to show.
									pdGetReq.dismiss();
								}
							}

						}

					}).executeAsync();

		} else {
			// Without an open session the dialog's button opens MainActivity so the user can log
			// in.
			new MessageDialog(context, "Please Log In & try again"	,new MessageDialog.onButtonClickListener() {

				@Override
				public void onClick() {
					Intent intLogin = new Intent(context, MainActivity.class);
					startActivity(intLogin);

				}
			});
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// The home button acts as a back press and reports the item handled; every other item goes
		// to the superclass.
		switch (item.getItemId()) {

		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	/**
	 * This method will add the Views to the linear layout and return the added
	 * view. This method takes 'int' as a parameter. If 'position' is equal to 0
	 * then the Content will be SlamRequests via Facebook. Or if it's greater than '0'
	 * then the SlamRequests associated with the user is created.
	 */
	private View addFbRequestView(int position) {

		View v;
		// Position 0 is the "via Facebook" section header; it has no click listener.
		if (position == 0) {
			v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_cell, null);
			TextView tvCellName = (TextView) v.findViewById(R.id.tvCellName);
			tvCellName.setText("SlamRequests via Facebook");
			/*
			 * Animation left to right
			 */
			Animation lr = AnimationUtils.loadAnimation(context, R.anim.anim_left_to_right);
			tvCellName.startAnimation(lr);
		} else {
			// Row positions start at 1, so position 1 shows requestListToDisplay entry 0.
			final int requestIndex = position - 1;
			v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_slam_user_item, null);
			final TextView tvUserName = (TextView) v.findViewById(R.id.tv_title);
			final ImageView ivUserProfilePic = (ImageView) v.findViewById(R.id.picture);
			// call ImageLoader to load the image
			ImageLoaderCircle mLoaderCircle = new ImageLoaderCircle(context);
			mLoaderCircle.clearCache();
			mLoaderCircle.DisplayImage(requestListToDisplay.get(requestIndex).getProfilePicLink(), ivUserProfilePic);

			tvUserName.setText(requestListToDisplay.get(requestIndex).getSenderName());

			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tap gathers every request id from this sender: if sender A sent r1 and
					// r3, all_request_id is [r1, r3], while request_id is r1, the request kept for
					// display.
					if (requestList.size() > 0) {

						ArrayList<String> usersAllReqIds = new ArrayList<String>();
						String userFbId = requestListToDisplay.get(requestIndex).getSenderFbId();

						for (int i = 0; i < requestList.size(); i++) {
							if (requestList.get(i).getSenderFbId().equals(userFbId)) {
								usersAllReqIds.add(requestList.get(i).getRequestId());
							}
						}

						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						RequestDetail fragRequestDetails = new RequestDetail();
						Bundle args = new Bundle();
						args.putString("sender_id", requestListToDisplay.get(requestIndex).getSenderDbId());
						args.putString("reqSender_name", requestListToDisplay.get(requestIndex).getSenderName());
						args.putString("request_id", requestListToDisplay.get(requestIndex).getRequestId());
						args.putStringArrayList("all_request_id",usersAllReqIds);
						// Tells RequestDetail which source the row came from; email rows pass
						// "email".
						args.putString("request_type", "fb");
						fragRequestDetails.setArguments(args);
						// The detail fragment replaces the content of R.id.framelayout and is
						// added to the back stack, so back returns here.
						transaction.replace(R.id.framelayout,fragRequestDetails);
						transaction.addToBackStack(null);
						transaction.commit();

					}
				}
			});
			/*
			 * Animation left to right
			 */
			Animation lr = AnimationUtils.loadAnimation(context, R.anim.anim_left_to_right);
			// One Animation instance is started on both the name and the picture.
			tvUserName.startAnimation(lr);
			ivUserProfilePic.startAnimation(lr);
		}

		return v;
	}
	
	/**
	 * This method will add the Views to the linear layout and return the added
	 * view. This method takes 'int' as a parameter. If 'position' is equal to 0
	 * then the Content will be SlamRequests via Email ID. Or if it's greater than '0'
	 * then the SlamRequests associated with the user is created.
	 */
	private View addEmailRequestView(int position) {

		View v;
		if (position == 0) {
			v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_cell, null);
			TextView tvCellName = (TextView) v.findViewById(R.id.tvCellName);
			tvCellName.setText("SlamRequests via Email");
			/*
			 * Animation left to right
			 */
			Animation lr = AnimationUtils.loadAnimation(context, R.anim.anim_left_to_right);
			tvCellName.startAnimation(lr);
		} else {
			// Position 1 maps to emailRequests entry 0, as in addFbRequestView.
			final int emailIndex = position - 1;
			v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_slam_user_item, null);
			TextView tvUserName = (TextView) v.findViewById(R.id.tv_title);
			ImageView ivUserProfilePic = (ImageView) v.findViewById(R.id.picture);
			// The row shows first and last name; no picture is loaded for email rows.
			tvUserName.setText(emailRequests.get(emailIndex).getSenderFirstName() + " "
							+emailRequests.get(emailIndex).getSenderLastName() );

			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					RequestDetail fragRequestDetails = new RequestDetail();
					Bundle args = new Bundle();
					// Email requests have no request ids, so request_id is empty and
					// all_request_id is null; only the first name is passed as the sender name.
					args.putString("sender_id", emailRequests.get(emailIndex).getSenderUserId());
					args.putString("reqSender_name", emailRequests.get(emailIndex).getSenderFirstName());
					args.putString("request_id", "");
					args.putStringArrayList("all_request_id",null);
					args.putString("request_type", "email");
					fragRequestDetails.setArguments(args);
					transaction.replace(R.id.framelayout,fragRequestDetails);
					transaction.addToBackStack(null);
					transaction.commit();

				}
			});
			/*
			 * Animation left to right
			 */
			Animation lr = AnimationUtils.loadAnimation(context, R.anim.anim_left_to_right);
			tvUserName.startAnimation(lr);
			ivUserProfilePic.startAnimation(lr);
		}

		return v;
	}

	


	/**
	 * @description this AsyncTask is responsible for getting email requests from Sever
	 */
	private class getEmailRequests extends AsyncTask<Void, Void, Void> {

		/**
		 * Built once in the constructor from the email, so one task instance always queries the
		 * same address.
		 */
		private String dataURL;
		private String result;
		/**
		 * Starts as SUCCESS: if Utility.isNotNull rejects the result, it stays SUCCESS and
		 * onPostExecute rebuilds rows from whatever emailRequests already holds.
		 */
		private int errorCode = ErrorCode.SUCCESS;
		
		public getEmailRequests(String email_id) {
			this.dataURL = RestApi.getEmailRequests(email_id).toString();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// getAllRequests may already have shown the dialog; it is shown here only when the
			// email fetch runs on its own.
			if (!pdGetReq.isShowing()) {
				pdGetReq.show();
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismissed whatever the outcome, since this task ends every fetch path that reaches
			// it.
			pdGetReq.dismiss();
			
			switch (errorCode) {
			// Rows are added only when the list is non-empty: the header plus one row per email
			// request.
			case ErrorCode.SUCCESS:
				if (emailRequests.size() > 0 ) {
					for (int i = 0; i < emailRequests.size() + 1; i++) {
						// Add the content to the linear layout
						llConLinearLayout.addView(addEmailRequestView(i));
					}
					mHintView.setVisibility(View.GONE);
				} 
				break;
				
			// The hint is shown only when there are also no Facebook rows.
			case ErrorCode.NO_RECORD_FOUND:
				if (requestListToDisplay.size() <= 0) {
					mHintView.setVisibility(View.VISIBLE);
				}
				
				break;
				
			case ErrorCode.INVALID_KEY:	
				new MessageDialog(context, R.string.msg_not_authorize);
				break;
				
			// Other codes, such as REQUEST_TIMEOUT, TRY_AGAIN or NULL, leave the screen unchanged.
			default:
				break;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The work runs on an extra thread that is joined at once, so doInBackground
				// blocks until it ends, and join makes the thread's writes to errorCode and
				// emailRequests visible to onPostExecute.
				Thread th = new Thread(new Runnable() {

					@Override
					public void run() {
						try {

							result = Utility.getDataFromURL(dataURL);
							
							Log.e(TAG, "result=> " + result);
							if (Utility.isNotNull(result)) {

								JSONObject objRes = new JSONObject(result);
								// A reply without "errorcode" gets ErrorCode.NULL, which falls to
								// the default case.
								errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
								
								if (errorCode == ErrorCode.SUCCESS) {
									// Cleared only after success is confirmed, so a failed fetch
									// keeps the earlier list.
									emailRequests.clear();
									String data  = objRes.getString("data");				
									JSONArray arrData = new JSONArray(data);
									for (int i = 0; i < arrData.length(); i++) {
										emailRequests.add(new EmailRequests(arrData.getJSONObject(i)));
									}
								}
							}
						} catch (ConnectException e) {
							// A failed connection maps to REQUEST_TIMEOUT; any other exception,
							// JSON parse errors included, maps to TRY_AGAIN below.
							errorCode = ErrorCode.REQUEST_TIMEOUT;
							e.printStackTrace();
						} catch (Exception e) {
							errorCode = ErrorCode.TRY_AGAIN;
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

	@Override
	public void onDetach() {
		
		super.onDetach();
		// The null check covers a detach before onCreateView created the dialog; dismissing stops
		// it from staying open after the fragment leaves its activity.
		if (pdGetReq !=null && pdGetReq.isShowing()) {
			pdGetReq.dismiss();
		}
	}
}
