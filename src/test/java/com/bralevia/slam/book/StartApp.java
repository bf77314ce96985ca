/*
 * main runs the launch test through JUnitCore and exits with 0 on success, or 1 after printing
 * each failure's trace. The test keeps all app work between StubServer.start and stop. It resolves
 * the launcher class, draws its decor view at a fixed 480 by 800 and writes the PNG under target.
 */
package com.bralevia.slam.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start command: starts the replacement server, launches the manifest's launcher activity
 * under Robolectric (the app's host here), saves its first screen as a PNG and prints the path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		StubServer.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// Returns null when the manifest declares no launcher, and the class lookup below then
			// fails.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			// setup() takes the activity through create, start and resume, so the first screen has
			// been built before it is drawn.
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			View root = activity.getWindow().getDecorView();
			// Measure and layout must come before draw; without them the views have no size and
			// the bitmap stays blank.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory; target must already exist or the
			// stream fails to open.
			File png = new File("target/first-screen.png").getAbsoluteFile();
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("First screen of " + launcher.getSimpleName() + ": " + png);
		} finally {
			StubServer.stop();
		}
	}
}
