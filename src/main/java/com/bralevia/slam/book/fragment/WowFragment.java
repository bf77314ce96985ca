/*
 * Shows a like screen for another user's slam. If the user has not liked it yet, a heart pops in
 * after a delay, and tapping it sends the request built by RestApi.doWow through the DoWow task.
 * If the user already has, a fixed heart and a confirmation line are shown. newInstance packs the
 * four values into the argument bundle, onCreate reads them back, and onCreateView picks a branch
 * from the thanks flag. DoWow uses the fragment's context, ivWow and tvWowTitle fields, so it
 * needs onCreateView to have run first; on success it replaces the last entry of the parent
 * MySlambookDetail's pagerItems.
 */
package com.bralevia.slam.book.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.slam.book.MySlambookDetail;
import com.bralevia.slam.book.R;

import org.json.JSONObject;

import java.net.ConnectException;

public class WowFragment extends Fragment {
    private String TAG = WowFragment.class.getSimpleName();


    private String mUserName = "";
    private String mUserId = "";
    private String mSenderId = "";

    private boolean mThanks = false;
    private ImageView ivWow;
    private TextView tvWowTitle;

    private Context context;

    /**
     * Stores the values under the keys that onCreate reads back; passing thanks as true gives the
     * already-liked view, whose heart cannot be tapped.
     */
    public static WowFragment newInstance(String userName, String user_id,String sender_id,boolean thanks) {

        WowFragment wowFragment = new WowFragment();
        Bundle bundle = new Bundle();
        bundle.putString("user_name", userName);
        bundle.putString("user_id", user_id);
        bundle.putString("sender_id", sender_id);
        bundle.putBoolean("thanks", thanks);
        Log.e("ChangeView newInstance", "mThanks => " + thanks);
        wowFragment.setArguments(bundle);
        return wowFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments set, the fields keep their empty-string and false defaults.
        if (getArguments() != null) {
            mUserName = getArguments().getString("user_name");
            mUserId = getArguments().getString("user_id");
            mSenderId = getArguments().getString("sender_id");
            mThanks = getArguments().getBoolean("thanks");


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so layout parameters from the container are not
        // applied to its root.
        View vs = inflater.inflate(R.layout.wow_fragment, null);
        // Kept in a field for DoWow, whose ProgressDialog is built from it when the task is
        // constructed; a DoWow created before this assignment would get a null context.
        context = getActivity();
        tvWowTitle = (TextView) vs.findViewById(R.id.tvWowTitle);
        ivWow = (ImageView) vs.findViewById(R.id.ivWow);

        if (!mThanks) {
            // Html.fromHtml renders the line in bold with the user name coloured blue.
            String formatedString = "<b>Tap the Heart below if you loved this slam from <font color='blue'>" + mUserName + "</font> </b>";
            tvWowTitle.setText(Html.fromHtml(formatedString));
            // INVISIBLE rather than GONE keeps the heart's space in the layout, so the title does
            // not move when the heart appears.
            ivWow.setVisibility(View.INVISIBLE);

            // After 500 ms the heart grows from zero to full size around its centre over 500 ms,
            // and the overshoot makes it swell slightly past full size before settling.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scale.setDuration(500);
                    scale.setInterpolator(new OvershootInterpolator());
                    ivWow.startAnimation(scale);
                    ivWow.setVisibility(View.VISIBLE);
                }
            }, 500);


            ivWow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap starts a new task, and the heart stays clickable until a response
                    // reports success.
                    new DoWow(mUserId,mSenderId).execute();
                }
            });
        } else {
            String formatedString = "<b>You have already liked <font color='blue'>" + mUserName + "</font>'s slam</b>";
            tvWowTitle.setText(Html.fromHtml(formatedString));
            ivWow.setVisibility(View.VISIBLE);
            ivWow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_heart));
            ivWow.setClickable(false);
        }

        return vs;
    }

    /**
     * Sends the like request off the UI thread while a progress dialog is shown. errorCode starts
     * as TRY_AGAIN, so a run that never assigns it ends with the retry message.
     */
    private class DoWow extends AsyncTask<Void, Void, Void> {
        private String result;
        ProgressDialog pdSendThanks = new ProgressDialog(context);
        private int errorCode = ErrorCode.TRY_AGAIN;
        private String dataURL;

        public DoWow(String user_id, String sender_id) {
            // The URL is built once, at construction, from the ids passed in.
            dataURL = RestApi.doWow(user_id,sender_id).toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdSendThanks.setMessage("Sending your thanks message..");

            // The dialog is shown only while the fragment is attached to its activity.
            if (isAdded()) {
                pdSendThanks.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pdSendThanks.isShowing()) {
                pdSendThanks.dismiss();
            }

            // On success the heart's background, which must be a TransitionDrawable for this cast,
            // cross-fades over 1500 ms and further taps are disabled.
            if (errorCode == ErrorCode.SUCCESS) {
                ((TransitionDrawable)ivWow.getBackground()).startTransition(1500);
                ivWow.setClickable(false);
                String formatedString = "<b>Your thank has been sent to <font color='blue'>" + mUserName + "</font> </b>";
                tvWowTitle.setText(Html.fromHtml(formatedString));
                LoginSlambook mLogin = new LoginSlambook(context);

                // Replace the last pager page with an already-thanked view
                int size = ((MySlambookDetail)getParentFragment()).pagerItems.size();
                ((MySlambookDetail)getParentFragment()).pagerItems.set(size-1,new MySlambookDetail.PagerItem(WowFragment.newInstance(mUserName,mUserId,mLogin.getUserId()+"",true)));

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

                // The request runs on a separate thread that doInBackground joins, so the task
                // ends only after that thread has stored result and errorCode; the join also makes
                // those writes visible to onPostExecute.
                Thread th = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            result = Utility.getDataFromURL(dataURL);

                            if (Utility.isNotNull(result)) {

                                JSONObject objRes = new JSONObject(result);
                                // errorCode stays 903 when the response is null; a reply without
                                // "errorcode" gives 901, which no branch of onPostExecute handles.
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);

                            }

                        } catch (ConnectException e) {
                            // A ConnectException maps to the timeout message; any other exception,
                            // malformed JSON included, maps to the retry message.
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
}
