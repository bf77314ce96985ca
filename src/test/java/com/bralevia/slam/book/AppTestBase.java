package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevia.common.LoginSlambook;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.facebook.Session;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

	/** Recreates the activity, as turning the phone does, and gives back the new one. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T recreate(T activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				return (T) controller.recreate().get();
			}
		}
		throw new AssertionError(activity + " was not launched here");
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

	/** Waits until the background tasks the app has started so far have ended and reported back. */
	protected static void waitForTasksDone() {
		final boolean[] done = {false};
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		waitFor("the tasks started before", () -> done[0]);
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

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits until the dashboard shows a fragment of the type, and gives it back. */
	protected static Fragment screen(final DashBoardActivity dash, final Class<? extends Fragment> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(dash.getSupportFragmentManager()
				.findFragmentById(R.id.framelayout)));
		return dash.getSupportFragmentManager().findFragmentById(R.id.framelayout);
	}

	/** The fragment shown in the container, found in the manager or in one nested in it. */
	protected static Fragment shownIn(FragmentManager manager, int containerId) {
		Fragment shown = manager.findFragmentById(containerId);
		List<Fragment> fragments = manager.getFragments();
		for (int i = 0; shown == null && fragments != null && i < fragments.size(); i++) {
			if (fragments.get(i) != null && fragments.get(i).isAdded()) {
				shown = shownIn(fragments.get(i).getChildFragmentManager(), containerId);
			}
		}
		return shown;
	}

	/** Taps the row as the user does. */
	protected static void clickRow(ListView list, int position) {
		waitFor("row " + position, () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	// ------------------------------------------------------------------------------------ users

	/** Stores the user as logged in: by email without a Facebook id, else by Facebook. */
	protected static void logIn(int uid, String fbId, String first, String last, String email) {
		new LoginSlambook(RuntimeEnvironment.getApplication()).setUser(uid, fbId, "", first, last, email, "",
				fbId.isEmpty() ? "email" : "fb");
	}

	/** Stores the user as logged in and opens the dashboard. */
	protected DashBoardActivity dashboardOf(int uid, String fbId, String first, String last, String email) {
		logIn(uid, fbId, first, last, email);
		return launch(DashBoardActivity.class);
	}

	/** Signs the Facebook user in through the Facebook stand-in, as the login button would. */
	protected static void signInToFacebook(String facebookId) {
		System.setProperty("facebook.user", facebookId);
		final Session session = new Session(RuntimeEnvironment.getApplication());
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest((Fragment) null));
		waitFor("the Facebook session", () -> session.isOpened());
	}

	// ------------------------------------------------------------------------------------ server

	/** GETs the URL from the replacement server and parses its JSON answer. */
	protected static JSONObject call(String url) throws Exception {
		return new JSONObject(Utility.getDataFromURL(url));
	}

	protected static JSONObject call(Uri uri) throws Exception {
		return call(uri.toString());
	}

	/** The replacement server's next request to the path goes to the handler; later ones are served as usual. */
	protected static void nextRequest(String path, final HttpHandler handler) throws Exception {
		Field field = StubServer.class.getDeclaredField("server");
		field.setAccessible(true);
		((HttpServer) field.get(null)).createContext(path, exchange -> {
			exchange.getHttpContext().getServer().removeContext(exchange.getHttpContext());
			handler.handle(exchange);
		});
	}

	/** The server's next answer at the path is empty, as a failing server's may be. */
	protected static void nextAnswerEmpty(String path) throws Exception {
		nextRequest(path, exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
	}

	/** The server's next answer at the path waits until the latch is counted down. */
	protected static CountDownLatch holdNextAnswer(String path) throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		nextRequest(path, exchange -> {
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			new StubServer().handle(exchange);
		});
		return release;
	}

	/** The answers for useranswers.php: the answerer's, in the owner's slam book; pairs of question id and answer. */
	protected static String answers(int owner, int answerer, String... qidAndAnswer) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < qidAndAnswer.length; i += 2) {
			list.put(new JSONObject().put("sid", "" + owner).put("uid", "" + answerer).put("qid", qidAndAnswer[i])
					.put("ans", qidAndAnswer[i + 1]).put("ans_id", ""));
		}
		return list.toString();
	}

	/** The answerer fills the owner's slam book through useranswers.php: pairs of question id and answer. */
	protected static void fill(int owner, int answerer, String... qidAndAnswer) throws Exception {
		assertEquals(0, call(RestApi.submitAnswer(answers(owner, answerer, qidAndAnswer))).getInt("errorcode"));
	}
}
