package com.bralevia.common.loader;

import android.content.Context;
import android.graphics.Bitmap;

import com.bralevia.common.CircleTransform;
import com.bralevia.common.Utility;

import java.io.File;

/**
 * ImageLoader for profile pictures, shown cropped to a circle. Their URLs all end in "picture", so
 * the file cache is the app's own cache folder, with files named by the MD5 of the URL.
 */
public class ImageLoaderCircle extends ImageLoader {

	private static final String CIRCLE_FOLDER = "circle_images";

	public ImageLoaderCircle(Context context) {
		super(context);
	}

	@Override
	protected File getCacheDir() {
		return new File(context.getCacheDir(), CIRCLE_FOLDER);
	}

	@Override
	protected String getCacheFileName(String url) {
		return Utility.md5(url);
	}

	@Override
	protected String memoryKey(String url) {
		return "circle:" + url;
	}

	@Override
	protected Bitmap transform(Bitmap bitmap) {
		return new CircleTransform(context).transform(bitmap);
	}
}
