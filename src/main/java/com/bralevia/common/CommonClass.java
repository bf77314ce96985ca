/*
 * Gathers small helpers that work through one Activity context: reading the installed version,
 * checking network and package presence, building market: view intents, and showing message
 * dialogs that cannot be cancelled. Three static get/set pairs keep first-run flags in the default
 * shared preferences, and each flag reads true until its setter stores false. Every AlertMessage
 * overload passes null for the typeface or listener it leaves out and calls one of two full forms.
 * The two full forms differ only in taking message text or a string resource id.
 */
package com.bralevia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

public class CommonClass {

	/**
	 * Dot-prefixed folder names are hidden from default listings on Unix-like file systems.
	 */
	public static final String SDCARD_FOLDER = ".Slambook";

	private Activity activity;
	private Context context;

	/**
	 * The context must be an Activity, because the cast throws ClassCastException otherwise, so an
	 * application or service context cannot be passed here.
	 */
	public CommonClass(Context c) {
		context = c;
		activity = (Activity) context;
	}

	/**
	 * To Get Current App Version Name
	 */
	public String getAppVersionName() {
		// Stays empty when the package lookup throws, so a failure returns "" rather than raising.
		String verName = "";
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			verName = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return verName;
	}

	/**
	 * To Get Current App Version Code
	 */
	public String getAppVersionCode() {
		String vercode;
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// The int versionCode is returned as text, so 12 becomes "12", and any exception in
			// the lookup yields "0".
			vercode = String.valueOf(pInfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
			vercode = String.valueOf(0);
		}
		return vercode;
	}

	/**
	 * * To check Internet is Available
	 * 
	 * @return Boolean value of Internet Availability.
	 */
	public boolean isOnline() {
		boolean isOn = false;
		try {

			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active, and that case leaves
			// the result false, just as any exception does.
			NetworkInfo ninfo = cm.getActiveNetworkInfo();
			if (ninfo != null && ninfo.isConnected())
				isOn = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOn;
	}

	/**
	 * To Check whether the App is installed or not by looking URI
	 * 
	 * @param uri
	 *            Of the app
	 * @return Boolean value of App Availability.
	 */
	public boolean isInstalled(String uri) {
		PackageManager packageManager = activity.getPackageManager();
		boolean app_installed = false;
		try {
			// Only whether this call throws matters, since the returned info is discarded;
			// NameNotFoundException maps to false, and other exceptions are not caught here.
			packageManager.getPackageInfo(uri,
					PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * To create Intent to Open Market For Rate now option.
	 * 
	 * @return Intent
	 */
	public Intent getRateNowIntent() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id="
				+ context.getPackageName()));
		return i;
	}

	/**
	 * To Create Intent to Open Market For WishMate App.
	 * 
	 * @return Intent
	 */
	public Intent getWishmateIntent() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=" + "bralevia.greetings"));
		return i;
	}

	/**
	 * To create Intent to Open Market For More Apps option.
	 * 
	 * @return Intent
	 */
	public Intent getMoreAppsIntent() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://search?q=pub:SampleStudio"));
		return i;
	}

	// ********** To manage first time user login functionality ***********

	public static final String PREF_FIRST_TIME = "pref_first_time";
	public static final String PREF_FIRST_TIME_MY_SLAMBOOK = "pref_first_time_myslambook";
	public static final String PREF_FIRST_TIME_REQ_DETAIL = "pref_first_time_req_details";

	/**
	 * commit writes synchronously and reports success, so the flag is on disk before this returns.
	 */
	public static final void setFirstTimeUser(Context ctx, boolean b) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_FIRST_TIME, b);
		editor.commit();
	}

	/**
	 * Defaults to true, so a fresh install counts as first-time until setFirstTimeUser(ctx, false)
	 * is called.
	 */
	public static final boolean getFirstTimeUser(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				PREF_FIRST_TIME, true);
	}

	public static final void setFirsttimeMySlambook(Context ctx, boolean b) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_FIRST_TIME_MY_SLAMBOOK, b);
		editor.commit();
	}

	/**
	 * Same pattern as the first-run flag, under its own key and also defaulting to true.
	 */
	public static final boolean getFirstTimemySlambook(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				PREF_FIRST_TIME_MY_SLAMBOOK, true);
	}

	public static final void setFirstTimeReqDetail(Context ctx, boolean b) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_FIRST_TIME_REQ_DETAIL, b);
		editor.commit();
	}

	public static final boolean getFirstTimeReqDetail(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				PREF_FIRST_TIME_REQ_DETAIL, true);
	}

	public void AlertMessage(String Message) {
		AlertMessage(Message, null, null);
	}
	
	public void AlertMessage(int messageId) {
		AlertMessage(messageId, null, null);
	}

	public void AlertMessage(String Message, Typeface tf) {
		AlertMessage(Message, tf, null);
	}
	
	public void AlertMessage(int messageId, Typeface tf) {
		AlertMessage(messageId, tf, null);
	}

	public void AlertMessage(String Message, MessageDialog.onButtonClickListener listener) {
		AlertMessage(Message, null, listener);
	}
	
	public void AlertMessage(int messageId, MessageDialog.onButtonClickListener listener) {
		AlertMessage(messageId, null, listener);
	}

	/**
	 * Not cancelable, so back presses and outside taps leave the dialog open; the typeface and
	 * listener are applied only when non-null.
	 */
	public void AlertMessage(String Message, Typeface tf,
			MessageDialog.onButtonClickListener listener) {

		MessageDialog alertDlg = new MessageDialog(activity);
		alertDlg.setMessage(Message);
		alertDlg.setCancelable(false);

		if (tf != null) {
			alertDlg.setTypeface(tf);
		}

		if (listener != null) {
			alertDlg.setOnButtonClickListener(listener);
		}

		alertDlg.show();

	}
	
	/**
	 * Mirrors the text form, but hands setMessage a string resource id.
	 */
	public void AlertMessage(int messageId, Typeface tf,
			MessageDialog.onButtonClickListener listener) {

		MessageDialog alertDlg = new MessageDialog(activity);
		alertDlg.setMessage(messageId);
		alertDlg.setCancelable(false);

		if (tf != null) {
			alertDlg.setTypeface(tf);
		}

		if (listener != null) {
			alertDlg.setOnButtonClickListener(listener);
		}

		alertDlg.show();

	}
}
