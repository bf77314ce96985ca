package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.FacebookException: the error a
 * Facebook operation (the request dialog, a login) completes with.
 */
public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException() {
		super();
	}

	public FacebookException(String message) {
		super(message);
	}
}
