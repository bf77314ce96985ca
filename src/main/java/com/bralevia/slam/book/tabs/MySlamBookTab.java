/*
 * A fragment that lists the signed-in user's slambook entries and lets them open one or invite
 * someone. onCreateView shows the list kept in userList if it has entries; otherwise, when online,
 * it starts getMySlambookList. That task shows a loading dialog, fetches JSON on a worker thread,
 * fills the shared userList and errorCode fields, and then picks a screen state in onPostExecute
 * from errorCode. UserAdapter draws each entry's name and circular picture. A tap on an entry
 * opens MySlambookDetail, and the invite button opens InviteFragment, both through the back stack.
 */
package com.bralevia.slam.book.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevia.common.CircleTransform;
import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.objects.SlamUser;
import com.bralevia.slam.book.DashBoardActivity;
import com.bralevia.slam.book.InviteFragment;
import com.bralevia.slam.book.MySlambookDetail;
import com.bralevia.slam.book.R;
import com.squareup.picasso.Picasso;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySlamBookTab extends Fragment {

    public static final String TAG = MySlamBookTab.class.getSimpleName();
    private Button mInviteButton;
    private ListView mSlambookList;
    private TextView mHintView, mHintView1;
    private Context context;
    /**
     * Shared by the adapter, the click handler and the background thread. The fragment instance
     * outlives its view while it sits on the back stack, so coming back here with a filled list
     * redraws it without a new request.
     */
    private ArrayList<SlamUser> userList = new ArrayList<SlamUser>();
    private CircleTransform mCircleTransform;
    // The dialog of the list being loaded, closed with the view if the user leaves first.
    private ProgressDialog mListLoader;
    private LoginSlambook mLogin;
    private CommonClass CC;
    private LinearLayout mHeaderView;
    /**
     * The height handed to Utility.animateHeight. It is the header's current height if non-zero,
     * else the toolbar height from LoginSlambook.
     */
    private int height;

    public MySlamBookTab() {
        super();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_my_slambook, container, false);

        // The host activity is cast to DashBoardActivity below, so this fragment only works inside
        // that activity.
        context = getActivity();

        mCircleTransform = new CircleTransform(context);
        mLogin = new LoginSlambook(context);
        mLogin.refreshToolbarHeight();
        CC = new CommonClass(context);

        ((DashBoardActivity) context).getSupportActionBar().setTitle("Slambook");

        mHeaderView = (LinearLayout) ((DashBoardActivity) context).findViewById(R.id.header);

        if (mHeaderView.getHeight() != 0) {
            height = mHeaderView.getHeight();
        } else {
            height = mLogin.getToolbarHeight();
        }

        // A header that already has a height is left alone; only a zero-height header is animated,
        // from 0 to the height chosen above.
        if (mHeaderView.getHeight() == 0) {
            Utility.animateHeight(mHeaderView, 0, height, 500);
        }

        mHintView = (TextView) rootView.findViewById(R.id.messageText);
        mHintView1 = (TextView) rootView.findViewById(R.id.messageText1);
        mInviteButton = (Button) rootView.findViewById(R.id.btnInvite);

        mInviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replacing the content and adding to the back stack lets Back return here, where
                // onCreateView runs again while userList is kept.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                InviteFragment fragRequestDetails = new InviteFragment();
                transaction.replace(R.id.framelayout, fragRequestDetails);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        mSlambookList = (ListView) rootView.findViewById(R.id.slambookList);
        mSlambookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Connectivity is checked before opening the detail screen; when offline the user
                // stays on the list and sees a dialog.
                if (CC.isOnline()) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    MySlambookDetail fragRequestDetails = new MySlambookDetail();
                    Bundle args = new Bundle();
                    // The position indexes userList directly; this lines up because UserAdapter is
                    // given this same list and the ListView has no header rows.
                    args.putString("user_id", userList.get(position).getId());
                    fragRequestDetails.setArguments(args);
                    args.putString("user_name", userList.get(position).getName());
                    args.putBoolean("thanks", userList.get(position).getThanks());
                    transaction.replace(R.id.framelayout, fragRequestDetails);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    new MessageDialog(context, getString(R.string.msg_no_internet));
                }
            }

        });

        // When entries are already in memory no request is made; otherwise a fetch runs only when
        // online, and offline only a dialog is shown.
        if (userList != null && userList.size() > 0) {
            mSlambookList.setVisibility(View.VISIBLE);
            mHintView.setVisibility(View.GONE);
            mSlambookList.setAdapter(new UserAdapter(context, userList));
        } else {
            if (CC.isOnline()) {
                new getMySlambookList().execute();
            } else {
                new MessageDialog(context, R.string.msg_no_internet)
                        .setOnButtonClickListener(new MessageDialog.onButtonClickListener() {

                            @Override
                            public void onClick() {
                            }
                        });
            }
        }

        return rootView;
    }

    /**
     * Holds a reference to the list it is given, not a copy, so rows reflect userList as it stands
     * when the ListView asks for them.
     */
    private class UserAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<SlamUser> data;

        public UserAdapter(Context context, List<SlamUser> data) {
            mInflater = LayoutInflater.from(context);
            this.data = data;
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
            // Row ids are just positions; nothing here depends on stable ids.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            ViewHolder holder;

            // Child views are looked up only when a new row is inflated; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (v == null) {
                v = mInflater.inflate(R.layout.custom_slam_user_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(R.id.tv_title);
                holder.picture = (ImageView) v.findViewById(R.id.picture);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.title.setText(data.get(position).getName());
            // A null or empty link shows the launcher icon. Setting it explicitly matters because
            // a recycled row would otherwise keep the previous entry's picture.
            if (data.get(position).getProfilePicLink() != null && !data.get(position).getProfilePicLink().equals("")) {
                Picasso.with(context)
                        .load(data.get(position).getProfilePicLink())
                        .transform(mCircleTransform)
                        .into(holder.picture);
            } else {
                holder.picture.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
            }
            return v;
        }

        class ViewHolder {
            TextView title;
            ImageView picture;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mListLoader != null) {
            mListLoader.dismiss();
        }
    }

    /**
     * The constructor builds the request URL from the user id and app version code, so it runs on
     * the thread that creates the task, before execute.
     */
    private class getMySlambookList extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        /**
         * Starts as SUCCESS. If Utility.isNotNull rejects the response, it stays SUCCESS and
         * userList is untouched, so onPostExecute shows whatever the list already holds; for an
         * empty list, that is the "no slambook" hint.
         */
        private int errorCode = ErrorCode.SUCCESS;
        private String dataURL, result;

        public getMySlambookList() {
            String userId = String.valueOf(mLogin.getUserId());
            String appVer = CC.getAppVersionCode();
            dataURL = RestApi.getMySlambookUsers(userId, appVer).toString();

            Log.e(TAG, "dataURL => " + dataURL);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mHintView.setVisibility(View.GONE);
            mSlambookList.setVisibility(View.GONE);
            // The same dialog is kept in two places: the task dismisses its own reference, and
            // mListLoader lets onDestroyView reach it.
            mLoader = mListLoader = new ProgressDialog(context);
            mLoader.setMessage(getString(R.string.msg_loading));
            // Not cancelable, so the user cannot dismiss it by tapping outside the dialog while
            // the request is in flight.
            mLoader.setCancelable(false);
            mLoader.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the isAdded checks so it closes even if the fragment
            // was detached during the load; onDestroyView has closed it already if the view went.
            mLoader.dismiss();

            // Every branch touches views only while the fragment is added. An errorCode matching
            // none of these branches leaves the list and hint hidden as onPreExecute set them.
            if (errorCode == ErrorCode.SUCCESS) {
                if (isAdded()) {
                    // A SUCCESS response with an empty data array ends in the same empty state as
                    // NO_RECORD_FOUND: hint texts plus the invite button.
                    if (userList != null && userList.size() > 0) {
                        mSlambookList.setVisibility(View.VISIBLE);
                        mInviteButton.setVisibility(View.GONE);
                        mHintView.setVisibility(View.GONE);
                        mHintView1.setVisibility(View.GONE);
                        mSlambookList.setAdapter(new UserAdapter(context, userList));
                    } else {
                        mSlambookList.setVisibility(View.GONE);
                        mHintView.setVisibility(View.VISIBLE);
                        mInviteButton.setVisibility(View.VISIBLE);
                        mHintView.setText(getString(R.string.msg_no_my_slambook));
                        mHintView1.setVisibility(View.VISIBLE);
                        mHintView1.setText(context.getString(R.string.msg_inspire_to_send_request));
                    }
                }
            } else if (errorCode == ErrorCode.NO_RECORD_FOUND) {
                if (isAdded()) {
                    mSlambookList.setVisibility(View.GONE);
                    mHintView.setVisibility(View.VISIBLE);
                    mInviteButton.setVisibility(View.VISIBLE);
                    mHintView.setText(context.getString(R.string.msg_no_my_slambook));
                    mHintView1.setVisibility(View.VISIBLE);
                    mHintView1.setText(context.getString(R.string.msg_inspire_to_send_request));
                }
            } else if (errorCode == ErrorCode.INVALID_KEY) {
                if (isAdded()) {
                    mSlambookList.setVisibility(View.GONE);
                    mHintView.setVisibility(View.VISIBLE);
                    mInviteButton.setVisibility(View.GONE);
                    mHintView.setText(context.getString(R.string.msg_not_authorize));
                    new MessageDialog(context, R.string.msg_not_authorize);
                }
            } else if (errorCode == ErrorCode.TRY_AGAIN || errorCode == ErrorCode.NULL) {
                if (isAdded()) {
                    mSlambookList.setVisibility(View.GONE);
                    mHintView.setVisibility(View.VISIBLE);
                    mHintView.setText(R.string.msg_try_again);
                    mInviteButton.setVisibility(View.GONE);
                    new MessageDialog(context, R.string.msg_try_again);
                }
            } else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
                if (isAdded()) {
                    mSlambookList.setVisibility(View.GONE);
                    mHintView.setVisibility(View.VISIBLE);
                    mInviteButton.setVisibility(View.GONE);
                    mHintView.setText(R.string.msg_request_timeout);
                    new MessageDialog(context, R.string.msg_request_timeout);
                }
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // The request runs on a separate thread that doInBackground joins, so
                // onPostExecute sees the result, errorCode and userList that thread wrote. An
                // interruption during join is only logged, and the task still reaches
                // onPostExecute with whatever errorCode holds.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            result = Utility.getDataFromURL(dataURL);
                            Log.e(TAG, "result=> " + result);

                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                // A response without "errorcode" becomes 901, which
                                // onPostExecute treats as 903.
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);

                                if (errorCode == ErrorCode.SUCCESS) {
                                    // The list is cleared only once a SUCCESS code is read, so a
                                    // failed request keeps the previous entries. If the entry at
                                    // index i fails to parse, entries 0 to i-1 remain and
                                    // errorCode becomes TRY_AGAIN.
                                    userList.clear();
                                    // optString returns an empty string when "data" is missing,
                                    // and new JSONArray("") throws, so a missing array ends in
                                    // TRY_AGAIN.
                                    String data = objRes.optString("data");
                                    JSONArray dataArray = new JSONArray(data);

                                    for (int i = 0; i < dataArray.length(); i++) {
                                        userList.add(new SlamUser(dataArray
                                                .getJSONObject(i)));
                                    }
                                }
                            }
                        } catch (ConnectException e) {
                            // Only a ConnectException is reported as REQUEST_TIMEOUT; any other
                            // failure, including malformed JSON, becomes TRY_AGAIN below.
                            errorCode = ErrorCode.REQUEST_TIMEOUT;

                            e.printStackTrace();
                        } catch (Exception e) {
                            errorCode = ErrorCode.TRY_AGAIN;
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
