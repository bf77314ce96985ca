package com.bralevia.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.WeakHashMap;

/**
 * Static helpers shared by the screens: request hashing and fetching, input checks, the header
 * height animation and the picked photo's path.
 */
public final class Utility {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 20000;

	// The running height animation of each view, so a new one on the same view replaces it.
	private static final WeakHashMap<View, ValueAnimator> sHeightAnimators = new WeakHashMap<View, ValueAnimator>();

	private Utility() {
	}

	/**
	 * MD5 of the UTF-8 bytes of s as 32 lowercase hex digits, leading zeros kept. It is the hkey of
	 * every request, so it never returns null; a null s is hashed as "".
	 */
	public static String md5(String s) {
		if (s == null) {
			s = "";
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes(UTF_8));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Plain GET of the complete url, returning the body read as UTF-8. It blocks, so callers run it
	 * off the main thread. A refused connection or a connect/read timeout is thrown as
	 * ConnectException (the callers' 902, request timeout); any other failure, a status outside
	 * 2xx included, as IOException (903, try again).
	 */
	public static String getDataFromURL(String url) throws IOException {
		return request(url, null);
	}

	/**
	 * POST of the url's query as a form body to the url without it, so that values such as a
	 * password stay out of the address, which proxies, server logs and history record. Failures
	 * are thrown as by getDataFromURL.
	 */
	public static String postDataToURL(String url) throws IOException {
		int query = url.indexOf('?');
		return query < 0 ? request(url, "") : request(url.substring(0, query), url.substring(query + 1));
	}

	/** GET of url when form is null, else a POST of the already encoded form. */
	private static String request(String url, String form) throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(form == null ? "GET" : "POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(form.getBytes(UTF_8));
				} finally {
					out.close();
				}
			}

			int status = conn.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " for " + url);
			}

			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				return new String(out.toByteArray(), UTF_8);
			} finally {
				in.close();
			}
		} catch (SocketTimeoutException e) {
			ConnectException ce = new ConnectException("Timed out: " + url);
			ce.initCause(e);
			throw ce;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The text exactly as typed must be an e-mail address: callers send it to the server untrimmed,
	 * so surrounding spaces make it invalid. Null or empty is invalid.
	 */
	public static boolean checkEmail(String email) {
		if (isNull(email)) {
			return false;
		}
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * A question the user adds (already trimmed and non-empty) must hold at least one letter, so
	 * text made only of digits, punctuation or symbols is refused.
	 */
	public static boolean checkQuestion(String question) {
		if (isNull(question)) {
			return false;
		}
		for (int i = 0; i < question.length(); i++) {
			if (Character.isLetter(question.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null, empty, blank, or the text "null" (what optString gives for a JSON null).
	 */
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0 || s.trim().equalsIgnoreCase("null");
	}

	public static boolean isNotNull(String s) {
		return !isNull(s);
	}

	/**
	 * Animates the layout height of v from from to to px over durationMs, on the UI thread. An
	 * animation already running on v is cancelled first, and the height ends exactly at to. The
	 * visibility is left alone.
	 */
	public static void animateHeight(final View v, int from, final int to, int durationMs) {
		ValueAnimator running = sHeightAnimators.remove(v);
		if (running != null) {
			running.cancel();
		}

		if (from == to) {
			setHeight(v, to);
			return;
		}

		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(durationMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeight(v, (Integer) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (sHeightAnimators.get(v) == animation) {
					sHeightAnimators.remove(v);
				}
			}
		});
		sHeightAnimators.put(v, animator);
		animator.start();
	}

	private static void setHeight(View v, int height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null) {
			return;
		}
		lp.height = height;
		v.setLayoutParams(lp);
	}

	/**
	 * File-system path of a picked image: the path of a file: uri, or the MediaStore DATA column of
	 * a content: uri. Null when there is none (a null uri included).
	 */
	public static String getPath(Uri uri, Context c) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return queryColumn(uri, c, MediaStore.Images.Media.DATA);
	}

	/**
	 * File name of a picked image, e.g. IMG_1.jpg: the last part of its path, else the MediaStore
	 * DISPLAY_NAME. Never null; "" when neither is known.
	 */
	public static String getFileNameFromPath(Uri uri, Context c) {
		String path = getPath(uri, c);
		if (isNotNull(path)) {
			return new File(path).getName();
		}
		if (uri == null) {
			return "";
		}
		String name = queryColumn(uri, c, MediaStore.Images.Media.DISPLAY_NAME);
		return name == null ? "" : name;
	}

	/** The column's value in the first row the content resolver gives for the uri, else null. */
	private static String queryColumn(Uri uri, Context c, String column) {
		Cursor cursor = null;
		try {
			cursor = c.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				if (index != -1) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
