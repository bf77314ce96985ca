/*
 * Collects name, email and password from a form, checks them when the register button is clicked,
 * and sends them with the device's push key to a registration URL built by RestApi. The inner
 * AsyncTask builds that URL in its constructor and shows a non-cancelable progress dialog. It then
 * runs the HTTP post on a worker thread that it joins, writing errorCode, userId and other
 * response values into task fields that onPostExecute reads afterwards. On success the user is
 * stored through LoginSlambook, the welcome screen opens, and this activity and any static
 * MainActivity instance are finished. Otherwise a MessageDialog names the failure.
 */
package com.bralevia.slam.book;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.GcmMessageHandler;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;

import java.net.ConnectException;

import org.json.JSONObject;


/**
 * The Class RegisterActivity to Register a New SlamBook User.
 */
public class RegisterActivity extends ActionBarActivity {

    /**
     * The TAG Constant
     */
    private static final String TAG = "RegisterActivity";// class Name for logging
    /**
     * The Context
     */
    Context context;
    /**
     * The CommonClass Object
     */
    CommonClass CC;
    /**
     * The LoginSlambook Object
     */
    private LoginSlambook mLogin;
    /**
     * The EditText for First Name, Last Name, E-Mail, Password & Confirm Password
     */
    EditText etFirstName, etLastName, etEmail, etPassword, etConfPass;
    /**
     * The Button Object for Register
     */
    Button btRegister;
    /**
     * The First Name, Last Name, Email & Password String
     */
    private String fName, lName, email, password, conf_pass;
    /**
     * The Push Key
     */
    private String pkey;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.title_activity_register));

        // When Utility.isNull reports the push key as missing, an empty string is sent in its
        // place, so RestApi never receives null for it.
        pkey = GcmMessageHandler.getSessionPushKey(context);

        if (Utility.isNull(pkey)) {
            pkey = "";
        }

        etFirstName = (EditText)findViewById(R.id.etFName);
        etLastName = (EditText)findViewById(R.id.etLName);
        etPassword = (EditText)findViewById(R.id.etPassword);
        etConfPass = (EditText)findViewById(R.id.etConfPass);

        etEmail = (EditText)findViewById(R.id.etEMail);
        // CC must be set before any registerUserOnServer is created, because that task's appVer
        // field initializer calls CC.getAppVersionCode().
        CC = new CommonClass(this);
        // mLogin is used only after a successful registration, to store the new user's details.
        mLogin = new LoginSlambook(context);
        btRegister = (Button) findViewById(R.id.btnRegister);

        btRegister.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The fields are re-read on every click, so each attempt uses the form's current
                // contents.
                fName = etFirstName.getText().toString();
                lName = etLastName.getText().toString();
                email = etEmail.getText().toString();
                password = etPassword.getText().toString();
                conf_pass = etConfPass.getText().toString();
                boolean validEmail = Utility.checkEmail(etEmail.getText().toString());

                // This branch runs when any required field is blank or the email is invalid. Every
                // applicable error is set in one pass instead of stopping at the first, so one
                // click reports all problems.
                if (!validEmail || fName.equals("") || lName.equals("") || password.equals("") || conf_pass.equals("")) {

                    if (fName.equals("")) {
                        setEditTextError(etFirstName, getString(R.string.first_name_blank));
                    }
                    if (lName.equals("")) {
                        setEditTextError(etLastName, getString(R.string.last_name_blank));
                    }
                    if (password.equals("")) {
                        setEditTextError(etPassword, getString(R.string.msg_invalid_password_length));
                    }
                    if (!validEmail) {
                        setEditTextError(etEmail, getString(R.string.invalid_email));
                    }

                    password = etPassword.getText().toString();
                    conf_pass = etConfPass.getText().toString();
                    // A blank confirm field next to a filled password counts as a mismatch here.
                    // When both password fields are blank they are equal, so only the password
                    // field gets an error.
                    if (!password.equals(conf_pass)) {
                        setEditTextError(etConfPass, getString(R.string.password_mismatch));
                    }
                } else {
                    // This branch is reached only with all fields filled and a valid email. The
                    // passwords must match and be at least 3 characters long. For example,
                    // matching "ab" only marks etPassword, while matching "abc" starts the
                    // request.
                    if (password.equals(conf_pass)) {
                        if (password.length() >= 3) {
                            // A new task object is created for each attempt, because an AsyncTask
                            // instance can be executed only once.
                            new registerUserOnServer(fName, lName, email, password, pkey).execute();
                        } else {
                            etPassword.setError(getString(R.string.msg_invalid_password_length));
                        }
                    } else {
                        setEditTextError(etConfPass, getString(R.string.password_mismatch));
                    }
                }
            }
        });
    }

    /**
     * Sets Error Text on the EditText object
     * @param etTarget
     * @param strErrMsg
     */
    private void setEditTextError(EditText etTarget, String strErrMsg) {
        etTarget.setError(strErrMsg);

    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v7.app.ActionBarActivity#onOptionsItemSelected(android
     * .view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flg = false;

        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key; every other item is passed to the
            // superclass.
            case android.R.id.home:
                onBackPressed();
                flg = true;
                break;

            default:
                flg = super.onOptionsItemSelected(item);
                break;
        }

        return flg;
    }

    /**
     * The inner class for getting Server data asynchronously
     */
    private class registerUserOnServer extends AsyncTask<Void, Void, Void> {

        /**
         * The ProgressDialog object
         */
        private ProgressDialog mLoader;
        /**
         * The Integer variable which represents errorCode
         */
        private int errorCode = ErrorCode.SUCCESS, userId = 0;
        /**
         * The String for Questions and appVer
         */
        private String uQuestions, appVer = CC.getAppVersionCode();
        /**
         * The String variable to store data object of the resultant API response
         */
        private String result, fname, lname, email, dataURL, fb_id, google_id;
        /**
         * The JSONObject objects
         */
        JSONObject objRes, objData;


        /**
         * Instantiates a new registerUserOnServer
         *
         * @param fname
         * @param lname
         * @param email
         * @param password
         * @param pkey
         */
        public registerUserOnServer(String fname, String lname, String email, String password, String pkey) {
            // The names and email are kept for onPostExecute; the password and push key go only
            // into the request URL.
            this.fname = fname;
            this.lname = lname;
            this.email = email;

            // The URL is built on the calling thread. appVer already holds CC's version code here,
            // because field initializers run before the constructor body.
            dataURL = RestApi.registerViaEmail(fname, lname, email, password, pkey, "android", appVer).toString();
        }

        /**
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            mLoader = new ProgressDialog(context);
            mLoader.setMessage(getString(R.string.msg_registering));
            mLoader.setCancelable(false);

            // The dialog is shown only while the activity is not finishing, so it is never
            // attached to an activity being torn down.
            if (!RegisterActivity.this.isFinishing()) {
                mLoader.show();
            }
        }

        /**
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            // mLoader can exist without showing if show was skipped in onPreExecute, hence the
            // isShowing check.
            if (mLoader != null && mLoader.isShowing())
                mLoader.dismiss();
            // Success needs both the SUCCESS code and a non-zero user id. userId stays 0 when the
            // response was empty or parsing failed before user_id was read.
            if (errorCode == ErrorCode.SUCCESS && userId != 0) {

                // The user is saved with the response's user_questions value and the login type
                // "email" before the welcome screen starts.
                mLogin.setUser(userId, "", "", fname, lname, email, uQuestions, "email");
                Intent intent = new Intent(getApplicationContext(), ActivityWelcome.class);
                startActivity(intent);
                // The static MainActivity reference is finished when set, so back from the welcome
                // screen does not return to it or to this form.
                if (MainActivity.mMainActivity != null) {
                    MainActivity.mMainActivity.finish();
                }
                finish();

            } else if (errorCode == ErrorCode.USER_ALREADY_REGISTERED) {

                // fb_id and google_id are both assigned whenever this branch runs, because a
                // failure while reading either one changes errorCode to TRY_AGAIN. The message
                // names both linked accounts, then only Facebook, then only Google, and otherwise
                // plain email.
                if (!google_id.equals("") && !fb_id.equals(""))
                    new MessageDialog(context, getString(R.string.msg_already_registered_fb_google));
                else if (!fb_id.equals(""))
                    new MessageDialog(context, getString(R.string.msg_already_registered_fb));
                else if (!google_id.equals(""))
                    new MessageDialog(context, getString(R.string.msg_already_registered_google));
                else
                    new MessageDialog(context, getString(R.string.msg_already_registered_email));

            } else if (errorCode == ErrorCode.TRY_AGAIN) {
                new MessageDialog(context, getString(R.string.msg_try_again));
            } else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
                new MessageDialog(context, getString(R.string.msg_request_timeout));
            } else if (userId == 0) {
                // This is reached when a code not handled above comes with user id 0, for example
                // an empty response that leaves errorCode at SUCCESS. Such a code with a non-zero
                // user id shows nothing.
                new MessageDialog(context, getString(R.string.register_failed));
            }

        }

        /**
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params) {

            // The request runs on a separate thread that is joined before returning. Every field
            // it writes is therefore complete and visible when onPostExecute reads it.
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result = Utility.postDataToURL(dataURL);
                            Log.e(TAG, "result=> " + result);
                            // With a null or empty result nothing is parsed, so errorCode stays
                            // SUCCESS and userId stays 0.
                            if (Utility.isNotNull(result)) {
                                objRes = new JSONObject(result);
                                // A response without "errorcode" yields ErrorCode.NULL.
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);

                                // A missing "data" object, or a user_id that does not parse as an
                                // int, throws and ends in the generic catch as TRY_AGAIN, even
                                // when the server reported another code.
                                objData = objRes.getJSONObject("data");
                                userId = Integer.parseInt(objData.getString("user_id"));
                                uQuestions = objData.optString("user_questions");
                                Log.e(TAG, "data=>" + objData);

                                if (errorCode == ErrorCode.USER_ALREADY_REGISTERED) {  // fb_id and google_id is get to provide warning msg according to that user
                                    fb_id = objData.getString("fb_id");
                                    google_id = objData.getString("google_id");
                                }
                            }
                        } catch (ConnectException e) {
                            // ConnectException is caught before the general Exception handler, so
                            // connection failures report a timeout rather than TRY_AGAIN.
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
