package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.Session. Sign-in is plain: the
 * Facebook user who signs in is the one whose Facebook id the system property "facebook.user"
 * names. Opening asks the graph for that user (GET /me); with no id set, or when the graph does not
 * know the id, the login is refused and the session ends CLOSED_LOGIN_FAILED. An open session is
 * kept for the whole process, so openActiveSessionFromCache gives it back until
 * closeAndClearTokenInformation. The session's access token is the signed-in Facebook id.
 */
public class Session {

	/** The system property naming the Facebook id of the user who signs in. */
	static final String USER_PROPERTY = "facebook.user";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/** Every user of the stand-in's graph grants what is asked, so the list is not kept. */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	private static Session activeSession;
	private static Session cachedSession;
	/** The callbacks of the UiLifecycleHelpers: they hear every state change of the active session. */
	private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** The open session kept from an earlier sign-in, made the active one; null when there is none. */
	public static Session openActiveSessionFromCache(Context context) {
		if (cachedSession != null && cachedSession.isOpened()) {
			activeSession = cachedSession;
			return cachedSession;
		}
		return null;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	/** Signs in the user named by the system property, in the background; the callback hears the result. */
	public void openForRead(OpenRequest openRequest) {
		if (openRequest != null && openRequest.callback != null && !callbacks.contains(openRequest.callback)) {
			callbacks.add(openRequest.callback);
		}
		if (state != SessionState.CREATED) {
			return;
		}
		state = SessionState.OPENING;
		String property = System.getProperty(USER_PROPERTY);
		final String facebookId = property == null ? "" : property.trim();
		new AsyncTask<Void, Void, Response>() {

			@Override
			protected Response doInBackground(Void... params) {
				if (facebookId.length() == 0) {
					return null;
				}
				return Request.send(facebookId, "/me", null, HttpMethod.GET);
			}

			@Override
			protected void onPostExecute(Response response) {
				if (state != SessionState.OPENING) {
					return;
				}
				if (response == null) {
					setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException(
							"Log in attempt failed: no Facebook user is set (system property "
									+ USER_PROPERTY + ")"));
				} else if (response.getError() != null || response.getGraphObject() == null) {
					setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException(
							"Log in attempt failed: " + response.getError()));
				} else {
					accessToken = facebookId;
					cachedSession = Session.this;
					setState(SessionState.OPENED, null);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void close() {
		if (!state.isClosed()) {
			setState(SessionState.CLOSED, null);
		}
	}

	/** Closes the session and forgets the sign-in, so no later openActiveSessionFromCache finds it. */
	public void closeAndClearTokenInformation() {
		if (cachedSession == this) {
			cachedSession = null;
		}
		accessToken = null;
		close();
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", token:" + accessToken + "}";
	}

	String getAccessToken() {
		return accessToken;
	}

	static void addActiveSessionCallback(StatusCallback callback) {
		if (callback != null && !activeSessionCallbacks.contains(callback)) {
			activeSessionCallbacks.add(callback);
		}
	}

	static void removeActiveSessionCallback(StatusCallback callback) {
		activeSessionCallbacks.remove(callback);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		List<StatusCallback> toCall = new ArrayList<StatusCallback>(callbacks);
		if (this == activeSession) {
			for (StatusCallback callback : activeSessionCallbacks) {
				if (!toCall.contains(callback)) {
					toCall.add(callback);
				}
			}
		}
		for (StatusCallback callback : toCall) {
			callback.call(this, newState, exception);
		}
	}
}
