/*
 * Runs the main dashboard screen, with a banner ad, a toolbar and a row of tab controls that swap
 * fragments into one frame layout. On creation it stores the action bar height in the login
 * helper, starts a Facebook Graph fetch of the user's app requests, and picks the first fragment
 * from the launching intent's extras. The Graph callback keeps one request per sender and, if any
 * remain, starts an AsyncTask that loads email requests from the REST server. When that task
 * succeeds with at least one email request, it adds their number to the Facebook count and shows
 * an animated badge if the total is above the stored request count. Logout ends the Facebook
 * session and the local login, then opens MainActivity and finishes this activity.
 */
package com.bralevia.slam.book;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.objects.EmailRequests;
import com.bralevia.common.objects.Friends;
import com.bralevia.common.objects.SlamRequests;
import com.bralevia.slam.book.tabs.EditSlambookTab;
import com.bralevia.slam.book.tabs.FeedTab;
import com.bralevia.slam.book.tabs.MySlamBookTab;
import com.bralevia.slam.book.tabs.RequestTab;
import com.bralevia.slam.book.tabs.SlamsFilledByMeTab;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashBoardActivity extends ActionBarActivity implements
        View.OnClickListener {

    private Context context;
    private TextView tvBadge;
    private LoginSlambook mLogin;
    FrameLayout mFrameLayout;
    private Typeface font;
    TextView tvFeed,tvMySlam,tvSlamsFilledByMe,ivRequests,ivEditSlamBook,ivInviteFriends,ivLogOut;
    private Session mSession;
    LinearLayout llReqContainer;
    private static final String TAG = DashBoardActivity.class.getSimpleName();

    /**
     * Filled by getEmailRequestCount on its background thread and read in its onPostExecute on the
     * UI thread; it is cleared only when the server replies with success.
     */
    private ArrayList<EmailRequests> emailRequests = new ArrayList<>();
    private ArrayList<Friends> friendList = new ArrayList<>();
    /**
     * Every request parsed from the Graph reply, kept in reply order; each fetch clears it again
     * so results do not pile up.
     */
    private ArrayList<SlamRequests> requestList = new ArrayList<SlamRequests>();
    /**
     * The first request from each sender only; its size is the Facebook part of the badge count.
     */
    private ArrayList<SlamRequests> requestListToDisplay = new ArrayList<SlamRequests>();
    /**
     * Sender ids already placed in requestListToDisplay, used to drop later requests from the same
     * sender.
     */
    private ArrayList<String> filter = new ArrayList<String>();
    AdView ads;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        ads = (AdView) findViewById(R.id.Mybanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        ads.loadAd(adRequest);
        ads.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                ads.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ads.setVisibility(View.VISIBLE);
            }
        });
        // The banner starts hidden; the listener above shows it only after an ad loads and hides
        // it again if loading fails.
        ads.setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("SlamBook");
        context = this;
        mLogin = new LoginSlambook(this);
        tvBadge = (TextView) findViewById(R.id.tvBadge);
        mFrameLayout = (FrameLayout) findViewById(R.id.framelayout);
        font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        tvFeed = (TextView) findViewById(R.id.tvFeed);
        tvFeed.setOnClickListener(this);
        tvMySlam = (TextView) findViewById(R.id.tvMySlam);
        tvMySlam.setOnClickListener(this);
        tvSlamsFilledByMe = (TextView) findViewById(R.id.tvSlamsFilledByMe);
        tvSlamsFilledByMe.setOnClickListener(this);
        ivRequests = (TextView) findViewById(R.id.ivRequests);
        ivRequests.setTypeface(font);
        llReqContainer = (LinearLayout)findViewById(R.id.llReqContainer);
        llReqContainer.setOnClickListener(this);
        ivEditSlamBook = (TextView) findViewById(R.id.ivEditSlamBook);
        ivEditSlamBook.setTypeface(font);
        ivEditSlamBook.setOnClickListener(this);
        ivInviteFriends = (TextView) findViewById(R.id.ivInviteFriends);
        ivInviteFriends.setTypeface(font);
        ivInviteFriends.setOnClickListener(this);
        ivLogOut = (TextView) findViewById(R.id.ivLogOut);
        ivLogOut.setTypeface(font);
        ivLogOut.setOnClickListener(this);

        LinearLayout layout = (LinearLayout) findViewById(R.id.header);

        //Calculate ActionBar height
        int height = 0;
        // Resolves the theme's actionBarSize into pixels for this display; if the theme has no
        // such attribute, height stays 0 and the stored toolbar height is left unchanged.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        if (height != 0) {
            mLogin.setToolBarHeight(height);
        }
        Log.e("DashBoard", "AFTER SET HEIGHT =>" + mLogin.getToolbarHeight());
        // The Graph request is asynchronous, so the badge is updated some time after onCreate has
        // returned.
        getAllRequests();
        String mCalledFrom,mUserId,mUserFirstName,mUserLastname;
        boolean thanks = false;
        // A missing extra makes getStringExtra return null rather than throw; the catch only sets
        // empty strings, and thanks keeps its false default there.
        try {
            mCalledFrom = getIntent().getStringExtra("called_from");
            mUserId = getIntent().getStringExtra("user_id");
            mUserFirstName = getIntent().getStringExtra("first_name");
            mUserLastname = getIntent().getStringExtra("last_name");
            thanks = getIntent().getBooleanExtra("thanks", false);
        } catch (Exception e) {
            mCalledFrom = "";
            mUserId = "";
            mUserFirstName = "";
            mUserLastname = "";
        }

        // Three outcomes follow. Both ids set with called_from "notification" shows
        // MySlambookDetail for that user. Either id null shows the feed with its tab selected.
        // Both set but empty, or set to another source, commits no fragment and selects no tab.
        if (mCalledFrom != null && mUserId != null) {
            if (!mCalledFrom.equals("") && !mUserId.equals("")) {
                if (mCalledFrom.equals("notification")) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    MySlambookDetail fragRequestDetails = new MySlambookDetail();
                    Bundle args = new Bundle();
                    args.putString("user_id", mUserId);
                    args.putString("user_name", mUserFirstName + " " + mUserLastname);
                    args.putBoolean("thanks", thanks);
                    fragRequestDetails.setArguments(args);
                    transaction.replace(R.id.framelayout, fragRequestDetails);
                    transaction.commit();
                }
            }
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            FeedTab fragFeed = new FeedTab();
            transaction.replace(R.id.framelayout, fragFeed);
            transaction.commit();
            tvFeed.setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing every selection first leaves only the clicked control selected; the logout case
        // selects nothing and changes no fragment.
        resetAllButton();
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        switch (v.getId()) {
            case R.id.tvFeed: {
                tvFeed.setSelected(true);
                transaction.replace(R.id.framelayout, new FeedTab());
                // removeAllFragments commits one removal per current fragment before this replace
                // is committed, and transactions run in commit order. The new tab fragment is not
                // yet in the manager's list, so it is not removed.
                removeAllFragments();
                transaction.commit();
                break;
            }
            case R.id.tvMySlam: {
                tvMySlam.setSelected(true);
                transaction.replace(R.id.framelayout, new MySlamBookTab());
                getSupportFragmentManager().popBackStack();
                removeAllFragments();
                transaction.commit();
                break;
            }
            case R.id.tvSlamsFilledByMe: {
                tvSlamsFilledByMe.setSelected(true);
                transaction.replace(R.id.framelayout, new SlamsFilledByMeTab());
                getSupportFragmentManager().popBackStack();
                removeAllFragments();
                transaction.commit();
                break;
            }
            case R.id.llReqContainer: {
                // Opening the requests tab hides the badge; the stored count set in onPostExecute
                // keeps the same total from showing it again.
                tvBadge.setVisibility(View.GONE);
                llReqContainer.setSelected(true);
                transaction.replace(R.id.framelayout, new RequestTab());
                getSupportFragmentManager().popBackStack();
                removeAllFragments();
                transaction.commit();
                break;
            }
            case R.id.ivEditSlamBook: {
                ivEditSlamBook.setSelected(true);
                transaction.replace(R.id.framelayout, new EditSlambookTab());
                getSupportFragmentManager().popBackStack();
                removeAllFragments();
                transaction.commit();
                break;
            }
            case R.id.ivInviteFriends: {
                ivInviteFriends.setSelected(true);
                transaction.replace(R.id.framelayout, new InviteFragment());
                getSupportFragmentManager().popBackStack();
                removeAllFragments();
                transaction.commit();
                break;
            }
            case R.id.ivLogOut: {

                // The logout work runs only from the dialog's positive button; Cancel just
                // dismisses the dialog.
                new AlertDialog.Builder(context)
                        .setTitle("Logout")
                        .setMessage("Are you sure want to logout ?")
                        .setPositiveButton("Logout",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The cached session is handed to logoutFromFacebook as it
                                        // is, so that helper receives whatever the cache returns.
                                        mSession = Session.openActiveSessionFromCache(context);
                                        mLogin.logoutFromFacebook(mSession);
                                        mLogin.logout();
                                        Intent mIntent = new Intent(context,
                                                MainActivity.class);
                                        context.startActivity(mIntent);
                                        // Finishing stops Back from returning to the dashboard
                                        // after logout.
                                        finish();
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show();
                break;
            }
        }

    }

    /**
     * Clears the selected state of all seven tab controls, including the requests container rather
     * than its icon.
     */
    public void resetAllButton() {
        tvFeed.setSelected(false);
        tvMySlam.setSelected(false);
        tvSlamsFilledByMe.setSelected(false);
        llReqContainer.setSelected(false);
        ivEditSlamBook.setSelected(false);
        ivInviteFriends.setSelected(false);
        ivLogOut.setSelected(false);
    }

    /**
     * The manager's fragment list can be null and can hold null slots, and both are skipped. Each
     * remaining fragment is removed in its own transaction.
     */
    public void removeAllFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment frag : fragments) {
                if (frag != null) {
                    getSupportFragmentManager().beginTransaction().remove(frag)
                            .commit();
                }
            }
        }
    }

    /**
     * Runs only when a cached Facebook session is open; otherwise nothing is fetched and the badge
     * stays hidden.
     */
    private void getAllRequests() {

        Session session = Session.openActiveSessionFromCache(context);

        if (session != null && session.isOpened()) {
            new Request(session, "/me/apprequests", null, HttpMethod.GET,
                    new Request.Callback() {

                        @Override
                        public void onCompleted(Response response) {
                            // A null response sends the user to MainActivity through a message
                            // dialog; a reply without a graph object is ignored.
                            if (response != null) {
                                GraphObject graphObject = response
                                        .getGraphObject();
                                if (graphObject != null) {
                                    // The "data" property is turned back into JSON text and parsed
                                    // as an array of request objects.
                                    String obj = graphObject.getProperty(
                                            "data").toString();
                                    try {
                                        JSONArray reqJArray = new JSONArray(obj);
                                        requestList.clear();
                                        requestListToDisplay.clear();
                                        filter.clear();
                                        // For example, senders A, B, A give three entries in
                                        // requestList, two in requestListToDisplay (A then B), and
                                        // a filter of [A, B].
                                        for (int i = 0; i < reqJArray.length(); i++) {
                                            // A malformed entry is skipped and the loop goes on
                                            // with the next index, so the entry just added is the
                                            // list's last, not its i-th.
                                            try {
                                                requestList.add(new SlamRequests(reqJArray.getJSONObject(i)));
                                                // Only one displayed request per sender
                                                if (filter.size() != 0){
                                                    if (!filter.contains(requestList.get(requestList.size() - 1).getSenderFbId())){
                                                        requestListToDisplay.add(new SlamRequests(reqJArray.getJSONObject(i)));
                                                        filter.add(requestList.get(requestList.size() - 1).getSenderFbId());
                                                    }
                                                }else{
                                                    requestListToDisplay.add(new SlamRequests(reqJArray.getJSONObject(i)));
                                                    filter.add(requestList.get(requestList.size() - 1).getSenderFbId());
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The deduplicated count is the task's starting total. If no
                                    // Facebook requests arrive, email requests are never fetched.
                                    if (requestList.size() > 0 && requestListToDisplay.size() > 0) {
                                        new getEmailRequestCount(mLogin.getUserEmail(),requestListToDisplay.size()).execute();
                                    } else {
                                        Log.e(TAG, "size < 0");
                                    }

                                }
                            }else{
                                new MessageDialog(context, "Please Log In & try again",
                                    new MessageDialog.onButtonClickListener() {
                                        @Override
                                        public void onClick() {
                                            Intent intLogin = new Intent(context,MainActivity.class);
                                            startActivity(intLogin);
                                        }
                                    });
                            }
                        }
                    }).executeAsync();
        }
    }

    /**
     * The constructor builds the request URL on the UI thread, doInBackground fills emailRequests
     * and sets errorCode, and onPostExecute updates the badge on the UI thread. The instance is
     * created and executed once per Graph reply that has requests.
     */
    private class getEmailRequestCount extends AsyncTask<Void, Void, Void> {
        private String result;
        /**
         * Starts at SUCCESS, so a null or empty server reply leaves it there and leaves
         * emailRequests as it was.
         */
        private int errorCode = ErrorCode.SUCCESS;
        private String dataURL;
        /**
         * Begins as the number of distinct Facebook senders and gains the email request count on
         * success.
         */
        private int cnt = 0;
        public getEmailRequestCount(String email_id,int cnt) {
            dataURL = RestApi.getEmailRequests(email_id).toString();
            this.cnt = cnt;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (errorCode == ErrorCode.SUCCESS) {
                // The badge is shown only when the email list is non-empty, so Facebook requests
                // alone never display it.
                if (emailRequests.size() > 0) {
                    cnt+=emailRequests.size();

                    // The stored count is refreshed from mLogin before the comparison. For
                    // example, 2 Facebook senders plus 3 email requests give 5; against a stored 4
                    // the badge shows "5" and 5 is stored. The same data next time gives 5 > 5, so
                    // no badge.
                    mLogin.refreshRequestCount();
                    if(cnt>mLogin.getRequestCount()){
                        tvBadge.setText("" + cnt);
                        tvBadge.setVisibility(View.VISIBLE);
                        // The pivot is relative to the view itself, so the badge grows from its
                        // centre over 300 ms and overshoots slightly.
                        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scale.setDuration(300);
                        scale.setInterpolator(new OvershootInterpolator());
                        // Saving the new total before animating stops the same total from showing
                        // the badge again on a later fetch.
                        mLogin.setRequestCount(cnt);
                        tvBadge.startAnimation(scale);
                    }
                }

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                result = Utility.getDataFromURL(dataURL);
                Log.e(TAG, "result=> " + result);
                if (Utility.isNotNull(result)) {
                    JSONObject objRes = new JSONObject(result);
                    // A reply without "errorcode" yields ErrorCode.NULL, so the list is not
                    // touched and onPostExecute does nothing.
                    errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
                    if (errorCode == ErrorCode.SUCCESS) {
                        emailRequests.clear();
                        String data = objRes.getString("data");
                        JSONArray arrData = new JSONArray(data);
                        for (int i = 0; i < arrData.length(); i++) {
                            // A malformed entry throws here; the general catch sets TRY_AGAIN, so
                            // the partly filled list is never counted into the badge.
                            emailRequests.add(new EmailRequests(arrData.getJSONObject(i)));
                        }
                    }
                }
            } catch (ConnectException e) {
                // A refused connection is kept apart from other failures as REQUEST_TIMEOUT;
                // onPostExecute treats every code other than SUCCESS the same way and leaves the
                // badge unchanged.
                errorCode = ErrorCode.REQUEST_TIMEOUT;
                e.printStackTrace();
            } catch (Exception e) {
                errorCode = ErrorCode.TRY_AGAIN;
                e.printStackTrace();
            }
            return null;
        }
    }
}
