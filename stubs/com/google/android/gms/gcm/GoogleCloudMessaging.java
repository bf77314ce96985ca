package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (GCM push),
 * which is not served here: it only tells the kind of a received push from the intent.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * The intent's "message_type" extra when it is "send_error" or "deleted_messages", otherwise
	 * MESSAGE_TYPE_MESSAGE: an ordinary push.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		if (MESSAGE_TYPE_SEND_ERROR.equals(type) || MESSAGE_TYPE_DELETED.equals(type)) {
			return type;
		}
		return MESSAGE_TYPE_MESSAGE;
	}
}
