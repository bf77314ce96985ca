/*
 * Lets the user invite friends in three ways: the in-app friends list, email, or a Facebook
 * request dialog. Navigation depends on the "from" argument. When it is empty, target screens
 * replace R.id.framelayout. Otherwise they are wrapped in an InviteFriendsHolder inside
 * R.id.framelayout_wrapper, and the surrounding pager's swiping is switched off. The Facebook
 * button opens the request dialog when an opened session exists; if not, it logs in, fetches the
 * profile and registers it with the server through userFacebookAndGoogleLogin, whose success
 * branch opens that dialog. Server error codes lead to email or password prompts, which end in a
 * retry or in LinkUserAccounts. Every lifecycle callback is passed to uiHelper so the Facebook
 * session follows the fragment.
 */
package com.bralevia.slam.book;

import android.annotation.SuppressLint;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.GcmMessageHandler;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.listview.CustomListView;
import com.bralevia.common.objects.Friends;
import com.bralevia.slam.book.welcome.InviteFriendsHolder;
import com.bralevia.slam.book.welcome.SelectFriendsViewPager;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class InviteFragment extends Fragment  {

	public static final String TAG = InviteFragment.class.getSimpleName();
	
	private CustomListView mFriendsList;
	private ProgressDialog mLoader;
	private CommonClass CC;
	private LoginSlambook mLogin;
	private int userId;
	private RelativeLayout mMainLayout;
	private TextView mHintView;
	private CheckBox mCheckAll;
	private LinearLayout llFooter;
	private RelativeLayout mHeaderLayout;
	private Session mSession;
	private UiLifecycleHelper uiHelper;
	private GraphUser mGraphUser;
	private String fbUserName,fb_id;
	List<String> items;
	private Button login_with_facebook;
	private LinearLayout llFbLogin;
	private ImageView mImageView;
    private float mScaleFactor;
    private final Matrix mMatrix = new Matrix();
    private static final int LeftToRight = 2;
    private static final int RightToLeft = 1;
    private int mDirection = RightToLeft;
    private static final int DURATION = 25000;
    private RectF mDisplayRect = new RectF();
    /**
     * Stays "" when the fragment is opened without arguments, which selects the dashboard
     * navigation. Any other value, such as the "welcomeActivity" that nextScreen passes, selects
     * the wrapper-container navigation and shows the "Not now" link.
     */
    private String mCalledFrom = "";
    
    
    /**
     * A pair that is still both zero means the right-to-left pan range has not been measured yet;
     * animate() fills it on the first right-to-left pass and reuses it afterwards.
     */
    private float rightToLeftFrom = 0, rightToLeftTo = 0, leftToRightFrom = 0, leftToRightTo = 0;
    
    private List<String> UserIdList = new ArrayList<String>();
    private boolean pendingPublishReauthorization = false;
    private boolean isDashboardOpened = false;

		
	/**
	 * uiHelper is created here with callback, before any other lifecycle method forwards to it, so
	 * session state changes are delivered to callback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mLogin = new LoginSlambook(getActivity());
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		final View V = inflater.inflate(R.layout.fragment_invite, container, false);
		mFriendsList = (CustomListView)V.findViewById(R.id.frinedsList);
		mMainLayout = (RelativeLayout)V.findViewById(R.id.mainLayout);
		mHintView = (TextView)V.findViewById(R.id.messageText);
		mCheckAll = (CheckBox)V.findViewById(R.id.header_select_all);
		mFriendsList = (CustomListView)V.findViewById(R.id.frinedsList);
		llFbLogin = (LinearLayout)V.findViewById(R.id.llFbLogin);
		llFooter = (LinearLayout)V.findViewById(R.id.footer_buttons);
		mHeaderLayout = (RelativeLayout)V.findViewById(R.id.header_buttons);
		// The cast throws ClassCastException when the host is not a DashBoardActivity, and the
		// catch skips the title in that case.
		try {
			((DashBoardActivity) getActivity()).getSupportActionBar().setTitle("Invite Friends");
		} catch (Exception e) {
			e.printStackTrace();
		}

    	try {
    		// mObj is a static reference to the pager screen and may be null outside that flow, so
    		// the call is guarded. Rebuilding this view turns paging back on after the buttons
    		// below turned it off.
    		SelectFriendsViewPager.mObj.viewPager.setPagingEnabled(true);
    	}catch (Exception e) {
			e.printStackTrace();
		}
		
    	try {
    		// getArguments() is null when no Bundle was set, so the call throws; the catch leaves
    		// mCalledFrom as "".
    		mCalledFrom = getArguments().getString("from");
    	}catch (Exception e) {
			e.printStackTrace();
		}
		
		mImageView = (ImageView)V.findViewById(R.id.ivBg);
		
		
		Button btnSlambookFriends = (Button)V.findViewById(R.id.btnSlambookFriends);//add button click listner
		btnSlambookFriends.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Dashboard flow: pushes the friends tab onto the main container with a back-stack
				// entry, so Back returns to this screen.
				if (mCalledFrom.equals("")) {

					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					SlambookFriendsTab fragInviteFriends = new SlambookFriendsTab();
					transaction.replace(R.id.framelayout, fragInviteFriends);
					transaction.addToBackStack(null);
					transaction.commit();
					
				}else {
					
					
					// Wrapped flow: the "fragment" key tells InviteFriendsHolder which list to
					// show. Paging stays off until this fragment's view is created again.
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					InviteFriendsHolder fragInviteFriends = new InviteFriendsHolder();
					Bundle b = new Bundle();
    				b.putString("fragment", "slambook_friends");
    				fragInviteFriends.setArguments(b);
					transaction.replace(R.id.framelayout_wrapper, fragInviteFriends);
					transaction.addToBackStack(null);
					transaction.commit();
					
					SelectFriendsViewPager.mObj.viewPager.setPagingEnabled(false);
					
				}
				
			}
		});


		// Shown only in the wrapped flow. It opens the dashboard and finishes the host activity,
		// so Back does not return to the invite screen.
		if (! mCalledFrom.equals("")) {
			
			
			TextView tvNotNow = (TextView)V.findViewById(R.id.tvNotNow);
			tvNotNow.setVisibility(View.VISIBLE);
			tvNotNow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Intent intDash = new Intent(getActivity(), DashBoardActivity.class);
					startActivity(intDash);
					if (! mCalledFrom.equals("")) {

						if (getActivity() != null) getActivity().finish();
						
					}
					
				}
			});
			
		}
		
		Button btnFbInvite = (Button)V.findViewById(R.id.btnFbinvite);//add button click listner
		btnFbInvite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With an opened session the request dialog appears at once. Without one,
				// FacebookLogin starts the login flow, and the toast appears right after login
				// starts.
				Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) {
						Log.e(TAG, "session found");
						inviteFriend();
					}else {
						Log.e(TAG, "session not found");
						FacebookLogin();
						Toast.makeText(getActivity(), getString(R.string.msg_request_sent_cancel), Toast.LENGTH_SHORT).show();
					}

			}
		});

		
		Button btnEmailInvite = (Button)V.findViewById(R.id.btnEmailInvite);//add button click listner
		btnEmailInvite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (mCalledFrom.equals("")) {
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					EmailInviteFragment fragInviteFriends = new EmailInviteFragment();
					transaction.replace(R.id.framelayout, fragInviteFriends);
					transaction.addToBackStack(null);
					transaction.commit();
					
					
				}else {
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					InviteFriendsHolder fragInviteFriends = new InviteFriendsHolder();
					Bundle b = new Bundle();
    				b.putString("fragment", "email_friends");
    				fragInviteFriends.setArguments(b);
					transaction.replace(R.id.framelayout_wrapper, fragInviteFriends);
					transaction.addToBackStack(null);
					transaction.commit();

					SelectFriendsViewPager.mObj.viewPager.setPagingEnabled(false);
				}

			}
		});
		
		
		
		return V;
		
	}
	

	/**
	 * Handed to UiLifecycleHelper in onCreate; it records the session that most recently changed
	 * state in mSession.
	 */
	private Session.StatusCallback callback =new Session.StatusCallback() {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			mSession = session;
			
			onSessionStateChange(session, state, exception);

			Log.e(TAG, "session=="+session.toString());

		}
	};
	
	
	/**
	 @method checking session state
	 */
	private  void onSessionStateChange(Session session, SessionState state, Exception exception) {

		// Only the closed state does anything: it closes the session. The opened and in-between
		// states are just logged.
		if (state.isOpened()) {

			Log.i(TAG, "Logged in...");

		} 
		else if (state.isClosed()) {

			session.close();
			Log.i(TAG, "Logged out...");

		}
		else {
			Log.i(TAG, "Logged out else...");
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
		mDirection = RightToLeft;
		
		
		// post defers the work until the view is laid out; before layout getHeight() returns 0.
		// The factor fits the drawable's height to the view, for example an 800 px view and a 400
		// px drawable give 2.0.
		mImageView.post(new Runnable() {
	           

			@Override
	           public void run() {

	               mScaleFactor = (float) mImageView.getHeight() / (float) mImageView.getDrawable().getIntrinsicHeight();

	               mMatrix.postScale(mScaleFactor, mScaleFactor);

	               mImageView.setImageMatrix(mMatrix);

	           }

	       });
		
	}
	
	
	/**
	 * Starts a fresh Facebook read session with profile, email and friends permissions. When it
	 * opens, the profile is fetched and passed to the server login task.
	 */
	public void FacebookLogin() {

        Log.d(TAG,"FacebookLogin()");
        List<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("email");
        permissions.add("user_friends");

        Log.d(TAG,"FacebookLogin()");
        
        // The new session becomes the active one, so the Facebook button's
        // Session.getActiveSession() check sees the session opened here.
        Session s = new Session(getActivity());
        
        Session.setActiveSession(s);
        
        // Building the request from this fragment makes the login activity's result come back to
        // this fragment; onActivityResult then forwards it to uiHelper.
        Session.OpenRequest request = new Session.OpenRequest(this);
        s.isOpened();
        request.setPermissions(permissions);

        request.setCallback(new Session.StatusCallback() {
            public void call(final Session session, SessionState state, Exception exception) {
            	
            	Log.d(TAG,"if session.isOpened()="+session.isOpened()+" "+state.name());

                
                Log.d(TAG,"if session.isOpened()="+session.isOpened()+" "+state.name());
                
                if (session.isOpened()) {
                    
                    // Once the session is open, the profile is fetched asynchronously, and
                    // onCompleted runs with the user, or with null if the request failed.
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                           
                           if (user != null) {

                                Log.d(TAG, "user=" + user.toString());
                                mGraphUser = user;
                                fbUserName = user.getFirstName()+" "+user.getLastName();
                                Log.d(TAG, "fbUserName=" + fbUserName);
                                fb_id = user.getId();
                                
                                String  email = "";
                                try {
                                	// The email property is absent when it was not granted.
                                	// toString() on null then throws, the catch swallows it, and
                                	// email stays "".
                                	email = user.getProperty("email").toString();
                                	Log.d(TAG, "email_id : "+email);

                                } catch (Exception e) {}

                                // Stores the Facebook profile locally with user id 0. The
                                // server-assigned id replaces it when the registration task
                                // succeeds.
                                mLogin.setUser(0, fb_id, "",user.getFirstName(), user.getLastName(), email, "", "fb");
                                
                                String pkey = GcmMessageHandler.getSessionPushKey(getActivity());
                                
                                // A missing push key is sent to the server as "".
                                if(Utility.isNull(pkey)) pkey = "";
                                
                                // When isLoggedIn() reports false, the profile is registered with
                                // the server. Otherwise the dashboard is opened directly.
                                if (! mLogin.isLoggedIn()) {
				        			
				        			new userFacebookAndGoogleLogin(getActivity(), user.getFirstName(), user.getLastName(), email, fb_id, "", pkey).execute();

				        		}else {
				        			
				        			Intent intLogin = new Intent(getActivity(),DashBoardActivity.class);
				        	        startActivity(intLogin);
				        		}

                            } else {
                                // A null user means the profile request failed, so the local login
                                // is cleared.
                                mLogin.logout();                            
                            }
                        }

                    });
                } else {
                    Log.d(TAG, "else session.isOpened()=" + session.isOpened());
                }
            }
        });
        
        // Starts the login UI. The callback set above runs on each state change of this session.
        s.openForRead(request);
        
        Log.d(TAG, "setCallback() session.isOpened()=" + s.isOpened());
    }
	

	/**
	 @method remove invitable friends from accepted request list
	 */
	private void removeFromList(String invitableTokens) {

		// Splits a comma-separated id list, for example "12,34" becomes ["12","34"]; an empty
		// string yields a single empty token.
		String[] invitable_spli = invitableTokens.split(",");
		Log.e("invitable_split ", " "+invitable_spli.length);

		ArrayList<String> finalList = new ArrayList<String>();

		for (int j = 0; j < invitable_spli.length; j++) {
			finalList.add(invitable_spli[j]);
		}
		for (int j = 0; j < invitable_spli.length; j++) {
			Log.e(TAG, finalList.get(j));
		}


		// Stepping i back after a removal checks the element that just shifted into slot i. For
		// example, if both items of [a,b] match, a is removed at 0, i returns to 0, and b, now at
		// 0, is removed too.
		for (int i = 0; i < friendList.size(); i++) {

			if (finalList.contains(friendList.get(i).getId())) {
				friendList.remove(i);
				i--;
			} 
		}

		if (friendList != null && friendList.size() <= 0) {

		}
	}


	/**
	 * Sets the same selected flag on every friend, then installs a new adapter over the same list
	 * so the list view rebuilds its rows.
	 */
	private void selectAll(boolean select) {
		for (int i = 0; i < friendList.size(); i++) {

			friendList.get(i).setSelected(select);

		}

		Log.e (TAG, "size="+friendList.size());
		mFriendsList.setAdapter(new FriendAdapter(getActivity(), friendList));
		
	}
	

	private void nextScreen() {

		// Pops the current back-stack entry, then replaces the container with a new
		// InviteFragment. The wrapped flow passes "from" again so the new instance keeps wrapper
		// navigation. Neither commit adds a back-stack entry.
		if (! mCalledFrom.equals("")) {

			getFragmentManager().popBackStack();

			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			InviteFragment inviteFragment = new InviteFragment();

			Bundle b = new Bundle();
    		b.putString("from", "welcomeActivity");
    		inviteFragment.setArguments(b);

			transaction.replace(R.id.framelayout_wrapper, inviteFragment);
			transaction.commit();



		}else {

			getFragmentManager().popBackStack();

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			InviteFragment inviteFragment = new InviteFragment();
			transaction.replace(R.id.framelayout, inviteFragment);
			transaction.commit();

		}

	}


	private void reset() {

		// Clears every selected flag. An empty list hides the main layout and shows the "no
		// records" hint instead.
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
		

		mFriendsList.setAdapter(new FriendAdapter(getActivity(), friendList));
	}
	
	
	private void loadHistory (String query) {

		// Builds a one-column MatrixCursor from the friends' names, reusing the single-element row
		// array for each addRow call. It then runs the query through the adapter's filter.
		items = new ArrayList<String>();

		for (int a = 0; a < friendList.size(); a++) {
			
			items.add(friendList.get(a).getName());
			
		}
		String[] columns = new String[] { "_name" };
		Object[] temp = new Object[] { "default" };

		MatrixCursor cursor = new MatrixCursor(columns);
		
		
		if (items.size() > 0) {


			Log.d("FrindList : " + friendList.size(), "items : " + items.size());
			for (int i = 0; i < items.size(); i++) {
				temp[0] = items.get(i);
				cursor.addRow(temp);
			}

		}

		FriendAdapter mFriend = new FriendAdapter(getActivity(),cursor, friendList);

		mFriend.getFilter().filter(query);


	}

	
	/**
	 * The result is forwarded to uiHelper, which passes it to the active Facebook session so a
	 * pending login can finish.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		Log.e("fragment tivityResult", "onActivityResult");
	}

	
		/**
		 * Shared by removeFromList, selectAll, reset and loadHistory; it starts empty.
		 */
		private ArrayList<Friends> friendList = new ArrayList<Friends>();

		/**
		 * The adapter keeps the list reference it is given, so flags set on friendList are the
		 * same objects it sees. The background-pan methods nested here work on the fragment's
		 * image view, matrix and direction fields.
		 */
		public class FriendAdapter extends BaseAdapter implements Filterable {

			private LayoutInflater mInflater;
			private List<Friends> data, orig;

			public FriendAdapter(Context context, List<Friends> data) {
			
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.data = data;

			}
			
			public FriendAdapter(Context context,Cursor cursor, List<Friends> data) {
				
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.data = data;
				getFilter();

			}

			@Override
			public int getCount() {

				return 0;
				
				
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				return null;
			}
			
			
			  /**
			   Pans the background image in the current direction, reversing it when each pass ends.
			   */
			  private void animate() {
				  
			        // Recomputes the image's on-screen rectangle from the current matrix before
			        // deciding the range.
			        updateDisplayRect();

			        if (mDirection == RightToLeft) {

			        	if (rightToLeftFrom == 0 && rightToLeftTo ==0) {

			        		rightToLeftFrom = mDisplayRect.left;
			        		// Slides until the image's right edge meets the view's right edge. For
			        		// example, mapped left 0, right 1600 and view width 720 give from 0
			        		// and to -880.
			        		rightToLeftTo = mDisplayRect.left - (mDisplayRect.right - mImageView.getWidth());
						}

						animate(rightToLeftFrom, rightToLeftTo);

					} else {

						animate(leftToRightFrom, leftToRightTo);

			        }
			    }

			    /**
			     * Each frame resets the matrix, scales it, then translates it by the animated
			     * value, so translations never add up across frames. Each pass lasts DURATION
			     * (25000 ms). When a pass ends, the direction flips and animate() starts the next
			     * pass, so panning keeps going.
			     */
			    private void animate(float from, float to) {
			        
			    	
			    	final ValueAnimator mCurrentAnimator = ValueAnimator.ofFloat(from, to);

			        mCurrentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			            @Override
			            public void onAnimationUpdate(ValueAnimator animation) {

			                float value = (Float) animation.getAnimatedValue();

			                mMatrix.reset();
			                mMatrix.postScale(mScaleFactor, mScaleFactor);
			                mMatrix.postTranslate(value, 0);
			                
			                mImageView.setImageMatrix(mMatrix);
			                
			            }
			        });
			        
			        mCurrentAnimator.setDuration(DURATION);
			        mCurrentAnimator.addListener(new AnimatorListenerAdapter() {
			            @Override
			            public void onAnimationEnd(Animator animation) {

			            	if (mDirection == RightToLeft) {

			    				mDirection = LeftToRight;
			    			} else {

			    				mDirection = RightToLeft;
			    			}

			            	animate();

			            }
			        });

			        mCurrentAnimator.start();
			    }

			    private void updateDisplayRect() {

			        // The drawable's intrinsic bounds mapped through mMatrix give its displayed
			        // rectangle. For example, a 400x300 drawable at scale 2 with no translation
			        // maps to (0,0,800,600).
			        mDisplayRect.set(0, 0, mImageView.getDrawable().getIntrinsicWidth(),
			                mImageView.getDrawable().getIntrinsicHeight());

			        mMatrix.mapRect(mDisplayRect);
			    }


			@Override
			public Filter getFilter() {
				
				return null;
			}



		}


	

	/**
	@Method that will be constructed after user click on invite button.
	 */
	private void inviteFriend() {

		// The request carries a text message and a JSON "data" payload built by string
		// concatenation, for example {"sender_id":"42"} for user id 42.
		Bundle params = new Bundle();
		params.putString("message", mLogin.getUserName()+" invites you to feel SlamBook.");
		params.putString("data", "{\"sender_id\":\""+mLogin.getUserId()+"\"}");
		Session session = Session.getActiveSession();
		// The dialog is shown only for an opened session; otherwise the method does nothing.
		if (session != null && session.isOpened()) {

			WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(), session, params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, FacebookException error) {

					// Cancelling shows the cancel message, and any other error shows a toast.
					// Success is reported only when Facebook returns a request id.
					if (error != null) {

						if (error instanceof FacebookOperationCanceledException) {

							new MessageDialog(getActivity(),R.string.msg_request_sent_cancel);
							Log.e(TAG, "SIZE AR="+UserIdList.size());

						} else {


							Toast.makeText(getActivity(), "Network Error",Toast.LENGTH_SHORT).show();


						}
					} else {
						final String requestId = values.getString("request");
						if (requestId != null) {

							new MessageDialog(getActivity(),R.string.msg_request_sent_success);

						}
					}

				}

			}).build();

			requestsDialog.show();

		}

	}


	/**
	 * onPause, onDestroy and onSaveInstanceState all forward to uiHelper, as it needs every
	 * lifecycle step to keep the session in step.
	 */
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


	/**
	 @Class For linking the social login to an existing account with its password
	 */
	class LinkUserAccounts extends AsyncTask<Void, Void, Void>{

		/**
		 * errorCode starts as TRY_AGAIN. A null or empty server reply leaves it there, and
		 * onPostExecute shows the try-again message.
		 */
		private String result;
		private Context context;
		private ProgressDialog mLoader;
		private String dataURL,userEmail,userId;
		private LoginSlambook mLogin;
		private int errorCode = ErrorCode.TRY_AGAIN;
		private CommonClass CC;
		private ArrayList<String> arrayList = new ArrayList<String>();

		/**
		 * Convenience form that links only a Facebook id, passing "" as the Google id.
		 */
		public LinkUserAccounts(Context context, String userId, String userEmail, String password, String facebookId) {

			this(context, userId, userEmail, password, facebookId, "");

		}

		LinkUserAccounts(Context context,String uid,String uemail,String upass, String ufbid, String ugid){

			this.context = context;
			mLogin = new LoginSlambook(context);
			CC = new CommonClass(context);
			// The request URL is built once here, from the id, email, password and social ids.
			// userEmail and userId are not set by either constructor.
			dataURL = RestApi.linkAccount( uid, uemail,upass, ufbid,ugid).toString();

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
		protected void onPostExecute(Void aVoid) {

			// The loader is dismissed before the error code is handled. Invalid key and wrong
			// password both show a message, reopen the cached Facebook session, and log out of
			// Facebook and locally.
			if (mLoader != null && mLoader.isShowing())mLoader.dismiss();

			if (errorCode == ErrorCode.SUCCESS) {

				Intent intList = new Intent();
				intList.setClass(context, DashBoardActivity.class);
				startActivity(intList);
				
			}else if (errorCode == ErrorCode.INVALID_KEY) {
				new MessageDialog(context, R.string.msg_not_authorize);
				mSession = Session.openActiveSessionFromCache(context);
				mLogin.logoutFromFacebook(mSession);
				mLogin.logout();

			}else if (errorCode == ErrorCode.INVALID_PASSWORD) {

				new MessageDialog(context,getString(R.string.msg_password_not_matched));
				mSession = Session.openActiveSessionFromCache(context);
				mLogin.logoutFromFacebook(mSession);
				mLogin.logout();
								

			} else if (errorCode == ErrorCode.TRY_AGAIN) {

				new MessageDialog(context, R.string.msg_try_again);

			}else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {

				new MessageDialog(context, R.string.msg_request_timeout);

			}


			super.onPostExecute(aVoid);
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {

				// The request runs on a separate thread, and join() waits for it. The fields it
				// writes are therefore visible when doInBackground returns and onPostExecute reads
				// them.
				Thread th = new Thread(new Runnable() {

					@Override
					public void run() {

						try {

							result = Utility.postDataToURL(dataURL);
							

							if(Utility.isNotNull(result)) {

								JSONObject objRes = new JSONObject(result);
								errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
								
								if(errorCode == ErrorCode.SUCCESS){

									// getString throws when "data" or "user_id" is missing, and
									// parseInt throws on a non-numeric id. The generic catch turns
									// either case into TRY_AGAIN.
									String user_id=objRes.getJSONObject("data").getString("user_id");
									if (user_id!=null && !user_id.equals("")) 
									mLogin.setUserId(Integer.parseInt(user_id));
									
								}


							}
						} catch (ConnectException  e) {

							// A failed connection maps to the timeout message; every other
							// exception maps to try-again.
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
	
	
	/**
	 * Sends the Facebook profile to the server with a GET request, then branches on the returned
	 * error code. Success stores the server id and opens the request dialog. The other codes ask
	 * for an email or a password, retry, link accounts or log out.
	 */
	class userFacebookAndGoogleLogin extends AsyncTask<Void, Void, Void>{

		private String result;
		private Context context;
		private ProgressDialog mLoader;
		private String dataURL,userEmail,userId;
		private String ufname,ulname,uemail,ufbid,ugid;
		private LoginSlambook mLogin;
		/**
		 * Defaults to TRY_AGAIN, so an empty reply shows the try-again message.
		 */
		private int errorCode = ErrorCode.TRY_AGAIN;
		private CommonClass CC;

		userFacebookAndGoogleLogin(Context context, String ufirstname, String ulastname, String uemail, String ufbid, String ugid, String pkey) {

			this.context = context;
			mLogin = new LoginSlambook(context);
			CC = new CommonClass(context);
			// The app version code is sent with the request together with the platform name
			// "android".
			String appVer = CC.getAppVersionCode();

			ufname = ufirstname;
			ulname = ulastname;
			this.uemail = uemail;
			this.ufbid = ufbid;
			this.ugid = ugid;

			dataURL = RestApi.registerViaFbAndGoogle(ufirstname, ulastname, uemail, ufbid, ugid, pkey, "android", appVer).toString();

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
		protected void onPostExecute(Void aVoid) {

			super.onPostExecute(aVoid);
			if (mLoader != null && mLoader.isShowing())mLoader.dismiss();

			// userId is always set here, because doInBackground turns a SUCCESS without "data"
			// into TRY_AGAIN. The id goes into the fragment's own mLogin, not this task's copy,
			// and inviteFriend then uses it as sender_id.
			if (errorCode == ErrorCode.SUCCESS) {

				Log.e("on success", "on success");

				InviteFragment.this.mLogin.setUser(Integer.parseInt(userId), ufbid, ugid, ufname, ulname, uemail, "", "fb");
				inviteFriend();

			}else if (errorCode == ErrorCode.INVALID_KEY) {

				new MessageDialog(context, R.string.msg_not_authorize);
				mSession = Session.openActiveSessionFromCache(context);
				mLogin.logoutFromFacebook(mSession);
				mLogin.logout();

			}else if (errorCode == ErrorCode.ASK_USER_EMAIL) {

				// The server wants an email. A valid entry re-runs this task with the stored names
				// and ids and the new email. An invalid entry just closes the dialog, and Cancel
				// logs out of Facebook and locally.
				final EditText txtEmailId = new EditText(context);
				txtEmailId.setTag("email");
				txtEmailId.setHint(getString(R.string.hint_email));
				new AlertDialog.Builder(context)
				.setTitle(getString(R.string.hint_email))
				.setMessage("Hi "+mLogin.getUserFirstName() +" welcome back, it seems we are missing your email id, please specify your email id to continue..")
				.setView(txtEmailId)
				.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {


						if (Utility.checkEmail(txtEmailId.getText().toString())) {


							new userFacebookAndGoogleLogin(context, mLogin.getUserFirstName(), mLogin.getUserLastName(), txtEmailId.getText().toString(), mLogin.getFacebookId(), mLogin.getGoogleId(), GcmMessageHandler.getSessionPushKey(context)).execute();

						}


					}
				})

				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {

						mSession = Session.openActiveSessionFromCache(context);
						mLogin.logoutFromFacebook(mSession);
						mLogin.logout();

					}
				}).show();


			} else if (errorCode == ErrorCode.USER_ALREADY_REGISTERED) {

				// Saves the server id and returned email first. The password prompt then shows
				// that email in a disabled field, and only the password can be typed.
				mLogin.setUser(Integer.parseInt(userId), ufbid, ugid, ufname, ulname, userEmail, "", "fb");

				final EditText txtEmailId = new EditText(context);
				txtEmailId.setTag("email");
				final EditText txtPassword = new EditText(context);
				txtPassword.setTag("password");
				LinearLayout mLayout = new LinearLayout(context);
				mLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(10, 0, 10 , 0);
				txtEmailId.setLayoutParams(lp);
				txtEmailId.setText(userEmail);
				txtEmailId.setEnabled(false);
				// The password variation masks the typed characters.
				txtPassword.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				txtPassword.setLayoutParams(lp);

				mLayout.addView(txtEmailId);
				mLayout.addView(txtPassword);

				txtPassword.setHint("Enter Password");
				new AlertDialog.Builder(context)
				.setTitle(getString(R.string.hint_password))
				.setMessage(getString(R.string.msg_enter_password))
				.setView(mLayout)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {


						// When online, the entered password is sent with LinkUserAccounts to link
						// the Facebook id to the existing account; when offline, a no-internet
						// message is shown.
						if (CC.isOnline()) {

							new LinkUserAccounts(context, userId, userEmail, txtPassword.getText().toString(), mLogin.getFacebookId()).execute();
						}else {

							new MessageDialog(context, getString(R.string.msg_no_internet));

						}



					}
				})

				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {

						mSession = Session.openActiveSessionFromCache(context);
						mLogin.logoutFromFacebook(mSession);
						mLogin.logout();

					}
				}).show();



			}else if (errorCode == ErrorCode.REGISTRATION_FAILED) {

				// Handled like the email prompt above, with a different message: a valid email
				// retries the registration and Cancel logs out.
				final EditText txtEmailId = new EditText(context);
				txtEmailId.setTag("email");
				txtEmailId.setHint(getString(R.string.hint_email));
				new AlertDialog.Builder(context)
				.setTitle(getString(R.string.hint_email))
				.setMessage("It looks like we didn't got your email id, please enter your email id to continue login")
				.setView(txtEmailId)
				.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {


						if (Utility.checkEmail(txtEmailId.getText().toString())) {


							new userFacebookAndGoogleLogin(context, mLogin.getUserFirstName(), mLogin.getUserLastName(), txtEmailId.getText().toString(), mLogin.getFacebookId(), mLogin.getGoogleId(), GcmMessageHandler.getSessionPushKey(context)).execute();

						}


					}
				})

				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

						mSession = Session.openActiveSessionFromCache(context);
						mLogin.logoutFromFacebook(mSession);
						mLogin.logout();


					}
				}).show();


			}else if (errorCode == ErrorCode.TRY_AGAIN) {

				new MessageDialog(context, R.string.msg_try_again);

			}else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {

				new MessageDialog(context, R.string.msg_request_timeout);

			}

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {

				Thread th = new Thread(new Runnable() {

					@Override
					public void run() {

						try {

							result = Utility.getDataFromURL(dataURL);

							if(Utility.isNotNull(result)) {

								JSONObject objRes = new JSONObject(result);
								errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
								// optString gives "" when "data" is missing. A SUCCESS without
								// data is downgraded to TRY_AGAIN, so the success branch never
								// parses a missing user id.
								String data = objRes.optString("data");

								if (Utility.isNotNull(data)) {

									JSONObject dataObject = new JSONObject(data);
									// user_id is read whenever "data" is present, whatever the
									// code. If it is missing, getString throws and the catch sets
									// TRY_AGAIN.
									userId = dataObject.getString("user_id");
									Log.e(TAG, "result uid => "+userId);

									if (errorCode == ErrorCode.SUCCESS) {

										mLogin.setUserQuestion(dataObject.optString("user_questions"));

									}else if (errorCode == ErrorCode.USER_ALREADY_REGISTERED) {

										// The email is read only for an already-registered
										// account, where it prefills the password prompt.
										userEmail = dataObject.getString("email");
										Log.e(TAG, userEmail+"\n"+userId);

									}
								} else if (errorCode == ErrorCode.SUCCESS) {
									errorCode = ErrorCode.TRY_AGAIN;
								}


							}
						} catch (ConnectException  e) {

							errorCode = ErrorCode.REQUEST_TIMEOUT;
							e.printStackTrace();

						} catch (Exception e) {

							errorCode = ErrorCode.TRY_AGAIN;
							e.printStackTrace();

						}


					}
				});

				// Same pattern as the link task: join() makes this call block until the request
				// thread finishes, so errorCode, userId and userEmail are final when onPostExecute
				// reads them.
				th.start();
				th.join();

			} catch (Exception e) {

				e.printStackTrace();

			}

			return null;

		}

	}

}
