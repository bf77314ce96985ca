package com.bralevia.slam.book;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Runs each job against a freshly seeded replacement server, from a clean app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() {
		StubServer.start();
		StubServer.reset();
		System.clearProperty("facebook.user");
	}

	@After
	public void clearSession() {
		for (ActivityController<?> controller : controllers) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the app
			}
		}
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
	}

	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Starts the activity the app last asked for, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + next);
		}
		return launch(expected, next);
	}

	/** Idles the main looper until the background work behind the condition is done. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until a dialog that shows the text is on screen. */
	protected static Dialog waitForDialog(final String text) {
		waitFor("dialog \"" + text + "\"", new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text);
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	protected static boolean contains(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (contains(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	protected static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}
}
