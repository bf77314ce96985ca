/*
 * Keeps the signed-in user's profile in memory and mirrors each field into the app's default
 * SharedPreferences under the fixed keys below. The reading constructor fills the fields through
 * the refresh methods, while the full-argument constructor and setUser write a whole profile in
 * one editor transaction. Each setter updates its field and then persists it. Getters return only
 * the cached field, so values written through another instance are seen here only after the
 * matching refresh call. Login state is derived from the user id alone.
 */
package com.bralevia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.Session;

public class LoginSlambook {

 /**
  * Preference keys; any instance built on the same context reads and writes the same stored values
  * through these names.
  */
 private static final String PUSH_USER_ID = "push_user_id";
 private static final String PUSH_USER_FB_ID = "push_user_fb_id";
 private static final String PUSH_USER_GOOGLE_ID = "push_user_google_id";
 private static final String PUSH_USER_FIRST_NAME = "push_user_first_name";
 private static final String PUSH_USER_LAST_NAME = "push_user_last_name";
 private static final String PUSH_USER_EMAIL = "push_user_email";
 private static final String PUSH_USER_QUESTION = "push_user_question";
 private static final String PUSH_TOOLBAR_HEIGHT = "push_toolbar_height";
 private static final String PUSH_LOGIN_TYPE = "push_login_type";
 private static final String PUSH_REQUEST_COUNT = "push_request_count";

 private SharedPreferences pref;
 private int userId;
 private String facebookId;
 private String googleId;
 private String userFirstName;
 private String userLastName;
 private String userEmail;
 private String userQuestion;
 private String loginType;
 private int toolBarHeight;
 private int requestCount;


	/**
	 * Loads every stored field except toolbar height and request count, which stay 0 until
	 * refreshToolbarHeight or refreshRequestCount is called. Missing keys yield 0 for the id and
	 * "" for the strings.
	 */
	public LoginSlambook(Context context) {

		this.pref = PreferenceManager.getDefaultSharedPreferences(context);
		refreshUserId();
		refreshFacebookId();
		refreshGoogleId();
		refreshUserFirstName();
		refreshUserLastName();
		refreshUserEmail();
		refreshUserQuestion();
		refreshLoginType();
	}
	
	

	/**
	 * Persists the profile in a single commit but never touches login type, so loginType stays
	 * null in memory and its stored value is left unchanged.
	 */
	public LoginSlambook(Context context, int userId, String fbId,String googleId, String firstName,
			String lastName, String email, String question) {

		this.pref = PreferenceManager.getDefaultSharedPreferences(context);

		this.userId = userId;
		this.facebookId = fbId;
		this.googleId=googleId;
		this.userFirstName = firstName;
		this.userLastName = lastName;
		this.userEmail = email;
		this.userQuestion = question;

		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(PUSH_USER_ID, userId);
		editor.putString(PUSH_USER_FB_ID, fbId);
		editor.putString(PUSH_USER_GOOGLE_ID, googleId);
		editor.putString(PUSH_USER_FIRST_NAME, firstName);
		editor.putString(PUSH_USER_LAST_NAME, lastName);
		editor.putString(PUSH_USER_EMAIL, email);
		editor.putString(PUSH_USER_QUESTION, question);

		// commit writes synchronously before returning, so an instance created right afterwards
		// reads these values.
		editor.commit();

	}

	public void refreshUserId() {
		// The default 0 stands for no stored user, which isLoggedIn treats as logged out.
		userId = pref.getInt(PUSH_USER_ID, 0);
	}

	public int getUserId() {

		return userId;
	}

	public void setUserId(int sUserId) {

		this.userId = sUserId;
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(PUSH_USER_ID, sUserId);

		editor.commit(); // commit changes
	}

	public void refreshFacebookId() {
		facebookId = pref.getString(PUSH_USER_FB_ID, "");
	}

	public String getFacebookId() {
		return facebookId;

	}

	public void setFacebookId(String sFbId) {
		this.facebookId = sFbId;
		SharedPreferences.Editor editor = pref.edit();

		editor.putString(PUSH_USER_FB_ID, sFbId);
		editor.commit(); // commit changes

	}

	
	public void refreshGoogleId() {
		googleId = pref.getString(PUSH_USER_GOOGLE_ID, "");
	}

	public String getGoogleId() {
		return googleId;

	}

	public void setGoogleId(String sGoogleId) {
		this.googleId = sGoogleId;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PUSH_USER_GOOGLE_ID, sGoogleId);
		editor.commit(); // commit changes

	}

	public void refreshUserFirstName() {
		userFirstName = pref.getString(PUSH_USER_FIRST_NAME, "");
	}

	public String getUserFirstName() {
		return userFirstName;

	}

	public void setUserFirstName(String sUserFirstName) {
		this.userFirstName = sUserFirstName;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PUSH_USER_FIRST_NAME, sUserFirstName);
		editor.commit(); // commit changes

	}

	public void refreshUserLastName() {
		userLastName = pref.getString(PUSH_USER_LAST_NAME, "");
	}

	public String getUserLastName() {
		return userLastName;

	}

	public void setUserLastName(String sUserLastName) {
		this.userLastName = sUserLastName;
		SharedPreferences.Editor editor = pref.edit();

		editor.putString(PUSH_USER_LAST_NAME, sUserLastName);
		editor.commit(); // commit changes

	}

	/**
	 * Joins the cached names with one space, e.g. "Ann" and "Lee" give "Ann Lee"; two empty names
	 * give " ".
	 */
	public String getUserName() {
		return this.userFirstName + " " + this.userLastName;
	}

	public void refreshUserEmail() {
		userEmail = pref.getString(PUSH_USER_EMAIL, "");
	}

	public String getUserEmail() {
		return userEmail;

	}

	public void setUserEmail(String sUserEmail) {
		this.userEmail = sUserEmail;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PUSH_USER_EMAIL, sUserEmail);
		editor.commit(); // commit changes

	}

	public void refreshUserQuestion() {
		userQuestion = pref.getString(PUSH_USER_QUESTION, "");
	}

	public String getUserQuestion() {
		return userQuestion;

	}

	public void setUserQuestion(String sUserQuestion) {
		this.userQuestion = sUserQuestion;
		SharedPreferences.Editor editor = pref.edit();

		editor.putString(PUSH_USER_QUESTION, sUserQuestion);
		editor.commit(); // commit changes

	}

	public void refreshToolbarHeight() {
		toolBarHeight = pref.getInt(PUSH_TOOLBAR_HEIGHT, 0);
	}

	public int getToolbarHeight() {
		return toolBarHeight;

	}

	public void setToolBarHeight(int sToolBarHeight) {
		this.toolBarHeight = sToolBarHeight;
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(PUSH_TOOLBAR_HEIGHT, sToolBarHeight);
		editor.commit(); // commit changes

	}

	public void refreshLoginType() {
		loginType = pref.getString(PUSH_LOGIN_TYPE, "");
	}

	public String getLoginType() {
		return loginType;

	}

	public void setLoginType(String sLoginType) {
		this.loginType = sLoginType;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PUSH_LOGIN_TYPE, sLoginType);
		// apply updates the in-memory preferences at once and writes to disk in the background,
		// unlike the commit used by most other setters.
		editor.apply();

	}

	public void refreshRequestCount() {
		requestCount = pref.getInt(PUSH_REQUEST_COUNT, 0);
	}

	public int getRequestCount() {
		return requestCount;

	}

	public void setRequestCount(int sRequesteCount) {
		this.requestCount = sRequesteCount;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PUSH_REQUEST_COUNT, sRequesteCount);
		// Also written with apply, so the disk write finishes after this method returns.
		editor.apply();

	}

	/**
	 * Any positive id counts as logged in; 0, the default and the value set by logout, counts as
	 * logged out, as does any negative id.
	 */
	public boolean isLoggedIn() {
		return this.userId > 0;
	}

	/**
	 * Each setter commits on its own, giving six separate writes. Google id, login type, toolbar
	 * height and request count keep their values.
	 */
	public void logout() {
		setUserId(0);
		setFacebookId("");
		setUserFirstName("");
		setUserLastName("");
		setUserEmail("");
		setUserQuestion("");
	}

	/**
	 * Does nothing for a null or closed session. For an open one it clears the stored token and
	 * sets the active session to null, so later code finds no active session.
	 */
	public void logoutFromFacebook(Session mSession) {
		if (mSession != null && mSession.isOpened()) {
			mSession.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}

	/**
	 * Matches the full constructor but also sets login type, writing all eight profile keys in one
	 * commit so that readers see either the old profile or the new one.
	 */
	public void setUser(int sUserId, String sUserFbId,String sUserGoogleId, String sUserFirstName,
			String sUserLastName, String sUserEmail, String sUserQuestion,
			String sLoginType) {
		this.userId = sUserId;
		this.facebookId = sUserFbId;
		this.googleId=sUserGoogleId;
		this.userFirstName = sUserFirstName;
		this.userLastName = sUserLastName;
		this.userEmail = sUserEmail;
		this.userQuestion = sUserQuestion;
		this.loginType = sLoginType;

		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(PUSH_USER_ID, sUserId);
		editor.putString(PUSH_USER_FB_ID, sUserFbId);
		editor.putString(PUSH_USER_GOOGLE_ID, sUserGoogleId);
		editor.putString(PUSH_USER_FIRST_NAME, sUserFirstName);
		editor.putString(PUSH_USER_LAST_NAME, sUserLastName);
		editor.putString(PUSH_USER_EMAIL, sUserEmail);
		editor.putString(PUSH_USER_QUESTION, sUserQuestion);
		editor.putString(PUSH_LOGIN_TYPE, sLoginType);

		editor.commit();

	}

}
