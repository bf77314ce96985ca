package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.FacebookRequestError: the error of a
 * graph request, taken from the graph's {"error":{"message","type","code"}} answer, or made here
 * when the graph could not be reached or read.
 */
public class FacebookRequestError {

	private final int errorCode;
	private final String errorType;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorType, String errorMessage) {
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError code: " + errorCode + ", type: " + errorType
				+ ", message: " + errorMessage + "}";
	}
}
