/*
 * Holds numeric status codes, some read from server JSON replies and some raised on the client
 * side. It also has an inner Error holder that pulls the code and message fields out of a JSON
 * object.
 */
package com.bralevia.common;

import android.text.Html;

import org.json.JSONObject;

public final class ErrorCode {
	
	/**
	 * Inner and non-static, so creating one needs an enclosing instance, as in new ErrorCode().new
	 * Error().
	 */
	public class Error {
		
		public static final String ERROR_CODE = "errorcode";
		public static final String MESSAGE = "message";
		
		private String errorCode;
		private String Message;
		
		
		/**
		 * optString gives "" for an absent key, so missing fields become empty rather than null;
		 * Html.fromHtml turns markup and entities in the message into plain text.
		 */
		public void parseError(JSONObject jObject){
			try {
				
				setErrorCode(jObject.optString(ERROR_CODE));
				setMessage(Html.fromHtml(jObject.optString(MESSAGE)).toString());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void setErrorCode(String errorCode) {
			this.errorCode = errorCode;
		}
		
		public String getErrorCode() {
			return errorCode;
		}
		
		public void setMessage(String message) {
			this.Message = message;
		}
		
		public String getMessage() {
			return Message;
		}
		
	}
	
	public static final String ERROR_CODE = "errorcode";

	public static final int SUCCESS = 0;
	
	public static final int INVALID_KEY = 100;
	public static final int NO_RECORD_FOUND = 101;
	public static final int USER_ALREADY_REGISTERED = 102;
	public static final int INVALID_EMAIL_PASS = 103;
	public static final int ERROR_INSERTING_DATA = 104;
	public static final int UPDATION_FAILED = 105;
	public static final int EMAIL_NOT_REGISTERED = 106;
	public static final int DELETING_FAILED = 107;
	public static final int INVALID_PASSWORD = 109;
	public static final int REGISTRATION_FAILED = 110;
	public static final int USER_NOT_EXIST = 111;
	public static final int DUPLICATE_DATA = 112;
	public static final int INVALID_DATA = 113;
	public static final int SUBMIT_FAIL = 114;
	
	public static final int USER_EMAIL_ALREADY_IN_USE = 115;
	public static final int ASK_USER_EMAIL = 116;
	
	// client error code
	public static final int NULL = 901; 
	public static final int REQUEST_TIMEOUT = 902;
	public static final int TRY_AGAIN = 903;
}
