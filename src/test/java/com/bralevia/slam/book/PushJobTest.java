/*
 * Checks that a GCM push becomes a posted notification, and that tapping the notification routes
 * the dashboard: a type "s" push opens the friend's entry, while other pushes go to the feed. push
 * sends the ordered broadcast as the platform would, runs GcmMessageHandler on the test thread and
 * returns the notification posted under id 0. tap fires that notification's PendingIntent and
 * launches the DashBoardActivity intent it started, so push has to come first.
 */
package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bralevia.common.GcmMessageHandler;
import com.bralevia.slam.book.tabs.FeedTab;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 23: a GCM push becomes a notification whose tap opens the dashboard. */
public class PushJobTest extends AppTestBase {

	@Test
	public void aSlamPushPostsANotificationThatOpensTheFriendsEntry() throws Exception {
		// The entry the push points to has to exist on the server, so the detail opened by the tap
		// has answers to show.
		fill(2, 1, "1", "Dee");
		logIn(2, "100002", "Ben", "Cole", "ben@example.com");

		Notification note = push(new Intent().putExtra("message", "Dana Kim filled your slambook").putExtra("type", "s")
				.putExtra("user_id", "1").putExtra("first_name", "Dana").putExtra("last_name", "Kim")
				.putExtra("thanks", "false"));
		assertEquals("Dana Kim filled your slambook", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		DashBoardActivity dash = tap(note);
		final MySlambookDetail entry = (MySlambookDetail) screen(dash, MySlambookDetail.class);
		// The tap carries the sender's id into the detail's arguments, along with a user_name
		// built from the first and last names, e.g. "Dana" and "Kim" become "Dana Kim".
		assertEquals("1", entry.getArguments().getString("user_id"));
		assertEquals("Dana Kim", entry.getArguments().getString("user_name"));
		// Both conditions are needed: the pager items must exist, and the first page's fragment
		// must have built its view, before the nickname can be read.
		waitFor("Dana's answers", () -> entry.pagerItems != null && entry.pagerItems.get(0).getFragment().getView() != null);
		EditText nickname = (EditText) entry.pagerItems.get(0).getFragment().getView()
				.findViewWithTag("What is your nickname?");
		assertEquals("Dee", nickname.getText().toString());
	}

	@Test
	public void otherPushesAndPushesWithoutATypeOpenTheDashboardOnTheFeed() {
		logIn(1, "", "Dana", "Kim", "dana@example.com");
		Intent wow = new Intent().putExtra("message", "Ben Cole says Wow!").putExtra("type", "w").putExtra("user_id", "2")
				.putExtra("first_name", "Ben").putExtra("last_name", "Cole").putExtra("thanks", "true");
		// A wow push (type w) opens the feed tab, and that tab's header is selected.
		DashBoardActivity dash = tap(push(wow));
		screen(dash, FeedTab.class);
		assertTrue(dash.findViewById(R.id.tvFeed).isSelected());

		// A push with no type extra at all must fall back to the same feed screen.
		dash = tap(push(new Intent().putExtra("message", "A new version is out")));
		screen(dash, FeedTab.class);
	}

	// ------------------------------------------------------------------------------------ helpers

	/**
	 * Delivers the push as Google Play services does: an ordered broadcast of the GCM RECEIVE action to
	 * the app's package, from a sender holding the SEND permission; then runs the service the
	 * receiver started and gives back the notification it posted.
	 */
	private static Notification push(Intent extras) {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast requires the package's C2D_MESSAGE permission of its receivers, and the
		// app is granted that and the SEND permission a GCM sender holds, so delivery is not
		// blocked.
		String c2dm = app.getPackageName() + ".permission.C2D_MESSAGE";
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND", c2dm);
		// The category and the package both pin the broadcast to this app.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtras(extras);
		app.sendOrderedBroadcast(push, c2dm);
		// Idling the main looper delivers the broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver is expected to hand the work to GcmMessageHandler rather than post the
		// notification itself.
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver started no service", service);
		assertEquals(GcmMessageHandler.class.getName(), service.getComponent().getClassName());
		// buildIntentService runs the handler on the test thread, so the notification already
		// exists when this returns.
		Robolectric.buildIntentService(GcmMessageHandler.class, service).create().handleIntent().destroy();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only id 0 is read; if nothing was posted under it, the assertion below fails the test.
		Notification note = shadowOf(manager).getNotification(0);
		assertNotNull("no notification posted", note);
		return note;
	}

	/** Taps the notification: its PendingIntent starts the activity, which then runs. */
	private DashBoardActivity tap(Notification note) {
		try {
			// send() can throw CanceledException; it is rethrown as an AssertionError so the test
			// fails with the cause.
			note.contentIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Sending the PendingIntent only records a started activity, so the dashboard is then
		// built from that intent by launch.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("the tap opened nothing", opened);
		assertEquals(DashBoardActivity.class.getName(), opened.getComponent().getClassName());
		return launch(DashBoardActivity.class, opened);
	}
}
