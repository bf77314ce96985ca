package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x class
 * com.facebook.FacebookOperationCanceledException: what the request dialog completes with when the
 * user cancels it.
 */
public class FacebookOperationCanceledException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException() {
		super("User canceled operation");
	}
}
