package com.facebook.widget;

import java.util.List;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.widget.LoginButton: a plain button.
 * A click, with no open active session, opens a new one for the user the Session stand-in signs in
 * (the system property "facebook.user"), makes it the active session and, once it is open, reports
 * that user (GET /me) to the UserInfoChangedCallback. A click on an open session logs out
 * (closeAndClearTokenInformation) and reports null.
 */
public class LoginButton extends Button {

	private static final String LOG_IN_TEXT = "Log in with Facebook";
	private static final String LOG_OUT_TEXT = "Log out";

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private Fragment fragment;
	private List<String> readPermissions;
	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? LOG_OUT_TEXT : LOG_IN_TEXT);
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginClicked();
			}
		});
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setReadPermissions(List<String> permissions) {
		this.readPermissions = permissions;
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		this.userInfoChangedCallback = callback;
	}

	private void onLoginClicked() {
		Session active = Session.getActiveSession();
		if (active != null && active.isOpened()) {
			active.closeAndClearTokenInformation();
			setText(LOG_IN_TEXT);
			if (userInfoChangedCallback != null) {
				userInfoChangedCallback.onUserInfoFetched(null);
			}
			return;
		}

		Session session = new Session(getContext());
		Session.setActiveSession(session);
		Session.OpenRequest request = new Session.OpenRequest(fragment);
		request.setPermissions(readPermissions);
		request.setCallback(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (state.isOpened()) {
					setText(LOG_OUT_TEXT);
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (userInfoChangedCallback != null) {
								userInfoChangedCallback.onUserInfoFetched(user);
							}
						}
					});
				} else if (state.isClosed()) {
					setText(LOG_IN_TEXT);
				}
			}
		});
		session.openForRead(request);
	}
}
