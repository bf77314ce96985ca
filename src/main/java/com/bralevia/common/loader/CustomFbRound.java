package com.bralevia.common.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bralevia.common.CircleTransform;
import com.bralevia.slam.book.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Round Facebook profile picture. It tells its listener when the load has ended, on the UI
 * thread; a failed load ends it too (the launcher icon is shown), so a caller waiting on it is
 * not left waiting.
 */
public class CustomFbRound extends ImageView {

	private static final String FB_IMAGE_URL_PREFIX = "https://graph.facebook.com/";
	private static final String FB_IMAGE_URL_POSTFIX = "/picture";

	public interface OnProfilePicLoaderListener {
		void onProfilePicLoaded();
	}

	private OnProfilePicLoaderListener mListener;
	private boolean mLoaded = false;

	public CustomFbRound(Context context) {
		super(context);
	}

	public CustomFbRound(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(String facebookId) {
		mLoaded = false;
		Picasso.with(getContext())
				.load(FB_IMAGE_URL_PREFIX + facebookId + FB_IMAGE_URL_POSTFIX)
				.transform(new CircleTransform(getContext()))
				.error(R.drawable.ic_launcher)
				.into(this, new Callback() {
					@Override
					public void onSuccess() {
						loaded();
					}

					@Override
					public void onError() {
						loaded();
					}
				});
	}

	/**
	 * A picture that has already loaded (Picasso answers a cached one at once, before the caller
	 * has set the listener) is reported straight away.
	 */
	public void setOnProfilePicLoaderListener(OnProfilePicLoaderListener listener) {
		mListener = listener;
		if (mLoaded && mListener != null) {
			mListener.onProfilePicLoaded();
		}
	}

	private void loaded() {
		mLoaded = true;
		if (mListener != null) {
			mListener.onProfilePicLoaded();
		}
	}
}
