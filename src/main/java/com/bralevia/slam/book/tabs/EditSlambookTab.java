/*
 * Shows the user's slambook questions as a checkable list, lets the user add a new question, and
 * saves the checked set to the server. onCreateView wires the views, then either shows
 * questionList if it already holds rows or starts getQuestion to fetch them. Row clicks, the row
 * checkboxes, the header and the select-all box all write the selected flag on the Question
 * objects in questionList, which is the one piece of shared state. The save button reads those
 * flags and hands the ids to saveQuestion, while addQuestion posts a new question and, on success,
 * starts getQuestion again. Each network task runs its request on a separate thread joined inside
 * doInBackground and reports back through an errorCode field that onPostExecute branches on.
 */
package com.bralevia.slam.book.tabs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.objects.Question;
import com.bralevia.slam.book.DashBoardActivity;
import com.bralevia.slam.book.R;
import com.bralevia.slam.book.welcome.SelectFriendsViewPager;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditSlambookTab extends Fragment {

    /**
     * Log tag used by the fetch and add tasks when they print the server response.
     */
    public static final String TAG = EditSlambookTab.class.getSimpleName();
    private int QUESTION_REQUEST = 8;
    /**
     * Set to the host activity in onCreateView; every dialog, toast, adapter and task below uses
     * it, so none of them may run before the view is created.
     */
    private Context context;
    /**
     * Supplies the user id put into every request URL, and receives the saved question set after a
     * successful save.
     */
    private LoginSlambook mLogin;
    private CommonClass CC;
    private ListView mQuestionList;
    private Button mAddQuestionButton, mSaveButton;
    private CheckBox mCheckAll;
	private RelativeLayout mHeaderLayout;
    private TextView mHintView;
    private RelativeLayout mMainLayout;
    /**
     * Field of the fragment, not the view, so it outlives a recreated view; it is the only place
     * the selected flags live, and every adapter is built over it.
     */
    private ArrayList<Question> questionList = new ArrayList<Question>();
    /**
     * Empty by default; any other value hides the loading dialog during the fetch and makes a
     * successful save open SelectFriendsViewPager instead of showing a toast.
     */
    private String mCalledFrom = "";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.activity_question, container, false);
        Log.e("FRAGMENT : ", "FRAGMENT => EditSlambookTab");
        context = getActivity();
        mLogin = new LoginSlambook(context);
        CC = new CommonClass(context);
        // The cast throws if the host is not a DashBoardActivity; the exception is caught, so the
        // title is simply left as it was.
        try {
            ((DashBoardActivity) context).getSupportActionBar().setTitle("Edit Slambook");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // getArguments() is null when the fragment was created without a bundle; the resulting
            // exception is caught and mCalledFrom keeps its empty default.
            mCalledFrom = getArguments().getString("from");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMainLayout = (RelativeLayout) v.findViewById(R.id.mainLayout);
        mHintView = (TextView) v.findViewById(R.id.messageText);
        mQuestionList = (ListView) v.findViewById(R.id.questionList);
        mQuestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg) {
                // Only the checkbox is toggled here; that fires the adapter's change listener,
                // which writes the selected flag on the row's Question.
                CheckBox chk = (CheckBox) view.findViewById(R.id.check);
                if (chk.isChecked()) {
                    chk.setChecked(false);
                } else {
                    chk.setChecked(true);
                }
            }
        });
        mAddQuestionButton = (Button) v.findViewById(R.id.btnAddQuestion);
        mAddQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// A fresh dialog is built on every click, so nothing typed earlier carries over.
				final Dialog mAddQueDialog = new Dialog(context);
				mAddQueDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mAddQueDialog.setContentView(R.layout.activity_question_add);
				mAddQueDialog.show();
                final EditText mQuestionText = (EditText) mAddQueDialog.findViewById(R.id.etQuestion);
				Button mAddQue = (Button) mAddQueDialog.findViewById(R.id.btnAddNewQuestion);
				mAddQue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When validation fails the dialog stays open with focus on the field; it
						// is dismissed only after the text passes.
						if (checkValidation(mQuestionText)) {
							String userId = String.valueOf(mLogin.getUserId());
							if (CC.isOnline()) {
								// New questions are always sent with type "text" and an empty
								// answer.
								new addQuestion(userId, mQuestionText.getText().toString().trim(), "text", "").execute();
								mAddQueDialog.dismiss();
							} else {
								if (isAdded()) {
									Toast.makeText(context, context.getString(R.string.msg_no_internet), Toast.LENGTH_SHORT).show();
								}
								// Offline, the dialog still closes, but the toast is shown only
								// while the fragment is attached.
								mAddQueDialog.dismiss();
							}
						}
					}
				});
				Button btnCancel = (Button) mAddQueDialog.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAddQueDialog.dismiss();
					}
				});
            }
        });


        mSaveButton = (Button) v.findViewById(R.id.btnSave);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selectedQuestionIds = new ArrayList<String>();
                // Ids are collected in list order, so the request lists them in the order the rows
                // appear.
                for (int i = 0; i < questionList.size(); i++) {
                    if (questionList.get(i).isSelected()) {
                        selectedQuestionIds.add("" + questionList.get(i).getId());
                    }
                }

                if (CC.isOnline()) {
                    if (checkValidation(selectedQuestionIds)) {
                        // The id 14 is always appended after the chosen ids; for example, selected
                        // ids 3 and 7 give the string "3,7,14".
                        new saveQuestion(TextUtils.join(",", selectedQuestionIds) + ",14").execute();
                    }
                } else {
                    // Offline, no request is sent; the dialog's button handler does nothing.
                    new MessageDialog(context, R.string.msg_no_internet).setOnButtonClickListener(new MessageDialog.onButtonClickListener() {
                        @Override
                        public void onClick() {

                        }
                    });
                }

            }
        });

		mHeaderLayout = (RelativeLayout) v.findViewById(R.id.header_buttons);
		mHeaderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mCheckAll is assigned below, but it is read only on a click, after onCreateView
				// has finished. Its setChecked also fires its change listener below, so selectAll runs
				// again with the same value.
				if (mCheckAll.isChecked()) {
					selectAll(false);
					mCheckAll.setChecked(false);
				} else {
					selectAll(true);
					mCheckAll.setChecked(true);
				}
			}
		});
        // Assigned after the header listener is set up, which is fine because that listener reads
        // it only on a click.
        mCheckAll = (CheckBox) v.findViewById(R.id.header_select_all);
        mCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selectAll(isChecked);
            }
        });

		// Rows left in questionList from an earlier view of this same fragment are shown again
		// without a new request.
		if (questionList != null && questionList.size() > 0) {
			mMainLayout.setVisibility(View.VISIBLE);
			mHintView.setVisibility(View.GONE);
			mQuestionList.setAdapter(new QuestionAdapter(questionList));
		} else {
			if (CC.isOnline()) {
				new getQuestion().execute();
			} else {
				new MessageDialog(context, R.string.msg_no_internet).setOnButtonClickListener(new MessageDialog.onButtonClickListener() {
					@Override
					public void onClick() {
					}
				});
			}
		}
        return v;
    }

    /**
     * Returns false and shows an alert when no question is selected; the save request is then not
     * sent.
     */
    private boolean checkValidation(ArrayList<String> selectedQuestionIds) {
        boolean ret = true;
        if (selectedQuestionIds.size() <= 0) {
            CC.AlertMessage(R.string.val_select_atleast_one_question);
            ret = false;
        }
        return ret;
    }

	/**
	 * Sets the flag on every question first, then binds a new adapter so each visible row's
	 * checkbox is redrawn from those flags; the redraw fires the row listeners, which write back
	 * the same value.
	 */
	private void selectAll (boolean select) {
		for (int i = 0; i < questionList.size(); i++) {
			questionList.get(i).setSelected(select);
		}
		mQuestionList.setAdapter(new QuestionAdapter(questionList));
	}

    /**
     * Rejects text that is empty after trimming, then text that Utility.checkQuestion refuses;
     * either way it shows an alert, puts focus back on the field and returns false.
     */
    private boolean checkValidation(EditText mQuestionText) {
        boolean ret = true;
        if (mQuestionText.getText().toString().trim().length() <= 0) {
            CC.AlertMessage(R.string.val_enter_question);
            mQuestionText.requestFocus();
            ret = false;
        } else if (!Utility.checkQuestion(mQuestionText.getText().toString().trim())) {
            CC.AlertMessage(R.string.val_enter_valid_question);
            mQuestionText.requestFocus();
            ret = false;
        }
        return ret;
    }


    /**
     * Binds each Question to a row with its text and a checkbox; every construction in this class
     * passes questionList, so data and questionList are the same list.
     */
    private class QuestionAdapter extends BaseAdapter {
        private List<Question> data;
        private LayoutInflater mInflater = null;

        public QuestionAdapter(List<Question> data) {
            this.data = data;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Uses the position as the id, so ids shift when the list is reloaded.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.custom_question_item, parent, false);
                final ViewHolder h = new ViewHolder();
                h.questionText = (TextView) view.findViewById(R.id.tv_login_spinner);
                h.checkbox = (CheckBox) view.findViewById(R.id.check);
                // A focusable child would keep the ListView from delivering row clicks, so the row
                // click listener above would not run.
                h.checkbox.setFocusable(false);
                // Reads the Question from the checkbox tag rather than capturing position, because
                // a recycled view is reused for other positions.
                h.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Question element = (Question) h.checkbox.getTag();
                        element.setSelected(buttonView.isChecked());
                    }
                });
                view.setTag(h);
                // The tag must be set before setChecked below, since setChecked fires the
                // listener, which would otherwise write to the question the view showed before.
                h.checkbox.setTag(questionList.get(position));
            } else {
                view = convertView;
                ((ViewHolder) view.getTag()).checkbox.setTag(questionList.get(position));
            }
            ViewHolder h = (ViewHolder) view.getTag();
            h.questionText.setText("" + data.get(position).getQuestion());
            // Restores the checkbox from the stored flag, so scrolling a recycled row into view
            // shows its own question's state.
            h.checkbox.setChecked(questionList.get(position).isSelected());
            return view;
        }

        class ViewHolder {
            TextView questionText;
            CheckBox checkbox;
        }
    }

    /**
     * Fetches the user's questions and shows them, an empty-state hint or an error message,
     * depending on the server's errorcode.
     */
    private class getQuestion extends AsyncTask<Void, Void, Void> {
        private String dataURL;
        private String result;
        private ProgressDialog mLoader;
        /**
         * Starts at SUCCESS, so when isNotNull rejects the response, loaded stays null and
         * onPostExecute keeps the current rows, or shows msg_try_again if there are none.
         */
        private int errorCode = ErrorCode.SUCCESS;
        // The rows read in the background, put into questionList on the UI thread; null when
        // none were read.
        private ArrayList<Question> loaded;

        public getQuestion() {
            String userId = String.valueOf(mLogin.getUserId());
            String appVer = CC.getAppVersionCode();
            dataURL = RestApi.getQuestionForUser(userId, appVer).toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMainLayout.setVisibility(View.GONE);
            mHintView.setVisibility(View.GONE);
            if (isAdded()) {
                mLoader = new ProgressDialog(context);
                mLoader.setMessage(getString(R.string.msg_loading));
                mLoader.setCancelable(false);
                // The loader is created whenever the fragment is attached, but shown only when
                // mCalledFrom is empty.
                if (mCalledFrom.equals("")) {
                    mLoader.show();
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mLoader.dismiss();
            if (errorCode == ErrorCode.SUCCESS) {
				// loaded is null unless the server answered SUCCESS, in which case it replaces the
				// whole list, possibly with zero rows.
				if (loaded != null) {
					questionList.clear();
					questionList.addAll(loaded);
				}
				if (questionList != null && questionList.size() > 0) {
					mMainLayout.setVisibility(View.VISIBLE);
					mHintView.setVisibility(View.GONE);
					mQuestionList.setAdapter(new QuestionAdapter(questionList));
				} else {
					mMainLayout.setVisibility(View.GONE);
					mHintView.setVisibility(View.VISIBLE);
					mHintView.setText(R.string.msg_try_again);
				}
            } else if (errorCode == ErrorCode.NO_RECORD_FOUND) {
                mMainLayout.setVisibility(View.GONE);
                mHintView.setVisibility(View.VISIBLE);
                mHintView.setText(R.string.msg_no_records_found);
                CC.AlertMessage(R.string.msg_no_records_found);
            } else if (errorCode == ErrorCode.INVALID_KEY) {
                mMainLayout.setVisibility(View.GONE);
                mHintView.setVisibility(View.VISIBLE);
                mHintView.setText(R.string.msg_not_authorize);
                CC.AlertMessage(R.string.msg_not_authorize);
            } else if (errorCode == ErrorCode.TRY_AGAIN || errorCode == ErrorCode.NULL) {
                mMainLayout.setVisibility(View.GONE);
                mHintView.setVisibility(View.VISIBLE);
                mHintView.setText(R.string.msg_try_again);
                CC.AlertMessage(R.string.msg_try_again);
            } else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
                mMainLayout.setVisibility(View.GONE);
                mHintView.setVisibility(View.VISIBLE);
                mHintView.setText(R.string.msg_request_timeout);
                CC.AlertMessage(R.string.msg_request_timeout);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // doInBackground waits on join, so it returns only after the request thread ends,
                // and the fields that thread wrote are visible to onPostExecute.
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            result = Utility.getDataFromURL(dataURL);
                            Log.e(TAG, "result=> " + result);
                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                // A missing errorcode field yields ErrorCode.NULL instead of
                                // throwing.
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
                                if (errorCode == ErrorCode.SUCCESS) {
                                    // The rows replace questionList only in onPostExecute, so the
                                    // reload after adding a question does not duplicate them, and
                                    // the list the adapter holds never changes under it.
                                    loaded = new ArrayList<Question>();
                                    String data = objRes.optString("data");
                                    // The data field is read as a string and parsed again as an
                                    // array; if it is not an array, the exception sets TRY_AGAIN
                                    // and loaded keeps only the rows added before it.
                                    JSONArray dataArray = new JSONArray(data);
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        loaded.add(new Question(dataArray.getJSONObject(i)));
                                    }
                                }
                            }
                        } catch (ConnectException ce) {
                            // A ConnectException is reported as a request timeout; any other
                            // failure, including bad JSON, becomes TRY_AGAIN.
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
     * Sends the chosen question ids to the server and, on success, stores the returned question
     * set in the login data before moving on.
     */
    private class saveQuestion extends AsyncTask<Void, Void, Void> {
        private String dataURL;
        private String result;
        private ProgressDialog mLoader;
        /**
         * Starts at TRY_AGAIN, so a response rejected by isNotNull ends in the try-again dialog.
         */
        private int errorCode = ErrorCode.TRY_AGAIN;
        /**
         * Filled from the first data element on success and copied to mLogin in onPostExecute.
         */
        private String uquest = "";

        public saveQuestion(String questionIds) {
            String userId = String.valueOf(mLogin.getUserId());
            String appVer = CC.getAppVersionCode();
            dataURL = RestApi.saveQuestion(userId, questionIds, appVer).toString();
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mLoader.dismiss();
            if (errorCode == ErrorCode.SUCCESS) {
				// The returned question set is stored only for a logged-in user.
				if (mLogin != null && mLogin.isLoggedIn()) {
					mLogin.setUserQuestion (uquest);
				}
                // When opened with a non-empty "from" argument, a successful save continues to
                // SelectFriendsViewPager; otherwise the user stays here and sees a toast.
                if (mCalledFrom != null && !mCalledFrom.equals("")) {
                    Intent intent = new Intent(context, SelectFriendsViewPager.class);
                    startActivity(intent);
                    // Finishes the host activity so going back does not return to this screen.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                } else {
					Toast.makeText(context, "your slambook updated successfully", Toast.LENGTH_LONG).show();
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
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            result = Utility.getDataFromURL(dataURL);
                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);

                                if (errorCode == ErrorCode.SUCCESS) {
                                    // Only the first element of data is read; an empty array
                                    // throws, and the catch turns the result into TRY_AGAIN.
                                    JSONArray dataArray = objRes.getJSONArray("data");
                                    JSONObject objData = dataArray.getJSONObject(0);
									uquest = objData.getString("user_questions");
                                }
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
     * Posts one new question; on success the list is fetched again so the new question appears as
     * the server returns it.
     */
    private class addQuestion extends AsyncTask<Void, Void, Void> {
        private String dataURL;
        private String result;
        private ProgressDialog mLoader;
        private int errorCode = ErrorCode.TRY_AGAIN;
        /**
         * Separate CommonClass from the fragment's CC, built from the same context in the
         * constructor.
         */
        private CommonClass CC;

        public addQuestion(String userId, String qtext, String qtype, String ans) {
            CC = new CommonClass(context);
            String appVer = CC.getAppVersionCode();
            dataURL = RestApi.addNewQuestion(userId, qtext, qtype, ans, appVer).toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader is created and shown only while the fragment is attached.
            if (isAdded()) {
                mLoader = new ProgressDialog(context);
                mLoader.setMessage(getString(R.string.msg_loading));
                mLoader.setCancelable(false);
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mLoader.dismiss();
            if (errorCode == ErrorCode.SUCCESS) {
                // A successful add triggers a full reload, which replaces questionList.
                new getQuestion().execute();
            } else if (errorCode == ErrorCode.INVALID_KEY) {
                CC.AlertMessage(R.string.msg_not_authorize);
            } else if (errorCode == ErrorCode.TRY_AGAIN) {
                CC.AlertMessage(R.string.msg_try_again);
            } else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
                CC.AlertMessage(R.string.msg_request_timeout);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            result = Utility.getDataFromURL(dataURL);
                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                Log.e(TAG, "dta-> " + objRes.toString());
                                // A response without an errorcode field yields ErrorCode.NULL.
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);

                                if (errorCode == ErrorCode.SUCCESS) {
                                    // The returned data is only logged; the new question reaches
                                    // the list through the reload in onPostExecute.
                                    String data = objRes.optString("data");
                                    Log.w(TAG, "" + data);
                                }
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
}
