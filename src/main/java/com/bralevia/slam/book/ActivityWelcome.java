/*
 * Shows a welcome ViewPager whose background, and on Lollipop and later the status bar, blend
 * between three colour pairs as the user swipes. onCreate also starts getFriendList, which fetches
 * the user's Facebook friends into friendList on a worker thread. When at least one friend comes
 * back, its onPostExecute joins their ids with commas and starts sendNotification, which requests
 * a URL from RestApi.sendFriendJoinedNotification. mSession and friendList are written off the
 * main thread and read afterwards in onPostExecute.
 */
package com.bralevia.slam.book;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.objects.Friends;
import com.bralevia.slam.book.adapter.PageAdapter;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

public class ActivityWelcome extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = DashBoardActivity.class.getSimpleName();

    private Context context;

    private ViewPager viewPager;
    private PageAdapter mAdapter;

    /**
     * Parallel arrays indexed by page: entry i is the light or dark colour for page i. They stay
     * null until setUpColors runs in onCreate, so scroll callbacks depend on that call.
     */
    private Integer[] mColors = null;
    private Integer[] mColorsDark = null;

    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    private LoginSlambook mLogin;

    private Session mSession;
    private ArrayList<Friends> friendList = new ArrayList<Friends>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        context = ActivityWelcome.this;

        // Starting the task before mLogin is assigned still works, because onPostExecute is posted
        // to the main thread and cannot run until onCreate returns.
        new getFriendList().execute();

        mLogin = new LoginSlambook(ActivityWelcome.this);

        viewPager = (ViewPager) findViewById(R.id.welcome_pager);
        mAdapter = new PageAdapter(getSupportFragmentManager());

        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(this);
        // Keeps up to three pages on each side alive, so every page stays created while swiping.
        viewPager.setOffscreenPageLimit(3);


        setUpColors();
    }

    /**
     * Fills mColors and mColorsDark in page order: welcome, question tip, primary.
     */
    private void setUpColors() {
        Integer color1 = getResources().getColor(R.color.welcome_page);
        Integer color2 = getResources().getColor(R.color.question_tip_page);
        Integer color3 = getResources().getColor(R.color.primary);

        Integer color_dark1 = getResources().getColor(R.color.welcome_page_dark);
        Integer color_dark2 = getResources().getColor(R.color.question_tip_page_dark);
        Integer color_dark3 = getResources().getColor(R.color.primaryDark);


        Integer[] colors_temp = {color1, color2, color3};
        Integer[] colors_temp_dark = {color_dark1, color_dark2, color_dark3};
        mColors = colors_temp;
        mColorsDark = colors_temp_dark;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {


        // Blends only while both a next page and a next colour exist. For example, position 0 with
        // offset 0.5 gives the colour halfway between mColors[0] and mColors[1].
        if (position < (mAdapter.getCount() - 1) && position < (mColors.length - 1)) {
            // The status bar gets the same blend from the dark array; the SDK check is needed
            // because setStatusBarColor exists only from Lollipop on.
            viewPager.setBackgroundColor((Integer) argbEvaluator.evaluate(positionOffset, mColors[position], mColors[position + 1]));

            // apply dark color for status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor((Integer) argbEvaluator.evaluate(positionOffset, mColorsDark[position], mColorsDark[position + 1]));
        } else {
            // Reached on the last page, or when the adapter has more pages than colours, so the
            // last colour pair is held.
            viewPager.setBackgroundColor(mColors[mColors.length - 1]);

            // apply dark color for status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(mColorsDark[mColorsDark.length - 1]);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Loads the friends list in the background so that onPostExecute can trigger the friend-joined
     * notification.
     */
    private class getFriendList extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mSession = Session.getActiveSession();
            try {
                // The request runs on its own thread and join() blocks doInBackground until that
                // thread ends, so onPostExecute runs only after the request has finished.
                Thread th = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Bundle invitableParams = new Bundle();
                            // Asks the Graph API for only these fields of each friend.
                            invitableParams.putString("fields",
                                    "id, name, picture, link");
                            Request nonInvitableFriendsRequest = Request
                                    .newGraphPathRequest(mSession, "/me/friends",
                                            new Request.Callback() {
                                                @Override
                                                public void onCompleted(Response response) {
                                                    FacebookRequestError error = response.getError();
                                                    // Errors are only logged, and a response is dropped
                                                    // if the active session changed after the request
                                                    // was built.
                                                    if (error != null) {
                                                        Log.e(TAG, error.toString());
                                                    } else if (mSession == Session.getActiveSession()) {
                                                        if (response != null) {
                                                            JSONArray dataArray = (JSONArray) response.getGraphObject().getProperty("data");
                                                            // Each array element becomes a Friends object; the
                                                            // catch inside the loop skips a bad element without
                                                            // losing the others.
                                                            if (dataArray.length() > 0) {
                                                                for (int i = 0; i < dataArray.length(); i++) {
                                                                    try {
                                                                        friendList.add(new Friends(dataArray.getJSONObject(i)));
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                            });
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

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // friendList is created with the activity, so only its size needs checking here.
            if (friendList != null && friendList.size() > 0) {
                String fb_ids = "";

                // Builds a comma-separated id list; for ids 11, 22 and 33 the result is
                // "11,22,33".
                for (int cnt = 0; cnt < friendList.size(); cnt++) {
                    if (fb_ids.equals("")) {
                        fb_ids = friendList.get(cnt).getId();
                    } else {
                        fb_ids = fb_ids + "," + friendList.get(cnt).getId();
                    }
                }

                // The empty-string concatenation turns the user id into the String the constructor
                // needs.
                new sendNotification("" + mLogin.getUserId(),
                        mLogin.getFacebookId(),
                        mLogin.getUserName(),
                        fb_ids).execute();
            }
        }
    }


    /**
     * Sends one request that notifies the given friends that this user joined.
     */
    private class sendNotification extends AsyncTask<Void, Void, Void> {
        String dataURL, result;

        sendNotification(String user_id, String facebook_id, String username, String fb_ids) {
            // The URL is built in the constructor, on the calling thread, before the task runs.
            dataURL = RestApi.sendFriendJoinedNotification(user_id, facebook_id, username, fb_ids).toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            mSession = Session.openActiveSessionFromCache(context);

            try {

                Thread th = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The response is logged only when Utility.isNotNull accepts it; an
                            // IOException is printed and the request is not retried.
                            result = Utility.getDataFromURL(dataURL);
                            if (Utility.isNotNull(result))
                                Log.e(TAG, "notif result => " + result);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                th.start();
                // join() keeps doInBackground waiting until the request thread finishes.
                th.join();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
