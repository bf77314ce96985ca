package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.UiLifecycleHelper: from onCreate
 * (again from onResume) until onDestroy it hands every state change of the active Session to the
 * callback it was given. Sign-in here opens no other activity, so there is no result to take in
 * onActivityResult and no state to save.
 */
public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.addActiveSessionCallback(callback);
	}

	public void onResume() {
		Session.addActiveSessionCallback(callback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
	}

	public void onDestroy() {
		Session.removeActiveSessionCallback(callback);
	}
}
