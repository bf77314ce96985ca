/*
 * Runs the sign-in screen: email and password login, a forgot-password request, and Facebook login
 * that is registered with, or linked to, an account on the app's server. Button and dialog
 * handlers build a request URL through RestApi and start one of four AsyncTask subclasses. Each
 * task shows a non-cancelable progress dialog, fetches the URL on a thread it joins, reads an
 * integer "errorcode" from the JSON reply, and branches on it in onPostExecute. Results are kept
 * through LoginSlambook, and a successful login opens DashBoardActivity or ActivityWelcome and
 * finishes this activity. The Facebook profile callback and the tasks share the isDashboardOpened
 * and first_time fields.
 */
package com.bralevia.slam.book;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.GcmMessageHandler;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
    private static final String TAG = "MainActivity";

    private EditText etEmail, etPassword;
    private String email, password;
    private Button btnRegister;
    private TextView tvRegister, tvForgotPass;
    private GraphUser mGraphUser;
    /**
     * Created in onCreate. LoginUser and ForgotPass read the app version from it in their field
     * initializers, so neither task may be built before onCreate has set this field.
     */
    private CommonClass CC;
    /**
     * Local login store for this screen. The Facebook profile callback writes the profile here and
     * checks isLoggedIn to choose between the dashboard and a server call. The nested Facebook and
     * link tasks build their own instances instead of using this one.
     */
    private LoginSlambook mLogin;
    private String fbUserName;
    private String fb_id;
    private Context context;
    private String first_name;
    private String last_name;
    private String emailId;
    private Session mSession;
    /**
     * A successful social login task writes this from the server's "first_time" flag on its worker
     * thread. That task's onPostExecute then reads it to choose the welcome screen over the
     * dashboard.
     */
    boolean first_time = false;
    /**
     * Assigned to the instance in onCreate so that other code can reach this activity statically.
     */
    public static MainActivity mMainActivity;

    // facebook permissions
    private static final List<String> PERMISSIONS = Arrays.asList("email");
    /**
     * Facebook session helper built with the status callback below. It can only track the session
     * if each lifecycle method of this activity forwards to it, as the overrides below do.
     */
    private UiLifecycleHelper uiHelper;
    private Dialog mDialog;
    private static final int RC_SIGN_IN = 0;
    /**
     * Set once a Facebook-based flow has opened the dashboard. The profile callback checks it, so
     * a later profile fetch neither stores the user again nor starts another server login.
     */
    private boolean isDashboardOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        // ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.app_name));

        tvRegister = (TextView) findViewById(R.id.tvRegister);
        tvRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intRegisterActivity = new Intent(context, RegisterActivity.class);
                startActivity(intRegisterActivity);
            }
        });
        mMainActivity = this;
        // Forgot password
        tvForgotPass = (TextView) findViewById(R.id.tvForgotPass);
        tvForgotPass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The forgot-password dialog is built in code: an email field inside a
                // LinearLayout, with 40-pixel side margins and 30-pixel top and bottom margins.
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(40, 30, 40, 30);
                final EditText txtEmailId = new EditText(context);
                txtEmailId.setTag("email");
                txtEmailId.setLayoutParams(lp);
                txtEmailId.setHint(getString(R.string.hint_email));
                LinearLayout llEditTextWrapper = new LinearLayout(context);
                llEditTextWrapper.setLayoutParams(lp);
                llEditTextWrapper.addView(txtEmailId);
                // The second setView call replaces the first, so the dialog body is the wrapped
                // email field. The OK button gets a null listener here and its real listener in
                // onShow below.
                final AlertDialog d = new AlertDialog.Builder(context).setView(v).setTitle(getString(R.string.hint_email))
                        .setView(llEditTextWrapper)
                        .setMessage(getString(R.string.msg_enter_email_forgot_pass))
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                // An AlertDialog closes itself after a button listener passed to the builder runs.
                // Replacing the positive button's click listener once the dialog is showing keeps
                // the dialog open when the address fails Utility.checkEmail, so the user sees the
                // toast and can correct the entry. getButton only returns the button after show,
                // hence the OnShowListener.
                d.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // For a valid address, ForgotPass starts and this dialog closes.
                                // The server's answer arrives later as a separate message from
                                // that task.
                                if (Utility.checkEmail(txtEmailId.getText().toString())) {
                                    new ForgotPass(txtEmailId.getText().toString()).execute();
                                    d.dismiss();
                                } else {
                                    Toast.makeText(context, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
                d.show();
            }
        });

        // textbox
        etEmail = (EditText) findViewById(R.id.etLoginEmail);
        // Clears the error that the login button sets on an invalid email as soon as the user
        // returns to the field.
        etEmail.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etEmail.setError(null);
                }
            }
        });

        etPassword = (EditText) findViewById(R.id.etLoginPassword);

        // uihelper for facebook
        uiHelper = new com.facebook.UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        CC = new CommonClass(this);
        mLogin = new LoginSlambook(this);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        // Input is checked before any network call. An email rejected by Utility.checkEmail marks
        // the field with an error. A password shorter than three characters, for example "ab" of
        // length 2, shows a toast and empties the field. LoginUser posts the credentials only when
        // both checks pass.
        btnRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                emailId = etEmail.getText().toString();
                password = etPassword.getText().toString();

                if (Utility.checkEmail(emailId)) {
                    if (password.length() >= 3) {
                        new LoginUser(emailId, password).execute();
                    } else {
                        Toast.makeText(context, getString(R.string.msg_invalid_password_length),
                                Toast.LENGTH_SHORT).show();
                        etPassword.setText("");
                    }
                } else {
                    etEmail.setError(getString(R.string.invalid_email));
                }
            }
        });
        // The Facebook button gets its permissions and profile callback only when CC reports a
        // connection. When offline, only a toast is shown.
        if (CC.isOnline()) {
            LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
            // Asks for public_profile, user_friends and email at login. The email property can
            // still be absent from the profile, which the callback below handles.
            authButton.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email"));

            authButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {

                @Override
                public void onUserInfoFetched(GraphUser user) {
                    // A null user means Facebook has no logged-in user, so the local login is
                    // cleared. A non-null user is acted on only while no Facebook flow has opened
                    // the dashboard.
                    if (user != null) {
                        if (!isDashboardOpened) {
                            mGraphUser = user;
                            fbUserName = user.getFirstName() + " " + user.getLastName();
                            fb_id = user.getId();
                            String email;
                            // getProperty gives null when the profile carries no email, and
                            // calling toString on that throws. The catch turns it into an empty
                            // string, so the profile is still stored and sent to the server, with
                            // an empty email.
                            try {
                                email = user.getProperty("email").toString();
                                Log.d(TAG, "email_id : " + email);
                            } catch (Exception e) {
                                email = "";
                            }
                            // The profile is stored locally with id 0, an empty Google id and type
                            // "fb" before the server has assigned an id. The email prompts in
                            // userFacebookAndGoogleLogin later read the name and Facebook id
                            // through LoginSlambook getters when they retry.
                            mLogin.setUser(0, fb_id, "", user.getFirstName(), user.getLastName(), email, "", "fb");
                            // A missing push key is sent as an empty string instead of null.
                            String pkey = GcmMessageHandler.getSessionPushKey(context);
                            if (Utility.isNull(pkey)) {
                                pkey = "";
                            }
                            // If LoginSlambook already reports a logged-in user, the server call
                            // is skipped and the dashboard opens directly. Otherwise the profile
                            // and push key go to userFacebookAndGoogleLogin with an empty Google
                            // id.
                            if (!mLogin.isLoggedIn()) {
                                if (!isDashboardOpened) {
                                    new userFacebookAndGoogleLogin(context, user.getFirstName(),
                                            user.getLastName(), email, fb_id, "", pkey).execute();
                                }
                            } else {
                                Intent intLogin = new Intent(getApplicationContext(), DashBoardActivity.class);
                                startActivity(intLogin);
                                finish();
                            }
                        }
                    } else {
                        mLogin.logout();
                    }
                }
            });

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This override and the ones below call the superclass first and then the matching
     * UiLifecycleHelper method, so the SDK's session tracking stays in step with this activity.
     */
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Receives each Facebook session state change from UiLifecycleHelper. It is a field
     * initializer, so it already exists when onCreate hands it to the helper.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session,
                         SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Only the closed state does any work: it clears a stored local login, so the app's login does
     * not outlive the Facebook session. The opened state is only logged, because the profile
     * callback in onCreate carries the login forward.
     */
    private void onSessionStateChange(Session session,
                                      SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
            if (mLogin != null) {
                if (mLogin.isLoggedIn()) {
                    mLogin.logout();
                }
            }
        }
    }

    /**
     * Email and password login. The URL is built once in the constructor, so later edits to the
     * text fields do not change a running request. errorCode starts as TRY_AGAIN and keeps that
     * value when the reply is empty, which onPostExecute reports as a retry message.
     */
    private class LoginUser extends AsyncTask<Void, Void, Void> {
        private int errorCode = ErrorCode.TRY_AGAIN;
        private ProgressDialog mLoader;
        private String dataURL;
        private String result;
        private String appVer = CC.getAppVersionCode();
        private int userId = 0;
        private String fname, lname, email, uquest, fbid, google_id;

        public LoginUser(String uemail, String upass) {
            dataURL = RestApi.login(uemail, upass, appVer, "android").toString();
        }

        @Override
        protected void onPreExecute() {
            // The loader is shown only if the activity is not finishing, because a dialog needs a
            // live window. The dismissal in onPostExecute checks isShowing for the same reason.
            mLoader = new ProgressDialog(context);
            mLoader.setMessage(getString(R.string.msg_login));
            mLoader.setCancelable(false);
            if (!MainActivity.this.isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns, so it may start activities and
            // show alerts.
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // Success needs both the SUCCESS code and a parsed non-zero id. The user is then
            // stored with type "email" and an empty Google id, and the dashboard replaces this
            // screen. A SUCCESS reply whose user_id parses as 0 matches none of the branches and
            // shows nothing.
            if (errorCode == ErrorCode.SUCCESS && userId != 0) {
                mLogin.setUser(userId, fbid, "", fname, lname, email, uquest, "email");
                Intent intLogin = new Intent(getApplicationContext(), DashBoardActivity.class);
                startActivity(intLogin);
                finish();
            } else if (userId == 0 && errorCode == ErrorCode.INVALID_EMAIL_PASS) {
                CC.AlertMessage(getString(R.string.msg_invalid_email_pass));
            } else if (errorCode == ErrorCode.INVALID_KEY) {
                CC.AlertMessage(R.string.msg_not_authorize);
            } else if (errorCode == ErrorCode.TRY_AGAIN || errorCode == ErrorCode.NULL) {
                // ErrorCode.NULL means the reply had no "errorcode" key, because optInt falls back
                // to that value.
                CC.AlertMessage(R.string.msg_try_again);
            } else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
                CC.AlertMessage(R.string.msg_request_timeout);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The request runs on a new thread, and join blocks this AsyncTask worker until that
            // thread ends. After a normal join, the thread's writes to errorCode and the user
            // fields are visible here and in onPostExecute. An interrupt during join is only
            // printed.
            try {
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The credentials are sent with postDataToURL. Any non-empty reply is
                            // parsed as JSON; invalid JSON or a missing "data" object falls into
                            // the general catch as TRY_AGAIN.
                            result = Utility.postDataToURL(dataURL);
                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
                                if (errorCode == ErrorCode.SUCCESS) {
                                    JSONObject objData = objRes.getJSONObject("data");
                                    String id = objData.getString("user_id");
                                    // user_id arrives as a string, so "42" becomes 42. A
                                    // non-numeric value throws NumberFormatException before the
                                    // assignment, which leaves userId at 0 and sets errorCode to
                                    // TRY_AGAIN.
                                    userId = Integer.parseInt(id);
                                    fname = objData.getString("first_name");
                                    lname = objData.getString("last_name");
                                    email = objData.getString("email");
                                    fname = objData.getString("first_name");
                                    uquest = objData.getString("user_questions");
                                    fbid = objData.getString("fb_id");
                                }
                            }
                        } catch (ConnectException e) {
                            // A ConnectException is reported as a request timeout. It must be
                            // caught before the general Exception, because Java does not allow a
                            // subclass catch after its superclass.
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

    /**
     * Passes the result of the Facebook login activity to the helper so it can finish opening the
     * session.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for an email address. On a valid entry it retries the social login with the stored name
     * and Facebook id, an empty Google id and an empty push key. An invalid entry just closes the
     * dialog.
     */
    private void showAlertDialogue(String message, String positive_button_name, final String first_name, final String last_name) {
        final EditText txtEmailId = new EditText(context);
        txtEmailId.setTag("email");
        txtEmailId.setHint("email");
        new AlertDialog.Builder(context)
                .setTitle("Enter your email id")
                .setMessage(message)
                .setView(txtEmailId)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (Utility.checkEmail(txtEmailId.getText().toString())) {
                            new userFacebookAndGoogleLogin(context, mLogin.getUserFirstName(), mLogin.getUserLastName(), txtEmailId.getText().toString(), mLogin.getFacebookId(), "", "").execute();
                        }
                    }
                }).show();
    }

    /**
     * Registers or logs in a social account on the server. It keeps its own LoginSlambook and
     * CommonClass, built from the given context, which hide the activity's fields of the same
     * names. first_time, isDashboardOpened and mSession still refer to the activity. Depending on
     * the reply code, it finishes the login, asks for a missing email and retries itself, or asks
     * for the password of the existing account and hands over to LinkUserAccounts.
     */
    public class userFacebookAndGoogleLogin extends AsyncTask<Void, Void, Void> {
        private int errorCode = ErrorCode.TRY_AGAIN;
        private ProgressDialog mLoader;
        private String dataURL;
        private String result;
        private Context context;
        /**
         * Kept as the server's string and parsed to an int only where LoginSlambook needs one.
         */
        private String userId;
        private String userEmail, ufname, ulname, uemail, ufbid, ugid;
        private LoginSlambook mLogin;
        private CommonClass CC;

        userFacebookAndGoogleLogin(Context context, String ufirstname,
                                   String ulastname, String uemail, String ufbid, String ugid, String pkey) {
            this.context = context;
            this.mLogin = new LoginSlambook(context);
            this.CC = new CommonClass(context);
            String appVer = CC.getAppVersionCode();
            this.ufname = ufirstname;
            this.ulname = ulastname;
            this.uemail = uemail;
            this.ufbid = ufbid;
            this.ugid = ugid;
            // The URL, including the push key, is built once here. doInBackground fetches it with
            // getDataFromURL rather than posting it.
            dataURL = RestApi.registerViaFbAndGoogle(ufirstname, ulastname, uemail, ufbid, ugid, pkey, "android", appVer).toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(context);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!MainActivity.this.isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // On SUCCESS the id is parsed and the user is stored with type "fb". doInBackground
            // has already turned a SUCCESS with no data into TRY_AGAIN, so userId is set on this
            // path. first_time decides between the welcome screen, which also receives the flag as
            // an extra, and the dashboard.
            if (errorCode == ErrorCode.SUCCESS) {
                mLogin.setUser(Integer.parseInt(userId), ufbid, ugid, ufname, ulname, uemail, "", "fb");
                if (MainActivity.this.first_time) {
                    Intent intQuesIntent = new Intent();
                    intQuesIntent.setClass(context, ActivityWelcome.class);
                    intQuesIntent.putExtra("first_time", first_time);
                    startActivity(intQuesIntent);
                    MainActivity.this.finish();
                } else {
                    Intent intList = new Intent();
                    intList.setClass(context, DashBoardActivity.class);
                    startActivity(intList);
                    MainActivity.this.finish();
                    // Only the dashboard branch sets the flag. This line still runs after finish,
                    // because finish only schedules the end of the activity.
                    isDashboardOpened = true;
                }
            } else if (errorCode == ErrorCode.INVALID_KEY) {
                // When the request is not authorized, a message appears, and both the cached
                // Facebook session and the local login are cleared. The next attempt therefore
                // starts logged out.
                new MessageDialog(context, R.string.msg_not_authorize);
                mSession = Session.openActiveSessionFromCache(context);
                mLogin.logoutFromFacebook(mSession);
                mLogin.logout();
            } else if (errorCode == ErrorCode.ASK_USER_EMAIL) {
                // The server needs an email. A valid entry starts a new task with the same name
                // and ids plus the push key, which comes back through this same handler. An
                // invalid entry closes the dialog without retrying, and Cancel logs out of
                // Facebook and locally.
                final EditText txtEmailId = new EditText(context);
                txtEmailId.setTag("email");
                txtEmailId.setHint(getString(R.string.hint_email));
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.hint_email))
                        .setMessage("Hi " + mLogin.getUserFirstName() + " welcome back, it seems we are missing your email id, please specify your email id to continue..")
                        .setView(txtEmailId)
                        .setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (Utility.checkEmail(txtEmailId.getText().toString())) {
                                    new userFacebookAndGoogleLogin(context, mLogin.getUserFirstName(), mLogin.getUserLastName(), txtEmailId.getText().toString(), mLogin.getFacebookId(), mLogin.getGoogleId(), GcmMessageHandler.getSessionPushKey(context)).execute();
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /** Logging out */
                        mSession = Session.openActiveSessionFromCache(context);
                        mLogin.logoutFromFacebook(mSession);
                        mLogin.logout();
                    }
                }).show();
            } else if (errorCode == ErrorCode.USER_ALREADY_REGISTERED) {
                // The email already belongs to an account. The user is stored with the server's
                // user_id and email, and a dialog shows that email read-only above a masked
                // password field. OK sends the account id, email, password and both social ids to
                // LinkUserAccounts when online, and Cancel logs out.
                mLogin.setUser(Integer.parseInt(userId), ufbid, ugid, ufname, ulname, userEmail, "", "fb");
                final EditText txtEmailId = new EditText(context);
                txtEmailId.setTag("email");
                final EditText txtPassword = new EditText(context);
                txtPassword.setTag("password");
                LinearLayout mLayout = new LinearLayout(context);
                mLayout.setOrientation(LinearLayout.VERTICAL);
                LayoutParams lp = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // 10-pixel side margins, shared by both fields through the same LayoutParams
                // object.
                lp.setMargins(10, 0, 10, 0);
                txtEmailId.setLayoutParams(lp);
                txtEmailId.setText(userEmail);
                txtEmailId.setEnabled(false);
                // The text class combined with the password variation masks the typed characters.
                txtPassword.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                txtPassword.setLayoutParams(lp);
                mLayout.addView(txtEmailId);
                mLayout.addView(txtPassword);
                txtPassword.setHint("Enter Password");
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.hint_password))
                        .setMessage(getString(R.string.msg_enter_password))
                        .setView(mLayout)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (CC.isOnline()) {
                                    new LinkUserAccounts(context, userId, userEmail, txtPassword.getText().toString(), mLogin.getFacebookId(), mLogin.getGoogleId()).execute();
                                } else {
                                    new MessageDialog(context, getString(R.string.msg_no_internet));
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /** Logging out */
                        mSession = Session.openActiveSessionFromCache(context);
                        mLogin.logoutFromFacebook(mSession);
                        mLogin.logout();
                    }
                }).show();
            } else if (errorCode == ErrorCode.REGISTRATION_FAILED) {
                // The same email prompt and self-retry as the missing-email case, with different
                // wording, again using the push key.
                final EditText txtEmailId = new EditText(context);
                txtEmailId.setTag("email");
                txtEmailId.setHint(getString(R.string.hint_email));
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.hint_email))
                        .setMessage("It looks like we didn't got your email id, please enter your email id to continue login")
                        .setView(txtEmailId)
                        .setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (Utility.checkEmail(txtEmailId.getText().toString())) {
                                    new userFacebookAndGoogleLogin(context, mLogin.getUserFirstName(), mLogin.getUserLastName(), txtEmailId.getText().toString(), mLogin.getFacebookId(), mLogin.getGoogleId(), GcmMessageHandler.getSessionPushKey(context)).execute();
                                }
                            }
                        })
                        .setNegativeButton(
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        /** Logging out */
                                        mSession = Session.openActiveSessionFromCache(context);
                                        mLogin.logoutFromFacebook(mSession);
                                        mLogin.logout();
                                    }
                                }).show();
            } else if (errorCode == ErrorCode.USER_EMAIL_ALREADY_IN_USE) {
                // The message is posted to the UI thread and the logout below runs right away, so
                // the user is signed out of Facebook and locally while the message is still on
                // screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MessageDialog(context, "This email id is already in use with another account");
                    }
                });
                mSession = Session.openActiveSessionFromCache(context);
                mLogin.logoutFromFacebook(mSession);
                mLogin.logout();
            } else if (errorCode == ErrorCode.TRY_AGAIN) {
                // TRY_AGAIN and REQUEST_TIMEOUT each show a message. A code that none of these
                // branches matches, such as ErrorCode.NULL, leaves only the dismissed loader.
                new MessageDialog(context, R.string.msg_try_again);
            } else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
                new MessageDialog(context, R.string.msg_request_timeout);
            }
        }

        /**
         * Uses the same thread-and-join pattern as LoginUser. Here the data object is read
         * whenever it is present, before the code is checked, because the already-registered case
         * also needs user_id and the server's email from it.
         */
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
                                // optString gives an empty string when "data" is absent, and
                                // Utility.isNotNull then decides whether there is anything to
                                // parse. A missing user_id inside data throws and becomes
                                // TRY_AGAIN.
                                String data = objRes.optString("data");
                                if (Utility.isNotNull(data)) {
                                    JSONObject dataObject = new JSONObject(data);
                                    userId = dataObject.getString("user_id");
                                    Log.e(TAG, "result uid => " + userId);
                                    if (errorCode == ErrorCode.SUCCESS) {
                                        // On SUCCESS the user's questions are stored at once from
                                        // this worker thread, and the activity's first_time is
                                        // written. optBoolean yields false when the flag is
                                        // missing.
                                        mLogin.setUserQuestion(dataObject.optString("user_questions"));
                                        first_time = dataObject.optBoolean("first_time");
                                    } else if (errorCode == ErrorCode.USER_ALREADY_REGISTERED) {
                                        userEmail = dataObject.getString("email");
                                        Log.e(TAG, userEmail + "\n" + userId);
                                    }
                                } else if (errorCode == ErrorCode.SUCCESS) {
                                    // A SUCCESS without data is downgraded to TRY_AGAIN, so
                                    // onPostExecute never parses an unset user id on the success
                                    // path.
                                    errorCode = ErrorCode.TRY_AGAIN;
                                }
                            }
                        } catch (ConnectException e) {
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

    /**
     * Attaches the social ids to an existing email account by posting the account's id, email and
     * password together with the Facebook and Google ids. On success the returned user_id replaces
     * the stored one and the dashboard opens. A wrong password or a failed authorization logs the
     * user out of Facebook and locally.
     */
    public class LinkUserAccounts extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private Context context;
        private String dataURL;
        private String result;
        private int errorCode = ErrorCode.TRY_AGAIN;
        private String userId, userEmail;
        private ArrayList<String> arrayList = new ArrayList<String>();
        private LoginSlambook mLogin;
        private CommonClass CC;

        LinkUserAccounts(Context context, String uid, String uemail, String upass, String ufbid, String ugid) {
            this.context = context;
            this.mLogin = new LoginSlambook(context);
            this.CC = new CommonClass(context);
            dataURL = RestApi.linkAccount(uid, uemail, upass, ufbid, ugid).toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(context);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!MainActivity.this.isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }

            // isDashboardOpened is set before finish, so the guard in the profile callback ignores
            // any later profile fetch on this screen.
            if (errorCode == ErrorCode.SUCCESS) {
                Intent intList = new Intent();
                intList.setClass(context, DashBoardActivity.class);
                startActivity(intList);
                MainActivity.this.isDashboardOpened = true;
                MainActivity.this.finish();
            } else if (errorCode == ErrorCode.INVALID_KEY) {
                new MessageDialog(context, R.string.msg_not_authorize);
                mSession = Session.openActiveSessionFromCache(context);
                mLogin.logoutFromFacebook(mSession);
                mLogin.logout();
            } else if (errorCode == ErrorCode.INVALID_PASSWORD) {
                new MessageDialog(context, getString(R.string.msg_password_not_matched));
                /** Logging out */
                mSession = Session.openActiveSessionFromCache(context);
                mLogin.logoutFromFacebook(mSession);
                mLogin.logout();
            } else if (errorCode == ErrorCode.TRY_AGAIN) {
                new MessageDialog(context, R.string.msg_try_again);
            } else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
                new MessageDialog(context, R.string.msg_request_timeout);
            }
            // super.onPostExecute runs after the branches here. The base AsyncTask method does
            // nothing, so the position of this call has no effect.
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            result = Utility.postDataToURL(dataURL);
                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
                                if (errorCode == ErrorCode.SUCCESS) {
                                    JSONObject dataObject = objRes.getJSONObject("data");
                                    String user_id = dataObject.getString("user_id");
                                    // An empty user_id leaves the stored id unchanged. The code
                                    // stays SUCCESS, so the dashboard still opens.
                                    if (user_id != null && !user_id.equals("")) {
                                        mLogin.setUserId(Integer.parseInt(user_id));
                                    }
                                }
                            }
                        } catch (ConnectException e) {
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

    /**
     * Asks the server to handle a forgotten password for one email, and reads only the reply code.
     * SUCCESS and EMAIL_NOT_REGISTERED each show their own message. TRY_AGAIN and REQUEST_TIMEOUT
     * show an alert through CC.
     */
    private class ForgotPass extends AsyncTask<Void, Void, Void> {
        private int errorCode = ErrorCode.TRY_AGAIN;
        private ProgressDialog mLoader;
        private String dataURL;
        private String result;
        private String appVer = CC.getAppVersionCode();
        private int userId = 0;

        public ForgotPass(String uemail) {
            // Built once from the email and app version, and later fetched with getDataFromURL.
            dataURL = RestApi.forgotPassword(uemail, appVer).toString();
        }

        @Override
        protected void onPreExecute() {
            mLoader = new ProgressDialog(context);
            mLoader.setMessage(getString(R.string.msg_forgot_pass_request));
            mLoader.setCancelable(false);
            if (!MainActivity.this.isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            if (errorCode == ErrorCode.SUCCESS) {
                new com.bralevia.common.MessageDialog(context,
                        getString(R.string.msg_forgot_pass_success));
            } else if (errorCode == ErrorCode.EMAIL_NOT_REGISTERED) {
                new com.bralevia.common.MessageDialog(context,
                        getString(R.string.msg_forgot_pass_fail));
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
                            Log.e(TAG, "result=> " + result);
                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                // A reply without "errorcode" yields ErrorCode.NULL. No
                                // onPostExecute branch handles that value, so the user sees only
                                // the loader closing.
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
                            }
                        } catch (ConnectException e) {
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
