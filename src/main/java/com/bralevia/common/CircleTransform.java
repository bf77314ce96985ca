package com.bralevia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the centre square of a picture into a circle, for the round
 * profile pictures.
 */
public class CircleTransform implements Transformation {

	/**
	 * The context is taken as the callers pass it; the crop itself does not need it.
	 */
	public CircleTransform(Context context) {
	}

	/**
	 * Returns a new ARGB_8888 bitmap, transparent outside the circle, and recycles source, as
	 * Picasso requires of a transformation that returns a different bitmap.
	 */
	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
		if (squared != source) {
			source.recycle();
		}

		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circle);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);

		squared.recycle();
		return circle;
	}

	@Override
	public String key() {
		return "circle";
	}
}
