/*
 * Shows, for the user id passed in the fragment's arguments, a numbered list of
 * question-and-answer views built from SlamAnswer objects. On creation it renders answerList
 * directly if it already holds entries. Otherwise, when online, it starts an AsyncTask that
 * fetches JSON from RestApi's slams-filled-by-me URL on a joined worker thread and refills
 * answerList. onPostExecute then either calls setAdapter or shows a hint and a dialog chosen by
 * the error code. setAdapter clears the container and adds one row per answer through
 * addAnswerView, which picks star ratings, paired multi-ratings, an image, or comma-split text by
 * question type. A floating button opens RequestDetail for the same user in the shared frame
 * layout.
 */
package com.bralevia.slam.book;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.loader.ImageLoader;
import com.bralevia.common.objects.SlamAnswer;

import java.net.ConnectException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment showing the answers of a slam filled by the current user.
 */
public class SlamsFilledByMeDetail extends Fragment {

    /**
     * TAG
     */
    public static final String TAG = SlamsFilledByMeDetail.class.getSimpleName();

    /**
     * Holds context
     */
    private Context context;
    /**
     * Object Of CommonClass
     */
    private CommonClass CC;

    /**
     * Object Of LoginSlambook
     */
    private LoginSlambook mLogin;
    /**
     * Image Loader Object
     */
    private ImageLoader mImageLoader;


    /**
     * Get List Of Answers
     */
    private ArrayList<SlamAnswer> answerList = new ArrayList<SlamAnswer>();
    /**
     * User id passed in the arguments
     */
    private String mUserId;
    /**
     * Object Of LinearLayout To Get List View.
     */
    private LinearLayout mSlambookList;
    /**
     * Object Of RelativeLayout To Set Visibility.
     */
    private RelativeLayout mMainLayout;
    /**
     * TextView showing hint messages.
     */
    private TextView mHintView;
    /**
     * Request code for editing.
     */
    private int EDIT_REQUEST = 9;

    /**
     * When Creating,it inflates layout
     *
     * @param inflater           Object and ViewGroup object
     * @param container          is the parent view
     * @param savedInstanceState is a reference to a Bundle object that is passed into
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_slams_filled_by_me_detail, null);
        context = getActivity();

        CC = new CommonClass(context);
        mLogin = new LoginSlambook(context);
        mImageLoader = new ImageLoader(context);

        // The fragment must be created with an arguments bundle; mUserId is the id whose answers
        // are listed and is also passed on as sender_id.
        mUserId = getArguments().getString("user_id");

        mMainLayout = (RelativeLayout) v.findViewById(R.id.mainLayout);
        mSlambookList = (LinearLayout) v.findViewById(R.id.slambookList1);
        mHintView = (TextView) v.findViewById(R.id.messageText1);

        FloatingActionButton mFabEdit = (FloatingActionButton) v.findViewById(R.id.fab);
        // The button navigates only when CC reports the device online. RequestDetail receives this
        // user id, empty strings for the other request keys and an empty id list. It is added to
        // the back stack so back returns here.
        mFabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CC.isOnline()) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    RequestDetail fragRequestDetails = new RequestDetail();
                    final Bundle args = new Bundle();
                    args.putString("sender_id", mUserId);
                    args.putString("reqSender_name", "");
                    args.putString("request_id", "");
                    args.putString("request_type", "");
                    args.putStringArrayList("all_request_id", new ArrayList<String>());
                    fragRequestDetails.setArguments(args);
                    transaction.replace(R.id.framelayout, fragRequestDetails);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(context, getString(R.string.msg_no_internet),
                            Toast.LENGTH_LONG).show();
                }

            }
        });

        // Without a user id, the whole main layout is hidden and only the "no records" hint is
        // shown.
        if (Utility.isNotNull(mUserId)) {
            // answerList belongs to the fragment instance rather than its view. A view recreated
            // for the same instance reuses the loaded answers without another request.
            if (answerList != null && answerList.size() > 0) {
                mSlambookList.setVisibility(View.VISIBLE);
                mHintView.setVisibility(View.GONE);
                setAdapter(context, answerList);
            } else {
                if (CC.isOnline()) {
                    new getFriendsSlambookDetailList(mUserId).execute();
                } else {
                    // When offline, only a dialog is shown; its listener does nothing and no
                    // request is retried.
                    new MessageDialog(context, R.string.msg_no_internet).setOnButtonClickListener(
                            new MessageDialog.onButtonClickListener() {
                                @Override
                                public void onClick() {
                                }
                            });
                }
            }
        } else {
            mMainLayout.setVisibility(View.GONE);
            mHintView.setVisibility(View.VISIBLE);
            mHintView.setText(R.string.msg_no_records_found);
        }

        return v;
    }

    /**
     * Set Adapter
     *
     * @param context is used to get context
     * @param data    to get answerList
     */
    private void setAdapter(Context context, ArrayList<SlamAnswer> data) {
        // Removing the old rows first keeps repeated calls from stacking duplicate answers in the
        // container.
        if (mSlambookList != null) {
            //to clear old view before adding new list.
            mSlambookList.removeAllViewsInLayout();
        }
        // The index is passed so each row can be numbered.
        for (int i = 0; i < data.size(); i++) {
            mSlambookList.addView(addAnswerView(context, i, data.get(i)));
        }
    }

    /**
     * Add Answer To View
     *
     * @param context    is used to get context
     * @param i          index of the answer
     * @param slamAnswer To add answers.
     * @returns a {@link View}
     */
    private View addAnswerView(Context context, int i, SlamAnswer slamAnswer) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.custom_answer_item, null);
        TextView question = (TextView) v.findViewById(R.id.tv_title);
        LinearLayout AnswerContainer = (LinearLayout) v.findViewById(R.id.answerContainer);
        // Numbering is 1-based: the answer at index 0 gets the title "1 - " followed by its
        // question.
        question.setText((i + 1) + " - " + slamAnswer.getQuestion());

        // This one params object is given to every view built in this call. A later width change
        // therefore also applies to views that already hold it.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        /**
         * Check Question Type
         */
        if (SlamAnswer.QuestionType.isRating(slamAnswer.getType())) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            RatingBar ratingBar = new RatingBar(context);
            // View ids come from the answer id, which must parse as an int. Every view of one
            // answer gets the same id.
            ratingBar.setId(Integer.parseInt(slamAnswer.getId()));
            ratingBar.setLayoutParams(lp);
            ratingBar.setNumStars(5);
            ratingBar.setClickable(false);
            ratingBar.setEnabled(false);
            // An empty answer shows zero stars; any other answer is parsed as a float, so "3.5"
            // shows three and a half of the five stars.
            if (slamAnswer.getAnswer().equals("") || slamAnswer.getAnswer() == null) {
                ratingBar.setRating(0);
            } else {
                ratingBar.setRating(Float.parseFloat(slamAnswer.getAnswer()));
            }

            AnswerContainer.addView(ratingBar);
        } else if (SlamAnswer.QuestionType.isMultiRating(slamAnswer.getType())) {
            // Ratings and option labels are paired by position. Answer "4,2" with options
            // "Food,Music" gives Food with 4 stars and Music with 2 stars. The loop follows the
            // rating count, so options needs at least as many entries.
            String[] ratings = slamAnswer.getAnswer().split(",");
            String[] options = slamAnswer.getQuesAnswer().split(",");

            for (int j = 0; j < ratings.length; j++) {

                // Each row gets a red-tinted arrow icon on its left.
                Drawable myDrawable = getResources().getDrawable(R.drawable.ic_navigate_next);
                myDrawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

                TextView tv1 = new TextView(context);
                tv1.setId(Integer.parseInt(slamAnswer.getId()));
                tv1.setLayoutParams(lp);
                tv1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                tv1.setText(options[j]);
                tv1.setPadding(5, 5, 5, 5);
                tv1.setTextColor(Color.BLACK);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                tv1.setCompoundDrawablesWithIntrinsicBounds(myDrawable, null, null, null);

                AnswerContainer.addView(tv1);


                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                RatingBar ratingBar = new RatingBar(context);
                ratingBar.setId(Integer.parseInt(slamAnswer.getId()));
                ratingBar.setLayoutParams(lp);
                ratingBar.setNumStars(5);
                ratingBar.setClickable(false);
                ratingBar.setEnabled(false);
                // An empty slot rates 0, so "4,,2" gives 4, 0 and 2 stars. split drops trailing
                // empty strings, so "4,2," yields only two rows.
                if (ratings[j].equals("")) {
                    ratingBar.setRating(0);
                } else {
                    ratingBar.setRating(Float.parseFloat(ratings[j]));
                }

                AnswerContainer.addView(ratingBar);
            }
        } else if (SlamAnswer.QuestionType.isImage(slamAnswer.getType())) {
            // Image answers use a fixed 200 by 200 size; these layout values are in pixels.
            lp.height = 200;
            lp.width = 200;
            ImageView imageView = new ImageView(context);
            imageView.setId(Integer.parseInt(slamAnswer.getId()));
            imageView.setLayoutParams(lp);
            imageView.setFocusable(true);
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // The image address is RestApi.IMAGE_PREFIX followed by the stored answer, loaded into
            // the view by ImageLoader.
            mImageLoader.DisplayImage(RestApi.IMAGE_PREFIX + slamAnswer.getAnswer(), imageView);
            AnswerContainer.addView(imageView);
        } else {

            // Any other type shows each comma-separated part as its own row; "red,blue" gives two
            // rows.
            String[] value = slamAnswer.getAnswer().split(",");

            for (int j = 0; j < value.length; j++) {

                Drawable myDrawable = getResources().getDrawable(R.drawable.ic_navigate_next);
                myDrawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

                TextView tv1 = new TextView(context);
                tv1.setId(Integer.parseInt(slamAnswer.getId()));
                tv1.setLayoutParams(lp);
                tv1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                tv1.setText(value[j]);
                tv1.setPadding(5, 5, 5, 5);
                tv1.setTextColor(Color.BLACK);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                tv1.setCompoundDrawablesWithIntrinsicBounds(myDrawable, null, null, null);

                AnswerContainer.addView(tv1);
            }
        }
        return v;
    }

    /**
     * Called when this fragment is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The inner class for getting data asynchronously
     */
    private class getFriendsSlambookDetailList extends AsyncTask<Void, Void, Void> {

        /**
         * Progress Dialog
         */
        private ProgressDialog mLoader;

        /**
         * Holds the API response and the request URL
         */
        private String result, dataURL;
        /**
         * Holds errorCode
         */
        private int errorCode = ErrorCode.SUCCESS;


        /**
         * Instantiates a new getFriendsSlambookDetailList
         *
         * @param senderId is a String stores sender id
         */
        public getFriendsSlambookDetailList(String senderId) {

            // The request combines the viewed user's id with the logged-in user's id from
            // LoginSlambook and the app version.
            String userId = String.valueOf(mLogin.getUserId());
            String appVer = CC.getAppVersionCode();

            dataURL = RestApi.getSlamsFilledByMeDetail(senderId, userId, appVer).toString();
        }

        /*
         * To initiate loader
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both the list and the hint are hidden while loading. An error code that
            // onPostExecute does not handle leaves them hidden.
            mHintView.setVisibility(TextView.GONE);
            mMainLayout.setVisibility(RelativeLayout.GONE);

            mLoader = new ProgressDialog(context);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);

            // The dialog is shown only when the host activity is not finishing.
            if (!getActivity().isFinishing()) {
                mLoader.show();
            }
        }

        /*
         * To hide loader
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // SUCCESS with no parsed answers shows the "no records" hint without a dialog. Every
            // handled error sets the hint and also opens a dialog with the same message.
            if (errorCode == ErrorCode.SUCCESS) {
                if (answerList != null && answerList.size() > 0) {
                    mMainLayout.setVisibility(RelativeLayout.VISIBLE);
                    mHintView.setVisibility(TextView.GONE);
                    setAdapter(context, answerList);
                } else {
                    mMainLayout.setVisibility(RelativeLayout.GONE);
                    mHintView.setVisibility(TextView.VISIBLE);
                    mHintView.setText(R.string.msg_no_records_found);
                }
            } else if (errorCode == ErrorCode.NO_RECORD_FOUND) {
                mMainLayout.setVisibility(RelativeLayout.GONE);
                mHintView.setVisibility(TextView.VISIBLE);
                mHintView.setText(R.string.msg_no_records_found);
                new MessageDialog(context, R.string.msg_no_records_found);
            } else if (errorCode == ErrorCode.INVALID_KEY) {
                mMainLayout.setVisibility(RelativeLayout.GONE);
                mHintView.setVisibility(TextView.VISIBLE);
                mHintView.setText(R.string.msg_not_authorize);
                new MessageDialog(context, R.string.msg_not_authorize);
            } else if (errorCode == ErrorCode.TRY_AGAIN || errorCode == ErrorCode.NULL) {
                mMainLayout.setVisibility(RelativeLayout.GONE);
                mHintView.setVisibility(TextView.VISIBLE);
                mHintView.setText(R.string.msg_try_again);
                new MessageDialog(context, R.string.msg_try_again);
            } else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
                mMainLayout.setVisibility(RelativeLayout.GONE);
                mHintView.setVisibility(TextView.VISIBLE);
                mHintView.setText(R.string.msg_request_timeout);
                new MessageDialog(context, R.string.msg_request_timeout);
            }
        }

        /**
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params) {
            // The fetch runs on a separate thread that is joined before returning, so answerList
            // and errorCode are complete when onPostExecute reads them.
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result = Utility.getDataFromURL(dataURL);
                            Log.e(TAG, "DETAILS result=> " + result);

                            // With a null or empty result, errorCode stays SUCCESS and answerList
                            // keeps whatever it held before.
                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
                                if (errorCode == ErrorCode.SUCCESS) {
                                    // The list is cleared before parsing. An exception part way
                                    // through leaves the entries parsed so far, while errorCode
                                    // becomes TRY_AGAIN.
                                    answerList.clear();
                                    // "data" is read as text and parsed as an array; a missing or
                                    // non-array value throws and reports TRY_AGAIN.
                                    String data = objRes.optString("data");
                                    JSONArray dataArray = new JSONArray(data);

                                    for (int i = 0; i < dataArray.length(); i++) {
                                        answerList.add(new SlamAnswer(dataArray.getJSONObject(i)));
                                    }

                                }
                            }
                        } catch (ConnectException e) {
                            // ConnectException must be caught before the general handler so a
                            // connection failure maps to REQUEST_TIMEOUT.
                            errorCode = ErrorCode.REQUEST_TIMEOUT;
                            e.printStackTrace();
                        } catch (Exception e) {
                            errorCode = ErrorCode.TRY_AGAIN;
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                t.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
