/*
 * Shows the signed-in user's Facebook friends as a checkable list and sends app invitations to the
 * chosen ones through Facebook request dialogs. onCreateView picks one of three states: a
 * friendList that is already filled is shown at once, an open cached session starts the
 * getFriendList task, and otherwise a login button is shown whose user-info callback starts that
 * task. The task fills friendList from /me/friends, and FriendAdapter draws it while writing each
 * checkbox change back into that friend's selected flag. inviteFriends queues the selected ids in
 * batches in UserIdList, and sendRequest opens one dialog per batch. A dialog that completes
 * removes its friends through removeFromList, and nextScreen moves on to InviteFragment once no
 * friends are left.
 */
package com.bralevia.slam.book;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class SlambookFriendsTab extends Fragment {

    /**
     * The hosting activity, set in onCreateView. It is cast to DashBoardActivity for the action
     * bar title, the header view and the search component.
     */
    private Context context;
    /**
     * Relays the fragment's lifecycle and activity results to Facebook session handling. It is
     * built in onCreate with callback, and each lifecycle override below forwards to it.
     */
    private UiLifecycleHelper uiHelper;
    private CommonClass CC;
    private static final List<String> PERMISSIONS = Arrays.asList("email");
    private RelativeLayout mMainLayout;
    private CheckBox mCheckAll;
    private Button mLaterButton, mInviteButton;
    private String fb_id = "";
    private GraphUser mGraphUser;
    private CustomListView mFriendsList;
    private TextView mHintView;
    private RelativeLayout mHeaderLayout;
    private LoginSlambook mLogin;
    private ImageLoaderCircle mImageLoader;
    private Dialog mDialog;
    private LinearLayout llFooter;

    private Session mSession;
    private LinearLayout llFbLogin;
    private String fbUserName;
    /**
     * Friend names, rebuilt on every search query by loadHistory.
     */
    List<String> items;
    /**
     * The "from" argument, or "" when none was given. A non-empty value means the list sits inside
     * a parent fragment, which changes where nextScreen places InviteFragment and whether the "No"
     * button leaves for DashBoardActivity.
     */
    private String mCalledFrom = "";
    /**
     * The single list shared by every part of this fragment. The background task appends to it,
     * each adapter draws it, checkboxes, selectAll and reset change its selected flags, and
     * removeFromList shrinks it. It lives as long as the fragment instance, so onCreateView reuses
     * it when it is not empty.
     */
    private ArrayList<Friends> friendList = new ArrayList<Friends>();
    private String TAG = SlambookFriendsTab.class.getSimpleName();
    /**
     * Read by onPostExecute, where a true value adds a first-time greeting alert naming the user.
     */
    private boolean first_time = false;

    /**
     * Pending invitation batches, each a comma-joined string of up to 50 friend ids. An entry
     * stays until its dialog completes or is cancelled. Dialogs look up their entry by string
     * value, because removals shift the indexes.
     */
    private List<String> UserIdList = new ArrayList<String>();
    // The dialog of the friends being loaded, closed in onDestroy if the screen goes first.
    private ProgressDialog mLoader;
    /**
     * The open height of the header, restored when the list is scrolled down.
     */
    private int height;
    /**
     * The activity's header bar, collapsed and expanded by the list's scroll callbacks.
     */
    private LinearLayout mHeaderView;

    /**
     * The callback field is initialised before onCreate runs, so the helper receives a non-null
     * status callback. Its onCreate can then restore session state from savedInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }

    /**
     * Builds the view, wires the list, buttons and header, then chooses between showing cached
     * friends, fetching them and asking for a Facebook login. It also turns on the options menu
     * for search.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View root = inflater.inflate(R.layout.tab_invite_friends, container, false);
        Log.e("FRAGMENT : ", "FRAGMENT => InviteFriendsTab");
        mLogin = new LoginSlambook(context);
        mLogin.refreshToolbarHeight();
        CC = new CommonClass(context);
        mImageLoader = new ImageLoaderCircle(context);

        // The cast and title change sit inside try, so any failure is only logged and the view
        // setup carries on.
        try {
            ((DashBoardActivity) context).getSupportActionBar().setTitle("Slambook Friends");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getArguments() returns null when no arguments were set. The call then throws, the
        // exception is caught, and mCalledFrom stays "".
        try {
            mCalledFrom = getArguments().getString("from");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The header's current height is used if it is laid out, otherwise the toolbar height. A
        // header at 0 is animated open over 500 ms. For example, a collapsed header with a
        // 56-pixel toolbar gives height = 56 and an animation from 0 to 56.
        try {
            mHeaderView = (LinearLayout) ((DashBoardActivity) context).findViewById(R.id.header);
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

        mMainLayout = (RelativeLayout) root.findViewById(R.id.mainLayout);
        mHintView = (TextView) root.findViewById(R.id.messageText);
        mFriendsList = (CustomListView) root.findViewById(R.id.frinedsList);
        // Tapping anywhere on a row flips its checkbox. The checkbox listener set in getView then
        // stores the new state in that row's Friends object.
        mFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox chk = (CheckBox) view.findViewById(R.id.check);
                if (chk.isChecked()) {
                    chk.setChecked(false);
                } else {
                    chk.setChecked(true);
                }
            }
        });

        // Only the release of a drag acts. Up collapses the header to 0 and down restores it to
        // height, each over 500 ms, while the other two callbacks do nothing.
        mFriendsList.setScrollViewCallbacks(new CustomScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                try {
                    if (scrollState == ScrollState.UP) {
                        Utility.animateHeight(mHeaderView, mHeaderView.getHeight(), 0, 500);
                    } else if (scrollState == ScrollState.DOWN) {
                        Utility.animateHeight(mHeaderView, mHeaderView.getHeight(), height, 500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mLaterButton = (Button) root.findViewById(R.id.btnLater);
        mLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextScreen();
            }
        });

        mInviteButton = (Button) root.findViewById(R.id.btnInviteFriends);
        mInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriends();
            }
        });

        // Reads a session restored from the token cache, if any. Its state picks the branch below
        // when friendList is empty.
        mSession = Session.openActiveSessionFromCache(context);

        mHeaderLayout = (RelativeLayout) root.findViewById(R.id.header_buttons);
        mHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked also fires mCheckAll's listener below when the state changes, so
                // selectAll runs a second time with the same value.
                if (mCheckAll.isChecked()) {
                    selectAll(false);
                    mCheckAll.setChecked(false);
                } else {
                    selectAll(true);
                    mCheckAll.setChecked(true);
                }
            }
        });
        mCheckAll = (CheckBox) root.findViewById(R.id.header_select_all);
        // Any change of the select-all box, from a tap or from the header click, sets every
        // friend's selected flag and redraws the list.
        mCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectAll(isChecked);
            }
        });

        llFbLogin = (LinearLayout) root.findViewById(R.id.llFbLogin);

        llFooter = (LinearLayout) root.findViewById(R.id.footer_buttons);

        // The adapter holds friendList itself, so sorting by name after setAdapter reorders the
        // rows it will draw.
        if (friendList != null && friendList.size() > 0) {
            mMainLayout.setVisibility(View.VISIBLE);
            mHeaderLayout.setVisibility(View.VISIBLE);
            llFooter.setVisibility(View.VISIBLE);
            mHintView.setVisibility(View.GONE);
            llFbLogin.setVisibility(View.GONE);
            mFriendsList.setAdapter(new FriendAdapter(context, friendList));
            Collections.sort(friendList, new CustomComparator());
        } else if (mSession != null && mSession.isOpened()) {

            // A usable cached session exists, so friends are fetched right away and the header and
            // footer buttons are shown.
            llFbLogin.setVisibility(View.GONE);
            mHeaderLayout.setVisibility(View.VISIBLE);
            llFooter.setVisibility(View.VISIBLE);
            new getFriendList().execute();
        } else if (mSession == null || !mSession.isOpened()) {
            // With no open session, the login button asks for public_profile, user_friends and
            // email. setFragment sends the login result to this fragment's onActivityResult, which
            // passes it to uiHelper. The fetch starts only once user info arrives, the device is
            // online and the fragment is still attached.
            final LoginButton authButton = (LoginButton) root.findViewById(R.id.connectButton);
            authButton.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email"));
            authButton.setFragment(this);
            authButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
                @Override
                public void onUserInfoFetched(GraphUser user) {
                    if (user != null && CC.isOnline() && isAdded()) {
                        new getFriendList().execute();
                    }
                }
            });
            mHeaderLayout.setVisibility(View.GONE);
            llFooter.setVisibility(View.GONE);
            llFbLogin.setVisibility(View.VISIBLE);

            // Shakes the login block to draw attention to it.
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake_view);
            llFbLogin.setAnimation(shake);
        }
        // Lets onCreateOptionsMenu add the search view.
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * Walks friendList in order and collects the ids of selected friends. Each batch of 50 is sent
     * as soon as it fills, and whatever is left is sent after the loop.
     */
    private void inviteFriends() {
        List<String> selectedIds = new ArrayList<String>();
        int cnt = 0;
        for (int i = 0; i < friendList.size(); i++) {
            if (friendList.get(i).isSelected()) {
                selectedIds.add("" + friendList.get(i).getId());
                // Invitations go out in batches of 50 recipients per request dialog
                if (selectedIds.size() == 50) {
                    try {
                        // Each full batch is joined as comma-separated ids and appended to
                        // UserIdList, and the dialog opens for that last entry, after any left by
                        // earlier dialogs that did not complete. cnt counts the full batches. For
                        // example, 120 selected friends give two batches of 50 sent inside the
                        // loop and one of 20 sent after it.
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
        // Only the last, partial batch depends on connectivity. Full batches of 50 were already
        // sent inside the loop. If nothing at all was selected, checkValidation shows the
        // select-at-least-one alert and nothing is sent.
        if (CC.isOnline()) {
            // When cnt > 0, checkValidation is skipped by short-circuiting, so no alert appears. A
            // selection that is an exact multiple of 50 leaves selectedIds empty, and no extra
            // dialog opens. For example, 100 selected friends give cnt = 2 and an empty remainder.
            if ((cnt > 0 || checkValidation(selectedIds)) && selectedIds != null && selectedIds.size() > 0) {
                UserIdList.add(TextUtils.join(",", selectedIds));
                sendRequest(UserIdList.size() - 1);
            }
        } else {
            // When offline, the remainder is not added to UserIdList, and a message dialog with an
            // empty button handler is created.
            MessageDialog md = new MessageDialog(context, R.string.msg_no_internet);
            md.setOnButtonClickListener(new MessageDialog.onButtonClickListener() {
                @Override
                public void onClick() {

                }
            });
        }
    }

    /**
     * Returns false and raises the select-at-least-one alert for an empty list, and true for any
     * other list.
     */
    private boolean checkValidation(List<String> selectedIds) {
        boolean flag = true;
        if (selectedIds.size() <= 0) {
            CC.AlertMessage(R.string.val_select_atleast_one_friend);
            flag = false;
        }
        return flag;
    }

    /**
     * Opens a Facebook requests dialog for batch i of UserIdList. The request carries a message
     * with the user's name, a JSON data field holding the sender id, and the batch's ids as
     * recipients. The completion listener then updates UserIdList and friendList depending on how
     * the dialog ended. The loop before the dialog only logs every pending batch.
     */
    public void sendRequest(final int i) {
        Bundle params = new Bundle();
        params.putString("message", mLogin.getUserName() + " invites you to feel SlamBook.");
        params.putString("data", "{\"sender_id\":\"" + mLogin.getUserId() + "\"}");
        params.putString("to", UserIdList.get(i));
        for (int j = 0; j < UserIdList.size(); j++) {
            Log.e(TAG, "j=" + j + "  " + UserIdList.get(j));
        }
        WebDialog requestsDialog = (
                new WebDialog.RequestsDialogBuilder(context,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        try {
                            Log.e(TAG, "values=" + values);
                            Log.e(TAG, "error=" + error);
                            // A cancel drops the batch from the queue. Any other error shows a
                            // network toast and leaves the batch in UserIdList.
                            if (error != null) {
                                if (error instanceof FacebookOperationCanceledException) {
                                    Toast.makeText(context,
                                            getString(R.string.msg_request_sent_cancel),
                                            Toast.LENGTH_SHORT).show();
                                    // On cancel, this dialog's batch is dropped from UserIdList
                                    // but friendList is left alone. Those friends stay in the list
                                    // with their selection intact.
                                    int arrayCount = UserIdList.indexOf(params.getString("to"));
                                    Log.e(TAG, "arrayCount=" + arrayCount + "  " + UserIdList.get(arrayCount));
                                    Log.e(TAG, "SIZE=" + UserIdList.size());

                                    UserIdList.remove(arrayCount);

                                    Log.e(TAG, "SIZE AR=" + UserIdList.size());

                                } else {
                                    Toast.makeText(context,
                                            "Network Error",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A completed dialog counts as sent only when it returns a
                                // "request" id. Without one, the batch stays queued and the cancel
                                // toast is shown.
                                final String requestId = values.getString("request");
                                if (requestId != null) {

                                    int arrayCount = UserIdList.indexOf(params.getString("to"));
                                    Log.e(TAG, "arrayCount=" + arrayCount + "  " + UserIdList.get(arrayCount));
                                    Log.e(TAG, "SIZE=" + UserIdList.size());

                                    // removeFromList must read the batch string before
                                    // UserIdList.remove drops it. The batch is this dialog's own,
                                    // found by its ids, since an earlier dialog's removal may have
                                    // shifted it from index i.
                                    removeFromList(UserIdList.get(arrayCount));
                                    UserIdList.remove(arrayCount);
                                    // Once every friend has been invited, the flow moves on to
                                    // InviteFragment.
                                    if (friendList.size() <= 0) {
                                        nextScreen();

                                    } else {
                                        // When select-all is off, the user is asked about inviting
                                        // more. "Yes" clears all selections. "No" acts only when
                                        // nested, by starting DashBoardActivity and finishing the
                                        // host activity; otherwise it just closes the dialog.
                                        if (!mCheckAll.isChecked()) {
                                            new AlertDialog.Builder(context)
                                                    .setMessage(R.string.msg_invite_more)
                                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            reset();
                                                        }
                                                    })
                                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            if (!mCalledFrom.equals("")) {

                                                                Intent intDash = new Intent(context, DashBoardActivity.class);
                                                                startActivity(intDash);

                                                                if (!mCalledFrom.equals("")) {
                                                                    if (getActivity() != null)
                                                                        getActivity().finish();
                                                                }

                                                            }
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            // When select-all is on, the friends still listed are
                                            // all selected again, so the next invite targets all
                                            // of them.
                                            selectAll(true);
                                        }
                                    }

                                    // The rows are redrawn without the invited friends. The
                                    // selections stay as set above: "Yes" clears them, and with
                                    // select-all the rest are selected again.
                                    mFriendsList.setAdapter(new FriendAdapter(context, friendList));

                                } else {
                                    Toast.makeText(context,
                                            getString(R.string.msg_request_sent_cancel),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                })
                .build();

        requestsDialog.show();
    }

    /**
     * Splits the batch string into ids and removes every friend whose id is among them. After a
     * removal, i-- makes the next pass check the friend that slid into slot i. For example, with
     * ids "a,b" and list [a, b, c]: a goes at 0, b then sits at 0 and goes, and c stays.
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
                i--;

            }
        }
        if (friendList != null && friendList.size() <= 0) {
        }
    }

    /**
     * Only logs session openings and closings. Fetching is started elsewhere, from onCreateView
     * and the login button's callback.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        }
    }

    /**
     * Handed to UiLifecycleHelper in onCreate, so every session state change reaches
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            SlambookFriendsTab.this.onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Sets the same flag on every friend, then installs a new adapter so the visible checkboxes
     * are redrawn from the flags.
     */
    private void selectAll(boolean select) {
        for (int i = 0; i < friendList.size(); i++) {
            friendList.get(i).setSelected(select);
        }
        Log.e(TAG, "size=" + friendList.size());
        mFriendsList.setAdapter(new FriendAdapter(context, friendList));
    }

    /**
     * Pops the current back-stack entry, then shows InviteFragment. A non-empty mCalledFrom (the
     * list nested in InviteFriendsHolder) does so in the holder's manager, selects
     * framelayout_wrapper and passes "from"="welcomeActivity"; otherwise framelayout is used with
     * no arguments.
     */
    private void nextScreen() {
        if (!mCalledFrom.equals("")) {
            getParentFragment().getFragmentManager().popBackStack();

            FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
            InviteFragment inviteFragment = new InviteFragment();
            Bundle b = new Bundle();
            b.putString("from", "welcomeActivity");
            inviteFragment.setArguments(b);
            transaction.replace(R.id.framelayout_wrapper, inviteFragment);
            transaction.commit();
        } else {
            getFragmentManager().popBackStack();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            InviteFragment inviteFragment = new InviteFragment();
            transaction.replace(R.id.framelayout, inviteFragment);
            transaction.commit();
        }
    }

    /**
     * Clears every selection. An empty friendList swaps the list for the no-records hint, and the
     * list is redrawn in both cases.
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
     * Loads the user's friends into friendList while a progress dialog is shown, then switches the
     * screen to the list or to a hint message.
     */
    private class getFriendList extends AsyncTask<Void, Void, Void> {

        // Set when Facebook answers with an error, so the user is not told there are no friends.
        private boolean failed;

        /**
         * Runs on the UI thread before the fetch. It hides the list and the hint, and shows a
         * non-cancellable progress dialog only while the fragment is attached.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMainLayout.setVisibility(View.GONE);
            mHintView.setVisibility(View.GONE);
            if (isAdded()) {
                mLoader = new ProgressDialog(context);
                mLoader.setMessage(getString(R.string.msg_getting_friends));
                mLoader.setCancelable(false);
                mLoader.show();
            }
        }

        /**
         * Runs on the UI thread after doInBackground returns. A non-empty list reveals the list,
         * header and footer and sorts the rows by name. An empty one shows a hint, which reads
         * try-again when the request failed and no-records otherwise.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mLoader.dismiss();

            if (friendList != null && friendList.size() > 0) {
                if (first_time) {
                    CC.AlertMessage(getString(R.string.msg_first_time_invite, mLogin.getUserFirstName()));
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
                mHintView.setText(failed ? R.string.msg_try_again : R.string.msg_no_records_found);
            }
        }

        /**
         * Takes the active session and runs the Graph request on a separate thread. join blocks
         * this worker until that thread, and the blocking executeAndWait inside it, has finished.
         * Results are appended to friendList, which is not cleared first.
         */
        @Override
        protected Void doInBackground(Void... params) {
            mSession = Session.getActiveSession();
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Bundle invitableParams = new Bundle();
                            // Asks for each friend's id, name, picture and link, which Friends is
                            // built from.
                            invitableParams.putString("fields", "id, name, picture, link");
                            Request nonInvitableFriendsRequest =
                                    Request.newGraphPathRequest(mSession, "/me/friends", new Request.Callback() {
                                        @Override
                                        public void onCompleted(Response response) {
                                            FacebookRequestError error = response.getError();
                                            // An error sets failed and adds nothing. Otherwise
                                            // rows are kept only while the active session is still
                                            // the one the request used, so a response for a
                                            // replaced session is dropped.
                                            if (error != null) {
                                                failed = true;
                                                Log.e(TAG, error.toString());
                                            } else if (mSession == Session.getActiveSession()) {
                                                if (response != null) {
                                                    JSONArray dataArray = (JSONArray) response.getGraphObject().getProperty("data");
                                                    // Each element is parsed into Friends separately, so
                                                    // one malformed element is skipped and the rest are
                                                    // still added.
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
                            nonInvitableFriendsRequest.setParameters(invitableParams);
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
     * Inflates the search menu and ties the search view to the activity's searchable info. Each
     * text change re-filters the list through loadHistory, and submit returns false so the view's
     * default handling still runs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        SearchManager manager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setSearchableInfo(manager.getSearchableInfo(((DashBoardActivity) context).getComponentName()));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                loadHistory(s);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    /**
     * Besides the helper, this closes the progress dialog if one was ever created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        if (mLoader != null) {
            mLoader.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Login results come back here, and uiHelper uses them to finish opening the session, which
     * fires callback and the login button's user-info callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Orders friends by name with String.compareTo, which compares by character code, so "Zoe"
     * sorts before "adam".
     */
    public class CustomComparator implements Comparator<Friends> {
        @Override
        public int compare(Friends o1, Friends o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Filters the friend list by the given search query.
     */
    private void loadHistory(String query) {
        // Copies every friend name into a one-column MatrixCursor. A cursor-built FriendAdapter
        // then runs its filter with the query, and that filter puts the matches on screen.
        items = new ArrayList<String>();

        for (int index = 0; index < friendList.size(); index++)
            items.add(friendList.get(index).getName());

        String[] columns = new String[]{"_name"};
        Object[] temp = new Object[]{"default"};

        MatrixCursor cursor = new MatrixCursor(columns);

        if (items.size() > 0) {
            Log.d("FrindList : " + friendList.size(), "items : " + items.size());
            for (int i = 0; i < items.size(); i++) {

                temp[0] = items.get(i);

                cursor.addRow(temp);
            }
        }
        // The adapter is used only for its filter. Filter.filter works on a background thread, and
        // publishResults then installs a new adapter over the matches on mFriendsList.
        FriendAdapter mFriend = new FriendAdapter(context, cursor, friendList);
        mFriend.getFilter().filter(query);
    }

    /**
     * Draws a list of Friends with a name, a round picture and a checkbox per row. data is the
     * list shown; orig takes the first data seen when a filter runs.
     */
    private class FriendAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater mInflater;
        private List<Friends> data;
        private List<Friends> orig;

        public FriendAdapter(Context context, List<Friends> data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        /**
         * Keeps only the list. The cursor is not stored, and the Filter made by getFilter here is
         * not kept.
         */
        public FriendAdapter(Context context, Cursor cursor, List<Friends> data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Row ids are positions, so they change when friends are removed or filtered.
            return position;
        }

        /**
         * Reuses row views through ViewHolder. The checkbox tag is pointed at the current friend
         * before setChecked runs, so the listener that setChecked may fire writes that friend's
         * own flag back to it, not to the friend the recycled row showed before.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.custom_frnds_item, parent, false);
                final ViewHolder h = new ViewHolder();

                h.friendName = (TextView) view.findViewById(R.id.tv_login_spinner);
                h.picture = (ImageView) view.findViewById(R.id.picture);
                h.checkbox = (CheckBox) view.findViewById(R.id.check);

                // An unfocusable checkbox lets a tap on the row reach the list's item click
                // listener.
                h.checkbox.setFocusable(false);
                h.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Friends element = (Friends) h.checkbox.getTag();
                        element.setSelected(buttonView.isChecked());

                    }
                });
                view.setTag(h);
                h.checkbox.setTag(data.get(position));
            } else {
                view = convertView;
                ((ViewHolder) view.getTag()).checkbox.setTag(data.get(position));
            }

            final ViewHolder h = (ViewHolder) view.getTag();
            h.friendName.setText("" + data.get(position).getName());
            h.checkbox.setChecked(data.get(position).isSelected());
            Log.e("link", data.get(position).getPicture());
            // Loads the friend's picture URL into the row through the circle image loader.
            mImageLoader.DisplayImage(data.get(position).getPicture(), h.picture);

            return view;
        }

        @Override
        public Filter getFilter() {
            Log.d("getFilter", "onGetFilters");
            return new Filter() {
                // Matches names by case-insensitive substring against the full friendList rather
                // than data, so every query searches all friends. For example, "an" keeps "Dan"
                // and "ANNA". A null query leaves values null.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults oReturn = new FilterResults();
                    final ArrayList<Friends> results = new ArrayList<Friends>();
                    if (orig == null) {

                        orig = data;
                    }
                    if (constraint != null) {
                        if (orig != null && orig.size() > 0) {
                            for (int i = 0; i < friendList.size(); i++) {
                                if ((friendList.get(i).getName()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                                    results.add(friendList.get(i));
                                }
                            }
                        }
                        oReturn.values = results;
                    }
                    return oReturn;
                }

                // This adapter is not attached to the list, so the matches are shown through a new
                // adapter. The matches are the same Friends objects as in friendList, so ticking a
                // filtered row still changes the shared flags.
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Log.d("publishResults", "pnPublishResults");
                    data = (List<Friends>) results.values;
                    notifyDataSetChanged();
                    mFriendsList.setAdapter(new FriendAdapter(context, data));
                }
            };

        }

        /**
         * Caches a row's views so getView skips findViewById on recycled rows.
         */
        class ViewHolder {
            TextView friendName;
            ImageView picture;
            CheckBox checkbox;
        }
    }

}
