/*
 * Shows one image file in a dialog with no title and a transparent window background. It falls
 * back to the launcher icon when no path is set, the file is missing, or loading throws. A path
 * may be given before or after the dialog is created: setImagePath stores it, and onCreate
 * re-applies it once the ImageView exists.
 */
package com.bralevia.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.bralevia.slam.book.R;

import java.io.File;

public class FullImageDialog extends Dialog {

	private ImageView mImageView;
	private String mImagePath;

	public FullImageDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.layout_dialog_image);

		mImageView = (ImageView) findViewById(R.id.full_cover_image);
		if (mImagePath != null) {
			setImagePath(mImagePath);
		} else {
			mImageView.setImageResource(R.drawable.ic_launcher);
		}
	}

	public void setImagePath(String imagePath) {
		this.mImagePath = imagePath;
		// Before onCreate the view is null, so only the path is kept until onCreate applies it.
		if (mImageView != null) {
			try {
				File imgFile = new File(imagePath);
				if (imgFile.exists()) {
					try {
						Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
						mImageView.setImageBitmap(myBitmap);
					} catch (Exception e) {
						e.printStackTrace();
						mImageView.setImageResource(R.drawable.ic_launcher);
					}

				} else {
					mImageView.setImageResource(R.drawable.ic_launcher);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mImageView.setImageResource(R.drawable.ic_launcher);
			}
		}
	}

}
