package com.facebook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;

import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphObject;

/**
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.Request: one graph request for the
 * signed-in user. The graph is the replacement server's, at http://graph.example/. Every request
 * carries access_token=<the session's Facebook id>, in the query for GET and DELETE and in the form
 * body for POST; the answer is JSON, with {"error":{"message","type","code"}} for a failure.
 */
public class Request {

	static final String GRAPH_BASE = "http://graph.example/";

	private static final int TIMEOUT_MS = 15000;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	/** GET /me; the callback gets the user, or null with the error in the response. */
	public static RequestAsyncTask executeMeRequestAsync(Session session,
			final GraphUserCallback callback) {
		return new Request(session, "/me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted((GraphUser) response.getGraphObject(), response);
				}
			}
		}).executeAsync();
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Sends the request on the calling thread and calls the callback there. */
	public Response executeAndWait() {
		Response response = send();
		complete(response);
		return response;
	}

	/** Sends the request in the background; the callback runs on the main thread. */
	public RequestAsyncTask executeAsync() {
		return new RequestBatch(Collections.singletonList(this)).executeAsync();
	}

	Response send() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError(-1, "OAuthException",
					"An open session is required to send a graph request"));
		}
		return send(session.getAccessToken(), graphPath, parameters, httpMethod);
	}

	void complete(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	/** Sends one request to the graph with the given access token and reads its answer. */
	static Response send(String accessToken, String graphPath, Bundle parameters,
			HttpMethod httpMethod) {
		HttpURLConnection connection = null;
		try {
			StringBuilder query = new StringBuilder();
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					Object value = parameters.get(key);
					if (value != null) {
						appendParameter(query, key, value.toString());
					}
				}
			}
			appendParameter(query, "access_token", accessToken);

			String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
			String address = GRAPH_BASE + path;
			if (httpMethod != HttpMethod.POST) {
				address = address + "?" + query;
			}
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setRequestMethod(httpMethod.name());
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (httpMethod == HttpMethod.POST) {
				byte[] body = query.toString().getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}

			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				return new Response(null, new FacebookRequestError(status, "HttpException",
						"HTTP " + status));
			}
			JSONObject json = new JSONObject(readAll(in));
			JSONObject error = json.optJSONObject("error");
			if (error != null) {
				return new Response(null, new FacebookRequestError(error.optInt("code", -1),
						error.optString("type"), error.optString("message")));
			}
			return new Response(new JsonGraphObject(json), null);
		} catch (IOException e) {
			return new Response(null, new FacebookRequestError(-1, e.getClass().getSimpleName(),
					e.getMessage()));
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(-1, "JSONException", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void appendParameter(StringBuilder query, String key, String value)
			throws IOException {
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(URLEncoder.encode(key, "UTF-8")).append('=')
				.append(URLEncoder.encode(value, "UTF-8"));
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
