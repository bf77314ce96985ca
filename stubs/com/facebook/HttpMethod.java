package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x enum com.facebook.HttpMethod: the HTTP method of a
 * graph request.
 */
public enum HttpMethod {
	GET,
	POST,
	DELETE
}
