/*
 * Robolectric tests of the dashboard's feed tab. Each test sets up server data through `fill` or
 * `RestApi` calls, opens the dashboard as one user and waits for the feed rows. It then taps a row
 * or its remove icon and checks the screen, dialog, toast or server data that follows.
 * `loadedFeed` finds the row container inside the tab held in `R.id.framelayout`, and `row` picks
 * a single row out of it by its text. No state is shared between tests beyond the two row-text
 * constants.
 */
package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bralevia.common.RestApi;
import com.bralevia.slam.book.tabs.FeedTab;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9-11: the feed, a feed's detail and dismissing a notification. */
public class FeedJobsTest extends AppTestBase {

	/**
	 * Row texts of the notifications raised when user 4 (this one) or user 2 (the next one) fills
	 * user 1's slambook, matching the `fill(1, 4, ...)` and `fill(1, 2, ...)` calls below.
	 */
	private static final String ELI_FILLED = "Eli Park filled your slambook";
	private static final String BEN_FILLED = "Ben Cole filled your slambook";

	@Test
	public void feedShowsNotificationsAndFeedsAndAnSNotificationOpensThatFriendsEntry() throws Exception {
		// User 4 answers question 1 of user 1's slambook with "Danny", which puts the notification
		// row checked below into user 1's feed.
		fill(1, 4, "1", "Danny");
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		ViewGroup feed = loadedFeed(dash);
		for (String text : new String[] { "Friends' Feeds", ELI_FILLED, "Slambook Feeds", "Say thanks with a Wow",
				"Open Edit to choose the questions" }) {
			assertTrue(text, contains(feed, text));
		}

		// Tapping the notification opens `MySlambookDetail`; its pager pages are built later, so
		// the wait needs both `pagerItems` and the first page's view.
		row(feed, ELI_FILLED).performClick();
		final MySlambookDetail entry = (MySlambookDetail) screen(dash, MySlambookDetail.class);
		waitFor("Eli's first answer", () -> entry.pagerItems != null
				&& entry.pagerItems.get(0).getFragment().getView() != null);
		View page = entry.pagerItems.get(0).getFragment().getView();
		assertTrue(contains(page, "What is your nickname?"));
		assertTrue(contains(page, "Danny"));
	}

	@Test
	public void aWNotificationOpensTheSlamIFilled() throws Exception {
		fill(1, 4, "1", "Danny");
		// An `errorcode` of 0 means the wow was stored, which gives user 4 a feed row saying user
		// 1 says Wow.
		assertEquals(0, call(RestApi.doWow("4", "1")).getInt("errorcode"));
		DashBoardActivity dash = dashboardOf(4, "", "Eli", "Park", "eli@example.com");

		// The wow row leads to `SlamsFilledByMeDetail`, which shows user 4's own answers inside
		// user 1's slam rather than the slam owner's view.
		row(loadedFeed(dash), "Dana Kim says Wow!").performClick();
		final Fragment mine = screen(dash, SlamsFilledByMeDetail.class);
		waitFor("my answers in Dana's slam", () -> mine.getView() != null && contains(mine.getView(), "Danny"));
		assertTrue(contains(mine.getView(), "What is your nickname?"));
	}

	@Test
	public void aJNotificationSendsTheNewFriendAFacebookRequest() throws Exception {
		// A new user with Facebook id 100001 registers, and the `user_id` returned in `data` is
		// used to post the joined notification that user 2 (Facebook id 100002) sees in the feed.
		JSONObject asha = call(RestApi.registerViaFbAndGoogle("Asha", "Rao", "asha@example.com", "100001", "", "",
				"android", "1"));
		String ashaId = asha.getJSONObject("data").getString("user_id");
		call(RestApi.sendFriendJoinedNotification(ashaId, "100001", "Asha Rao", "100002"));
		logIn(2, "100002", "Ben", "Cole", "ben@example.com");
		signInToFacebook("100002");
		DashBoardActivity dash = launch(DashBoardActivity.class);

		row(loadedFeed(dash), "Asha Rao joined Slambook").performClick();
		// The joined row opens an alert dialog, found through `ShadowAlertDialog`; its positive
		// button sends the request.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(contains(dialog.getWindow().getDecorView(), "Ben Cole invites you to feel SlamBook."));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("request sent", () -> str(R.string.msg_request_sent_success).equals(ShadowToast.getTextOfLatestToast()));

		// Reading app requests with the access token 100001 shows what the new user received:
		// sender 100002, and a data payload carrying app user id 2.
		JSONObject request = call("http://graph.example/me/apprequests?access_token=100001").getJSONArray("data")
				.getJSONObject(0);
		assertEquals("100002", request.getJSONObject("from").getString("id"));
		assertEquals("{\"sender_id\":\"2\"}", request.getString("data"));
	}

	@Test
	public void tappingAFeedShowsItsTitleTextAndImage() {
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		row(loadedFeed(dash), "Ask your own questions").performClick();

		Fragment detail = screen(dash, FeedDetailFragment.class);
		View v = detail.getView();
		assertEquals("Ask your own questions", text(v, R.id.tvFeedDetailTitle));
		assertEquals("Open Edit to choose the questions of your slam book or to write your own.",
				text(v, R.id.tvFeedDetailDesc));
		final ImageView image = (ImageView) v.findViewById(R.id.ivFeedDetailImage);
		// questions.png is 96 x 64; the launcher icon shown until it is there is 96 x 96
		waitFor("the feed's picture", () -> {
			Drawable d = image.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getHeight() == 64;
		});
	}

	@Test
	public void turningThePhoneAsAFeedOpensClosesItsLoadingDialog() {
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		row(loadedFeed(dash), "Ask your own questions").performClick();
		screen(dash, FeedDetailFragment.class);
		// The loading dialog is the latest one opened by `FeedDetailFragment`; after `recreate` it
		// must no longer be showing.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		recreate(dash);
		assertFalse(loading.isShowing());
	}

	@Test
	public void dismissingANotificationReloadsTheFeedWithoutIt() throws Exception {
		fill(1, 4, "1", "Danny");
		// A second notification, from user 2, keeps the feed non-empty after the first one is
		// removed, so the wait below can see a row that remains.
		fill(1, 2, "1", "Dee");
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		final ViewGroup feed = loadedFeed(dash);

		// The wait needs the user 2 row present and the user 4 row absent, so it passes only once
		// the feed has been reloaded, not while the container is empty.
		row(feed, ELI_FILLED).findViewById(R.id.ivRemove).performClick();
		waitFor("the feed without Eli's notification",
				() -> contains(feed, BEN_FILLED) && !contains(feed, ELI_FILLED));
		assertEquals("Feed removed..", ShadowToast.getTextOfLatestToast());
		assertTrue(contains(feed, "Slambook Feeds"));
		// On the server, exactly one notification should be left, and it should be user 2's.
		JSONArray left = call(RestApi.getFeedList("1")).getJSONObject("data").getJSONArray("notif_data");
		assertEquals(1, left.length());
		assertEquals("2", left.getJSONObject(0).getString("frnd_id"));
	}

	@Test
	public void dismissingANotificationAlreadyGoneSaysSoAndKeepsTheRow() throws Exception {
		fill(1, 4, "1", "Danny");
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		ViewGroup feed = loadedFeed(dash);
		// The single notification is deleted on the server first, so the app's own remove call
		// finds nothing to delete.
		String nid = call(RestApi.getFeedList("1")).getJSONObject("data").getJSONArray("notif_data")
				.getJSONObject(0).getString("nid");
		assertEquals(0, call(RestApi.deleteNotification(nid)).getInt("errorcode"));

		row(feed, ELI_FILLED).findViewById(R.id.ivRemove).performClick();
		waitFor("the error toast", () -> "Error while removing the notification, please try again later"
				.equals(ShadowToast.getTextOfLatestToast()));
		// A failed removal shows the toast and leaves the existing row in place.
		assertTrue(contains(feed, ELI_FILLED));
	}

	// ------------------------------------------------------------------------------------ helpers

	/** Signs the Facebook user in through the Facebook stand-in; the session is made the active one once open. */
	/** The feed's rows once getFeedList.php has answered. */
	private static ViewGroup loadedFeed(DashBoardActivity dash) {
		// The assertion fails if the dashboard opened on a tab other than the feed.
		Fragment tab = dash.getSupportFragmentManager().findFragmentById(R.id.framelayout);
		assertTrue(tab instanceof FeedTab);
		final ViewGroup feed = (ViewGroup) tab.getView().findViewById(R.id.llFeed);
		// Rows are only added after the feed request answers, so the wait lasts until the
		// container has at least one child.
		waitFor("the feed", () -> feed.getChildCount() > 0);
		return feed;
	}

	/**
	 * Scans rows in order and returns the first whose view tree contains the text; if none does,
	 * it throws `AssertionError` so the test fails with that text in the message.
	 */
	private static View row(ViewGroup feed, String text) {
		for (int i = 0; i < feed.getChildCount(); i++) {
			if (contains(feed.getChildAt(i), text)) {
				return feed.getChildAt(i);
			}
		}
		throw new AssertionError("no feed row shows \"" + text + "\"");
	}
}
