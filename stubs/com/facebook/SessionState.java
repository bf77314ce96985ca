package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x enum com.facebook.SessionState: the states a Session
 * of the stand-in goes through.
 */
public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
