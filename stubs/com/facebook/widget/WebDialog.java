package com.facebook.widget;

import org.json.JSONArray;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.widget.WebDialog, for the app
 * requests dialog only: a plain AlertDialog with the request's message and Send/Cancel buttons.
 * Send posts /me/apprequests (message, data, and to when given: comma-separated ids; without it the
 * graph sends to all the user's friends) in the background and completes on the main thread with
 * a Bundle holding "request" (the new request's id) and "to[0]", "to[1]".. (the recipients). Cancel
 * completes with a FacebookOperationCanceledException; without an open session, or when the graph
 * answers with an error, it completes with a FacebookException.
 */
public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {

		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters == null ? new Bundle() : parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}

	private final Context context;
	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;
	private boolean completed = false;

	private WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
		this.context = context;
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		if (session == null || !session.isOpened()) {
			complete(null, new FacebookException("Attempted to use a session that was not open."));
			return;
		}
		new AlertDialog.Builder(context)
				.setMessage(parameters.getString("message"))
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						send();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						complete(null, new FacebookOperationCanceledException());
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						complete(null, new FacebookOperationCanceledException());
					}
				})
				.show();
	}

	private void send() {
		Bundle post = new Bundle();
		post.putString("message", parameters.getString("message"));
		post.putString("data", parameters.getString("data"));
		if (parameters.getString("to") != null) {
			post.putString("to", parameters.getString("to"));
		}
		new Request(session, "/me/apprequests", post, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject result = response.getGraphObject();
				if (response.getError() != null || result == null) {
					complete(null, new FacebookException("Sending the request failed: "
							+ response.getError()));
					return;
				}
				Bundle values = new Bundle();
				Object requestId = result.getProperty("request");
				values.putString("request", requestId == null ? null : requestId.toString());
				Object to = result.getProperty("to");
				if (to instanceof JSONArray) {
					JSONArray recipients = (JSONArray) to;
					for (int i = 0; i < recipients.length(); i++) {
						values.putString("to[" + i + "]", recipients.optString(i));
					}
				}
				complete(values, null);
			}
		}).executeAsync();
	}

	private void complete(Bundle values, FacebookException error) {
		if (completed) {
			return;
		}
		completed = true;
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}
