/*
 * Shows a sender's questions one per page in a ViewPager and submits the user's answers to the
 * server. onCreateView wires the arrows, the pager and the first-run tooltips, then starts
 * getQuestion, which fills questionList and calls changeView to build one DynamicFragment per
 * question. Whenever a page is selected, onPageSelected copies the answer from the page just left
 * into the parallel userAnswerList and jaAns, and puts the stored answer back into the page now
 * shown. The submit button runs sendAnswer, which posts jaAns through submitAnswers. On success,
 * that task either deletes the Facebook requests or the email request and then leaves this screen
 * for RequestTab.
 */
package com.bralevia.slam.book;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.objects.UserAnswers;
import com.bralevia.common.objects.UserQuestions;
import com.bralevia.common.tooltips.ToolTip;
import com.bralevia.common.tooltips.ToolTipLayout;
import com.bralevia.slam.book.fragment.DynamicFragment;
import com.bralevia.slam.book.tabs.RequestTab;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the pager's page change listener, so onPageSelected is where answers move
 * between the page fragments and the answer lists.
 */
public class RequestDetail extends Fragment implements ViewPager.OnPageChangeListener{
    private String TAG = "RequestDetailActivity";
    private ToolTipLayout mToolTipLayout;
    private Context context;
    private PagerAdapter mPagerAdapter;
    /**
     * One entry per question, at the same index as questionList; null until changeView runs, so
     * anything that indexes it must wait for the question load.
     */
    private ArrayList<PagerItem> pagerItems;
    private ImageView ivNext, ivPrevious;
    private String senderId, userId ,mRequestType="";
    /**
     * Target page index for the arrow buttons, always worked out from prevPage before the pager is
     * moved.
     */
    private int currentQueCount = 0;
    /**
     * prevPage is the last page onPageSelected saw, and it tells that method which way the user
     * moved; userPosition is the highest page reached so far, which sendAnswer uses to split read
     * pages from unread ones.
     */
    private int prevPage = 0 ,userPosition = 0;
    private LinearLayout mHeaderView;
    private LoginSlambook mLogin;
    private int height;
    private static final int POINTER_SIZE = 15;
    private ImageView mDummyImageView;
    HashMap<String ,String> hmImagePath;
    private static final String PARAM_SENDER_ID = "sid";
    private static final String PARAM_USER_ID = "uid" ;
    private static final String PARAM_QUE_ID = "qid";
    private static final String PARAM_ANS_TEXT = "ans";
    private static final String PARAM_ANSWER_ID = "ans_id";
    /**
     * Filled by getQuestion and only appended to; its order sets the page order and the index used
     * by every other list here.
     */
    ArrayList<UserQuestions> questionList = new ArrayList<UserQuestions>();
    /**
     * Answer of each page at the page's index, compared with the fragment's current answer to
     * decide whether jaAns needs updating.
     */
    private ArrayList<UserAnswers> userAnswerList = new ArrayList<UserAnswers>();
    /**
     * Facebook request ids passed in by the caller; after a successful "fb" submission
     * deleteRequest deletes them.
     */
    private ArrayList<String> allReqIdFromUser = new ArrayList<String>();
    
    /**
     * The JSON array that is finally submitted, kept index-aligned with userAnswerList; put(index,
     * value) overwrites that slot and pads with nulls when the index is past the end.
     */
    private MJSONArray jaAns = new MJSONArray();
    ViewPager mViewPager;
    private Integer[] mDrawable = null;
    private int prevNumber = 0;
      View rootView;

    // Shows a one-time hint dialog once a minute has passed
    private CountDownTimer mTimeElapsedTimer = new CountDownTimer(60000, 60000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            AlertDialog.Builder mDialog = new AlertDialog.Builder(context);
            mDialog.setTitle(getString(R.string.title_user_thinking_much));
            mDialog.setMessage(getString(R.string.msg_user_thinking_much));
            mDialog.setPositiveButton(getString(R.string.msg_got_it), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            mDialog.show();
            cancel();
        }
    };

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {

    View v= inflater.inflate(R.layout.activity_request_detail, container, false);
    rootView = v;
    // Kept as a field so the tasks and dialogs below still have a Context to use after the
    // fragment has been detached.
    context = getActivity();
    setHasOptionsMenu(true);
    
    // Expects "sender_id", "all_request_id" and "request_type"; without arguments these stay null
    // or empty and the question request is built with a null sender.
    if(getArguments()!=null){
        
        senderId = getArguments().getString("sender_id");
        allReqIdFromUser =getArguments().getStringArrayList("all_request_id");
        mRequestType = getArguments().getString("request_type");
    }
   

    mViewPager = (ViewPager) v.findViewById(R.id.pager);
    mViewPager.setOnPageChangeListener(this);

    // Passing false draws pages in normal order; the transformer scales and fades the pages as
    // they slide.
    mViewPager.setPageTransformer(false, new ParallaxPageTransformer());

    // Any touch on the pager clears the first-run tooltips for good; returning false leaves the
    // touch to the pager so swiping still works.
    mViewPager.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (CommonClass.getFirstTimeReqDetail(context)) {
                mToolTipLayout.dismiss();
                CommonClass.setFirstTimeReqDetail(context, false);
            }

            return false;
        }
    });

    mDummyImageView = (ImageView) v.findViewById(R.id.dummyImageView);

    mLogin = new LoginSlambook(context);
    mLogin.refreshToolbarHeight();
    mToolTipLayout = (ToolTipLayout) v.findViewById(R.id.tooltip_container);
    // The cast requires the host activity to be DashBoardActivity; the header belongs to the
    // activity, not to this layout.
    mHeaderView = (LinearLayout) ((DashBoardActivity)context).findViewById(R.id.header);

    // A header that has not been measured yet reports 0, so the toolbar height from LoginSlambook
    // is used instead.
    if (mHeaderView.getHeight() != 0) {
        height = mHeaderView.getHeight();
    } else {
        height = mLogin.getToolbarHeight();
    }

    // Grows a collapsed header from 0 back to the chosen height over 500, so the screen always
    // opens with the header visible.
    if (mHeaderView.getHeight() == 0) {
        Utility.animateHeight(mHeaderView, 0, height, 500);
    }

    // Must be set before getQuestion is built below, because its constructor puts userId into the
    // request URL.
    userId = String.valueOf(mLogin.getUserId());
    ivNext = (ImageView) v.findViewById(R.id.ivnext);
    ivPrevious = (ImageView) v.findViewById(R.id.ivPrevious);
    // The screen opens on page 0, where there is no previous question; onPageSelected keeps both
    // arrows in step after that.
    ivPrevious.setVisibility(View.INVISIBLE);
    ivNext.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (CommonClass.getFirstTimeReqDetail(context)) {
                mToolTipLayout.dismiss();
                CommonClass.setFirstTimeReqDetail(context, false);
            }

            // Moves one page past the page last selected; for example with 5 questions and
            // prevPage 4 the target is 5, which is not below 5, so it is stepped back to 4 and the
            // pager stays put.
            currentQueCount = prevPage+1;


            if (questionList!= null && questionList.size() > 0) {

                if (currentQueCount < questionList.size()) {
                    loadNextPreviousQuestion(currentQueCount);
                } else {
                    currentQueCount--;
                }
            } else {
                // An empty or missing list means the question load failed or has not finished.
                Toast.makeText(context,getString(R.string.msg_try_again),Toast.LENGTH_SHORT).show();
            }

        }
    });


    ivPrevious.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // On page 0 there is nothing before it, so the click only clears the tooltips.
            if (prevPage != 0){
                currentQueCount = prevPage - 1;
                loadNextPreviousQuestion(currentQueCount);
            }

            if (CommonClass.getFirstTimeReqDetail(context)) {
                mToolTipLayout.dismiss();
                CommonClass.setFirstTimeReqDetail(context, false);
            }
        }
    });
    final FloatingActionButton fabSubmitAnswer = (FloatingActionButton) v.findViewById(R.id.fabSubmitAnswer);
    fabSubmitAnswer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendAnswer();
        }
    });


    // The tooltips show only until the first touch or arrow click clears the first-run flag; each
    // is added later than the one before so they appear one after another.
    if (CommonClass.getFirstTimeReqDetail(context) && isAdded()) {

        // Delays are 1300, 2500 and 3500 ms; each runnable checks isAdded again because the user
        // may leave the screen before it fires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isAdded()) {
                    ToolTip t = new ToolTip.Builder(context)
                            .anchor(ivNext)
                            .color(getResources().getColor(R.color.material_red))
                            .gravity(Gravity.TOP)
                            .pointerSize(POINTER_SIZE)
                            .contentView(addNextToolTip("Next Question", Color.WHITE, getResources().getColor(R.color.material_red)))
                            .build();
                    mToolTipLayout.addTooltip(t);


                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_view);
                    shake.setRepeatCount(2);
                    mToolTipLayout.startAnimation(shake);
                    t.setDismissOnTouch(true);
                }
            }
        }, 1300);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isAdded()) {
                    ToolTip t = new ToolTip.Builder(context)
                            .anchor(ivPrevious)
                            .color(getResources().getColor(R.color.material_red))
                            .gravity(Gravity.BOTTOM)
                            .pointerSize(POINTER_SIZE)
                            .contentView(addPreviousToolTip("Previous Question", Color.WHITE, getResources().getColor(R.color.material_red)))
                            .build();

                    t.setDismissOnTouch(true);
                    mToolTipLayout.addTooltip(t);

                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_view);
                    shake.setRepeatCount(2);
                    mToolTipLayout.startAnimation(shake);

                }
            }
        }, 2500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isAdded()) {
                    ToolTip t = new ToolTip.Builder(context)
                            .anchor(fabSubmitAnswer)
                            .color(getResources().getColor(R.color.material_red))
                            .gravity(Gravity.LEFT)
                            .pointerSize(POINTER_SIZE)
                            .contentView(addPreviousToolTip("Save/Submit Slam", Color.WHITE, getResources().getColor(R.color.material_red)))
                            .build();

                    t.setDismissOnTouch(true);
                    mToolTipLayout.addTooltip(t);

                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_view);
                    mToolTipLayout.startAnimation(shake);
                }
            }
        }, 3500);

    }

    hmImagePath = new HashMap<String, String>();
    // Runs the load; its onPostExecute calls changeView, so the pager has no adapter until the
    // questions arrive.
    new getQuestion(senderId, v).execute();

    return v;
}

    public class ParallaxPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            // For example at position 0.1 the scale is 0.9, the alpha is 0.5 + (0.05 / 0.15) * 0.5
            // ≈ 0.67, and the page shifts by -0.05 of its width plus 0.025 of its height; from
            // |position| 0.15 outward the scale stays at 0.85 and the alpha at 0.5.
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            }
            else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                }
                else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }
                // Scale the page down (between MIN_SCALE and 1)

                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            }
            else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Hides "next" on the last page and "previous" on page 0; for example with 4 questions,
        // page 3 hides next and page 1 shows both arrows.
        if (position < (questionList.size()-1)) {

            if (ivNext.getVisibility() == View.INVISIBLE) {
                ivNext.setVisibility(View.VISIBLE);
            }

        } else {

            if (ivNext.getVisibility() == View.VISIBLE) {
                ivNext.setVisibility(View.INVISIBLE);
            }
        }


        if (position == 0) {

            if (ivPrevious.getVisibility() == View.VISIBLE) {
                ivPrevious.setVisibility(View.INVISIBLE);
            }

        } else {
            if (ivPrevious.getVisibility() == View.INVISIBLE) {
                ivPrevious.setVisibility(View.VISIBLE);
            }
        }


        for (int j = 0; j < userAnswerList.size(); j++) {
            Log.e(TAG, "userAnswer (" + j + ")" + userAnswerList.get(j).getAnswer());
        }



        // Moving back: the page left is position + 1, so its answer is saved before the shown page
        // gets its stored answer.
        if (prevPage > position) {

            // getAnswers is read as a JSON string and parsed into both lists, so text that is not
            // JSON falls into the JSONException catch and that page is left unsaved.
            DynamicFragment mFrag1 = (DynamicFragment) pagerItems.get(position + 1).getFragment();
            if (mFrag1 != null) {
                try {
                    if (userAnswerList.size() > position + 1) {
                        if (!userAnswerList.get(position + 1).getAnswer().equals(mFrag1.getAnswers())) {
                            userAnswerList.remove(position + 1);
                            userAnswerList.add(position + 1, new UserAnswers(new JSONObject(mFrag1.getAnswers())));

                            // MJSONArray.remove returns a copy without that element and leaves
                            // jaAns as it is; the put on the next line then replaces the slot, for
                            // example [a,b,c] becomes [a,x,c].
                            jaAns.remove((position + 1));
                            jaAns.put((position + 1), new JSONObject(mFrag1.getAnswers()));

                        }
                    } else {
                        // First time this page's answer is stored, so it is inserted at its own
                        // index to keep userAnswerList aligned with the pages.
                        userAnswerList.add(position + 1, new UserAnswers(new JSONObject(mFrag1.getAnswers())));

                        jaAns.put(position + 1, new JSONObject(mFrag1.getAnswers()));
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }

            // Restores the saved answer into the page now shown; going back is always to a page
            // stored earlier by a forward move.
            DynamicFragment mFrag = (DynamicFragment) pagerItems.get(position).getFragment();
            if (mFrag != null) {
                mFrag.setAnswer(userAnswerList.get(position).getAnswer());
            }


        } else if (prevPage < position) {
            // Moving forward: the page left is position - 1; its answer is saved, and the new page
            // gets an answer back only if one was stored before.
            DynamicFragment mFrag = (DynamicFragment) pagerItems.get(position - 1).getFragment();
            if (mFrag != null) {

                try {
                    if (userAnswerList.size() > position - 1) {
                        if (!userAnswerList.get(position - 1).getAnswer().equals(mFrag.getAnswers())) {
                            userAnswerList.remove(position - 1);
                            userAnswerList.add(position - 1, new UserAnswers(new JSONObject(mFrag.getAnswers())));


                            jaAns.remove((position - 1));
                            jaAns.put((position - 1), new JSONObject(mFrag.getAnswers()));

                        }
                    } else {
                        userAnswerList.add(position - 1, new UserAnswers(new JSONObject(mFrag.getAnswers())));

                        jaAns.put(position - 1, new JSONObject(mFrag.getAnswers()));
                    }

                    if (userAnswerList.size() > position) {
                        DynamicFragment mFrag1 = (DynamicFragment) pagerItems.get(position).getFragment();
                        mFrag1.setAnswer(userAnswerList.get(position).getAnswer());
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        
        // Must be updated after the saving above, which needs the old value to know which page was
        // left.
        prevPage = position;

        // Only grows, so sendAnswer treats every page up to the furthest one reached as read.
        if(position> userPosition){
            userPosition= position;
        }


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * getItem hands back the stored fragment instead of making a new one, so the pager and
     * pagerItems refer to the same fragment objects that onPageSelected and sendAnswer read from.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ArrayList<PagerItem> pagerItems = new ArrayList<PagerItem>();
        public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<PagerItem> items) {
            super(fm);
            this.pagerItems = items;
        }

        @Override
        public Fragment getItem(int position) {
            return (pagerItems.get(position).getFragment());
        }

        @Override
        public int getCount() {
            return (pagerItems.size());
        }


    }

    private class PagerItem {
        private Fragment mFragment;

        public PagerItem(Fragment fragment) {
            mFragment = fragment;
        }

        public Fragment getFragment() {
            return mFragment;
        }
    }


    /**
     * Page selection then goes through onPageSelected, which saves and restores the answers, so
     * the buttons need no syncing of their own.
     */
    private void loadNextPreviousQuestion(int position) {
        mViewPager.setCurrentItem(position);
    }

    public void changeView() {
        // Rebuilds every page from questionList; each DynamicFragment gets its own index i, and
        // onActivityResult uses that index to find the fragment.
        pagerItems = new ArrayList<PagerItem>();
        pagerItems.clear();

        for (int i = 0; i < questionList.size(); i++) {

            pagerItems.add(new PagerItem(DynamicFragment.newInstance(questionList.get(i).getQuestion(),
                    questionList.get(i).getType(), questionList.get(i).getId(),
                    questionList.get(i).getAnswer(), questionList.get(i).getUserAns(), i,
                    questionList.get(i).getAnswerId(), senderId, userId, "request_detail")));
        }

        // Uses the child fragment manager because the pages live inside this fragment.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), pagerItems);
        try {
            if (mViewPager != null && mPagerAdapter != null) {
                mViewPager.setAdapter(mPagerAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendAnswer() {
        // Any exception that reaches the outer catch ends the method without submitting anything,
        // and the user is asked to try again.
        try {
            // Reads every fragment from 0 to userPosition, so the last page the user edited is
            // saved even though no page change followed it.
            for (int j = 0; j <= userPosition; j++) {
                DynamicFragment mFrag = (DynamicFragment) pagerItems.get(j).getFragment();
                if (mFrag != null) {

                    try {
                        if (userAnswerList.size() > j) {
                            if (!userAnswerList.get(j).getAnswer().equals(mFrag.getAnswers())) {
                                userAnswerList.remove(j);
                                userAnswerList.add(j, new UserAnswers(new JSONObject(mFrag.getAnswers())));

                                jaAns.remove((j));
                                jaAns.put((j), new JSONObject(mFrag.getAnswers()));

                            }
                        } else {
                            userAnswerList.add(j, new UserAnswers(new JSONObject(mFrag.getAnswers())));
                            jaAns.put(j, new JSONObject(mFrag.getAnswers()));
                        }
                    }catch (Exception e){
                        e.printStackTrace();;
                    }
                }
            }

            // Pages never reached get an answer built from questionList: sid, uid, qid, ans and
            // ans_id, with ans taken from the prefilled user answer when there is one.
            for(int j=(userPosition+1);j<questionList.size();j++){
                JSONObject joQueAns = new JSONObject();
                try {
                    
                    joQueAns.put(PARAM_SENDER_ID, senderId);
                    joQueAns.put(PARAM_USER_ID,userId);
                    joQueAns.put(PARAM_QUE_ID,questionList.get(j).getId());
                    String answer = "";

                    // A multirating question gets one "0.0" per comma-separated entry in its
                    // answer; for example "a,b,c" gives "0.0,0.0,0.0"; other types default to an
                    // empty answer.
                    if (questionList.get(j).getType().equals("multirating")) {
                        String[] ans = questionList.get(j).getAnswer().split(",");

                        for (int cnt = 0; cnt < ans.length; cnt++) {
                            if (answer.equals("")) {
                                answer = "0.0";
                            } else {
                                answer = answer + ","+"0.0";
                            }
                        }
                    }

                    if (!questionList.get(j).getUserAns().equals("")) {
                        joQueAns.put(PARAM_ANS_TEXT, questionList.get(j).getUserAns());
                    } else {

                        joQueAns.put(PARAM_ANS_TEXT, answer);
                    }
                    joQueAns.put(PARAM_ANSWER_ID, questionList.get(j).getAnswerId());
                    // Written at index j so jaAns keeps the question order the server receives.
                    jaAns.put(j, joQueAns);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            Log.e(TAG, "jArray => " + jaAns.toString());
            new submitAnswers(jaAns.toString()).execute();
        }catch (Exception e){
            e.printStackTrace();
            new MessageDialog(context, R.string.msg_try_again);
        }
    }

    /**
     * Only remove is overridden; it builds and returns a new array holding every element except
     * the one at index, for example [a,b,c].remove(1) returns [a,c].
     */
    public class MJSONArray extends JSONArray {

        @Override
        public Object remove(int index) {
            JSONArray output = new JSONArray();
            int len = this.length();
            for (int i = 0; i < len; i++) {
                if (i != index) {
                    try {
                        output.put(this.get(i));
                    } catch (JSONException e) {
                        // Wrapped because remove's signature cannot throw the checked
                        // JSONException.
                        throw new RuntimeException(e);
                    }
                }
            }
            return output;
        }

    }

    private class submitAnswers extends AsyncTask<Void, Void, Void> {

        /**
         * Built from context when the task object is created, so the task has to be made while the
         * fragment is attached.
         */
        ProgressDialog pdSendAns = new ProgressDialog(context);
        private String dataURL;
        private String result;
        private int errorCode = ErrorCode.TRY_AGAIN;


        public submitAnswers(String answer) {
            // The whole answer array is serialised into the request when the task is constructed;
            // later changes to jaAns are not sent.
            this.dataURL = RestApi.submitAnswer(answer).toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdSendAns.setMessage(getString(R.string.msg_sending_ans));
            try {
                if(isAdded()) {
                    pdSendAns.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Dismissed only while attached; the "else" branch below covers the case where it
                // is still showing after detach.
                if (pdSendAns.isShowing() && isAdded()) {
                    pdSendAns.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (errorCode == ErrorCode.SUCCESS) {
                // context, not the fragment, gives the text, since the user may have left the
                // screen while the answers were sent.
                Toast.makeText(context,context.getString(R.string.msg_sent_succesfully),Toast.LENGTH_LONG).show();
                
                // The request type decides the clean-up: "fb" deletes the Facebook requests,
                // "email" deletes the email request on the server, and any other value just closes
                // the dialog and stays on this screen.
                if (mRequestType.equals("fb")) {
                    if(allReqIdFromUser!= null && allReqIdFromUser.size()>0){
                        deleteRequest();
                    }else if (isAdded()) {
                        // With no request ids to delete, the screen returns straight to the
                        // previous back stack entry, unless the user has left it.
                        getFragmentManager().popBackStackImmediate();
                    }
                } else if (mRequestType.equals("email")) {
                    new DeleteEmailRequest(senderId, mLogin.getUserEmail()).execute();
                } else {
                    if (pdSendAns.isShowing()) {
                        pdSendAns.dismiss();
                    }
                }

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
                // The network call runs on a second thread that doInBackground joins, so
                // onPostExecute only runs after result and errorCode have been set.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            result = Utility.getDataFromURL(dataURL);

                            // When Utility.isNotNull rejects the response, errorCode keeps its
                            // initial 903. A response without "errorcode" gives 901, a connection
                            // failure 902 and any other exception 903.
                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
                            }
                        } catch (ConnectException ce) {
                            errorCode = ErrorCode.REQUEST_TIMEOUT;
                            ce.printStackTrace();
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

    private class getQuestion extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private String dataURL;
        private String result;
        View v;
        JSONArray array;

        public getQuestion(String sender_id, View v) {
            // Asks for the questions of sender_id for the current user; userId has to be set
            // before this constructor runs.
            this.dataURL = RestApi.getQuestions(sender_id,userId, "1").toString();
            this.v = v;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                mLoader = new ProgressDialog(context);
                mLoader.setMessage("Getting questions...");
                mLoader.setCancelable(false);

                // The loader is shown only while the activity is alive and the fragment attached,
                // since showing a dialog on a finishing activity can throw.
                if(!getActivity().isFinishing() && isAdded()) {
                    mLoader.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (mLoader.isShowing() && isAdded()) {
                    mLoader.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even after a failed load; the pager then gets an adapter with no pages and the
            // next arrow shows "try again".
            changeView();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result = Utility.getDataFromURL(dataURL);
                           
                            // Questions are appended to the existing list, so running this task
                            // twice would repeat every question.
                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                // Requires a "data" array in the response; a missing one throws
                                // and leaves questionList as it was.
                                array = objRes.getJSONArray("data");
                                for (int j = 0; j < array.length(); j++) {
                                    questionList.add(new UserQuestions(array.getJSONObject(j)));
                                }
                            }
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            // requestCode is used as a page index, so it must lie between 0 and the number of
            // pages minus one.
            if (data != null) {

             
                DynamicFragment mFrag = (DynamicFragment) pagerItems.get(requestCode).getFragment();
                mFrag.onImageResult(requestCode,resultCode,data);
        
                Log.e(TAG, "===========ACTIVITY RESULT=============");
                // The resolved path is only logged; the page fragment handles the image itself
                // through onImageResult.
                String path = Utility.getPath(data.getData(), context);

                Log.e(TAG, "PATH => " + path);

            }
    }


    /**
     * Builds the tooltip body as a padded TextView aligned right; for example at density 2.0 the
     * padding is 16 px on each side.
     */
    public View addNextToolTip(String text, int textColor, int bgColor) {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT;

        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        TextView contentView = new TextView(context);
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setText(text);
        contentView.setTextColor(textColor);
        contentView.setBackgroundColor(bgColor);
        contentView.setLayoutParams(lp);
        return contentView;
    }

/**
 * Deletes the email request for this sender and the logged-in user's email, then on success
 * replaces the screen with RequestTab.
 */
private class DeleteEmailRequest extends AsyncTask<Void, Void, Void> {

    private String dataURL;
    private String result;
    private int errorCode = ErrorCode.TRY_AGAIN;


    public DeleteEmailRequest(String reqsenderId, String userEmail) {
        dataURL = RestApi.deleteEmailRequest(reqsenderId, userEmail).toString();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (errorCode == ErrorCode.SUCCESS && isAdded()) {
            // The pops and the commit are queued on the fragment manager rather than run at once.
            // A screen the user has already left has nothing to pop.
            getFragmentManager().popBackStack();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.framelayout, new RequestTab());
            getFragmentManager().popBackStack();
            transaction.commit();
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
            // Same pattern as submitAnswers: the joined thread sets errorCode, and TRY_AGAIN
            // remains when the response fails the null check.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        result = Utility.getDataFromURL(dataURL);

                        if (Utility.isNotNull(result)) {
                            JSONObject objRes = new JSONObject(result);
                            errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
                        }
                    } catch (ConnectException ce) {
                        errorCode = ErrorCode.REQUEST_TIMEOUT;
                        ce.printStackTrace();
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
     * Same as addNextToolTip, but left-aligned.
     */
    public View addPreviousToolTip(String text, int textColor, int bgColor) {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT;

        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        TextView contentView = new TextView(context);
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setText(text);
        contentView.setTextColor(textColor);
        contentView.setBackgroundColor(bgColor);
        contentView.setLayoutParams(lp);
        return contentView;
    }
    
    /**
     * Deletes every stored Facebook request through the active Session, then leaves this screen.
     */
    private void deleteRequest(){

        ArrayList<Request> mReq = new ArrayList<Request>();

        for (int i = 0; i < allReqIdFromUser.size(); i++) {
            // Each request is a DELETE on the request id's graph path with empty per-request
            // callbacks; only the batch callback below logs the outcome.
            Request request = new Request(Session.getActiveSession(), allReqIdFromUser.get(i), null, HttpMethod.DELETE, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {

                }
            });

            mReq.add(request);
        }

        if (mReq.size() > 0) {
            RequestBatch rb = new RequestBatch(mReq);
            rb.addCallback(new RequestBatch.Callback() {
                @Override
                public void onBatchCompleted(RequestBatch batch) {
                    Log.e(TAG, "onBatchCompleted()");
                }
            });
            // executeAsync returns at once, so the navigation below happens without waiting for
            // the deletions to finish or checking their results.
            rb.executeAsync();
        }

        // Leaves this screen and shows RequestTab in R.id.framelayout, unless the user has left it.
        if (!isAdded()) {
            return;
        }
        getFragmentManager().popBackStack();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout, new RequestTab());
        transaction.commit();
    }

}
