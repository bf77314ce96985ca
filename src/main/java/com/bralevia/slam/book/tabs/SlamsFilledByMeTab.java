/*
 * Shows the people the signed-in user has filled slams for, as a list of names with round profile
 * pictures, inside DashBoardActivity. On view creation it expands the activity's header and tab
 * bars and shows the footer. If userList already holds entries, it shows them at once. Otherwise,
 * when online, it runs getSlamsFilledByMe, which fetches JSON from a URL built from the user id
 * and app version, fills userList from the "data" array and then switches between the list and a
 * hint message by error code. Tapping a row opens SlamsFilledByMeDetail with that user's id and
 * name.
 */
package com.bralevia.slam.book.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.bralevia.slam.book.R;
import com.bralevia.slam.book.SlamsFilledByMeDetail;
import com.squareup.picasso.Picasso;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlamsFilledByMeTab extends Fragment {

    /**
     * Set from getActivity() in onCreateView and then used by the adapter, Picasso, the dialogs
     * and the loader, so none of them may run before the view is created.
     */
    private Context context;
    private LoginSlambook mLogin;
    private CommonClass CC;
    /**
     * Tag used when logging the raw server reply.
     */
    private String TAG = "MySlambook";
    private ListView mSlambookList;
    private TextView mHintView;
    /**
     * Belongs to the fragment instance, not to its view, so entries loaded once survive a rebuilt
     * view and are shown again without a new request. The worker thread writes it, and the UI
     * thread reads it only after that thread has been joined.
     */
    private ArrayList<SlamUser> userList = new ArrayList<>();
    private LinearLayout mHeaderView, mHeaderTabs, mFooterTabs;
    /**
     * Target height for the header and tab bar animations, taken from the header if it is already
     * laid out, otherwise from the stored toolbar height.
     */
    private int height;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View V = inflater.inflate(R.layout.tab_slams_by_me, container, false);
        Log.e("FRAGMENT : ", "FRAGMENT => SlamsFilledByMeTab");
        context = getActivity();
        mLogin = new LoginSlambook(context);
        // Runs before getToolbarHeight is read further down, in case the header has no height yet.
        mLogin.refreshToolbarHeight();
        CC = new CommonClass(context);
        ((DashBoardActivity) context).getSupportActionBar().setTitle("Slambook");

        DashBoardActivity db = (DashBoardActivity) context;
        mHeaderView = (LinearLayout) db.findViewById(R.id.header);
        mHeaderTabs = (LinearLayout) db.findViewById(R.id.llHeader);
        mFooterTabs = (LinearLayout) db.findViewById(R.id.llFooter);

        // For example, a header already measured at 168 px gives height 168 and is not animated. A
        // header at 0 takes the toolbar height and grows from 0 to it.
        if (mHeaderView.getHeight() != 0) {
            height = mHeaderView.getHeight();
        } else {
            height = mLogin.getToolbarHeight();
        }

        if (mHeaderView.getHeight() == 0) Utility.animateHeight(mHeaderView, 0, height, 500);
        // The tab bar grows to the header's height, not to a height of its own.
        if (mHeaderTabs.getHeight() == 0) Utility.animateHeight(mHeaderTabs, 0, height, 500);
        mFooterTabs.setVisibility(View.VISIBLE);

        mHintView = (TextView) V.findViewById(R.id.messageText);
        mSlambookList = (ListView) V.findViewById(R.id.slambookList);
        mSlambookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (CC.isOnline()) {
                    // Pops the top back-stack entry before the replace below pushes a new one, so
                    // repeated taps do not pile up detail screens.
                    getFragmentManager().popBackStack();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    SlamsFilledByMeDetail fragRequestDetails = new SlamsFilledByMeDetail();
                    Bundle args = new Bundle();
                    // position indexes userList directly, which is correct because the adapter
                    // wraps that same list and uses the position as the item id.
                    args.putString("user_id", userList.get(position).getId());
                    args.putString("user_name", userList.get(position).getName());
                    fragRequestDetails.setArguments(args);
                    transaction.replace(R.id.framelayout, fragRequestDetails);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    new MessageDialog(context, getString(R.string.msg_no_internet));
                }
            }
        });

        // A non-empty list from an earlier load is shown as is; only an empty list triggers a
        // request, and only when online.
        if (userList != null && userList.size() > 0) {
            mSlambookList.setVisibility(View.VISIBLE);
            mHintView.setVisibility(View.GONE);
            mSlambookList.setAdapter(new UserAdapter(context, userList));
        } else {
            if (CC.isOnline()) {
                new getSlamsFilledByMe().execute();
            } else {
                // Offline with nothing loaded, only the dialog appears; the list and the hint keep
                // their layout visibility.
                new MessageDialog(context, R.string.msg_no_internet).setOnButtonClickListener(new MessageDialog.onButtonClickListener() {
                    @Override
                    public void onClick() {
                    }
                });
            }
        }
        return V;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume pops the top entry of the fragment manager's back stack; with an empty stack
        // nothing happens.
        getFragmentManager().popBackStack();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getFragmentManager().popBackStack();
    }

    /**
     * Keeps the list it is given rather than a copy, so rows reflect whatever userList holds when
     * the ListView asks for them.
     */
    private class UserAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<SlamUser> data;

        public UserAdapter(Context context, List<SlamUser> data) {
            super();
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
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder h;

            // Rows are recycled: a new row is inflated once and its views are cached in a
            // ViewHolder tag, and reused rows read the holder back from the tag.
            if (v == null) {
                v = mInflater.inflate(R.layout.custom_slam_user_item, parent, false);
                h = new ViewHolder();
                h.title = (TextView) v.findViewById(R.id.tv_title);
                h.picture = (ImageView) v.findViewById(R.id.picture);
                v.setTag(h);
            } else {
                h = (ViewHolder) v.getTag();
            }
                h.title.setText(data.get(position).getName());
                // Every bind starts a new load into the row's ImageView, so a recycled row gets
                // the picture for its new position.
                Picasso.with(context).load(data.get(position).getProfilePicLink()).transform(new CircleTransform(context)).into(h.picture);

                return v;
            }

            class ViewHolder {
                TextView title;
                ImageView picture;
            }
        }

        /**
         * Builds the URL in the constructor on the UI thread. onPreExecute hides the list and hint
         * and shows a loader that cannot be cancelled. doInBackground fills userList and
         * errorCode, and onPostExecute picks what to show from errorCode.
         */
        private class getSlamsFilledByMe extends AsyncTask<Void, Void, Void> {

            private ProgressDialog mLoader;
            /**
             * Starts as SUCCESS, so an empty or null reply, which skips parsing, leaves it at
             * SUCCESS; the list is then shown as it was, or the hint is shown if the list is
             * empty.
             */
            private int errorCode = ErrorCode.SUCCESS;
            private String dataURL;
            private String result;

            public getSlamsFilledByMe() {
                String userId = String.valueOf(mLogin.getUserId());
                String appVer = CC.getAppVersionCode();
                dataURL = RestApi.getSlamsFilledByMeUsers(userId, appVer).toString();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mHintView.setVisibility(View.GONE);
                mSlambookList.setVisibility(View.GONE);
                mLoader = new ProgressDialog(context);
                mLoader.setMessage(getString(R.string.msg_loading));
                mLoader.setCancelable(false);
                // The loader is shown only while the activity is not finishing.
                if (!getActivity().isFinishing()) mLoader.show();
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (mLoader.isShowing()) mLoader.dismiss();
                // 901, a reply without "errorcode", is handled as 903. Other codes not handled
                // below leave both the list and the hint hidden.
                if (errorCode == ErrorCode.SUCCESS) {
                    // After a successful reply an empty "data" array still counts as success and
                    // shows the no-slams hint.
                    if (userList != null && userList.size() > 0) {
                        mSlambookList.setVisibility(View.VISIBLE);
                        mHintView.setVisibility(View.GONE);
                        mSlambookList.setAdapter(new UserAdapter(context, userList));
                    } else {
                        mSlambookList.setVisibility(View.GONE);
                        mHintView.setVisibility(View.VISIBLE);
                        mHintView.setText(getString(R.string.msg_no_filled_by_me_slams));
                    }
                } else if (errorCode == ErrorCode.NO_RECORD_FOUND) {
                    mSlambookList.setVisibility(View.GONE);
                    mHintView.setVisibility(View.VISIBLE);
                    mHintView.setText(R.string.msg_no_filled_by_me_slams);
                } else if (errorCode == ErrorCode.INVALID_KEY) {
                    mSlambookList.setVisibility(View.GONE);
                    mHintView.setVisibility(View.VISIBLE);
                    mHintView.setText(R.string.msg_not_authorize);
                    new MessageDialog(context, R.string.msg_not_authorize);
                } else if (errorCode == ErrorCode.TRY_AGAIN || errorCode == ErrorCode.NULL) {
                    mSlambookList.setVisibility(View.GONE);
                    mHintView.setVisibility(View.VISIBLE);
                    mHintView.setText(R.string.msg_try_again);
                    new MessageDialog(context, R.string.msg_try_again);
                } else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
                    mSlambookList.setVisibility(View.GONE);
                    mHintView.setVisibility(View.VISIBLE);
                    mHintView.setText(R.string.msg_request_timeout);
                    new MessageDialog(context, R.string.msg_request_timeout);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The fetch runs on its own thread, and join blocks this worker until it ends,
                    // so result, errorCode and userList are final before onPostExecute runs.
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                result = Utility.getDataFromURL(dataURL);
                                Log.e(TAG, "result=> " + result);
                                if (Utility.isNotNull(result)) {
                                    JSONObject objRes = new JSONObject(result);
                                    // A reply without "errorcode" takes the default
                                    // ErrorCode.NULL.
                                    errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
                                    if (errorCode == ErrorCode.SUCCESS) {
                                        // The list is cleared only on success, so a refused request
                                        // or a lost connection keeps earlier entries. A reply that
                                        // fails to parse, partway or not, empties it below, so the
                                        // next view loads it again.
                                        userList.clear();
                                        // If "data" is missing, optString returns an empty string,
                                        // which JSONArray rejects; that lands in the generic catch
                                        // as TRY_AGAIN.
                                        String data = objRes.optString("data");
                                        JSONArray dataArray = new JSONArray(data);
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            userList.add(new SlamUser(dataArray.getJSONObject(i)));
                                        }
                                    }
                                }
                            } catch (ConnectException e) {
                                // A ConnectException is reported as REQUEST_TIMEOUT.
                                errorCode = ErrorCode.REQUEST_TIMEOUT;
                                e.printStackTrace();
                            } catch (Exception e) {
                                errorCode = ErrorCode.TRY_AGAIN;
                                userList.clear();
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

    }
