/*
 * Drives the My Slam tab and a friend's entry screen through Robolectric, with real network calls
 * to the stub server. Each test first sets server state through the base class, then opens the
 * dashboard as one user, clicks views and waits for the asynchronous loads. The helpers build on
 * each other: mySlamList opens the tab and waits for its list, openEntry taps a row and waits for
 * the entry's pager items, and page waits until one pager fragment has a view. The tests share no
 * fields, and whatever a test writes to the server (an upload, a fill, a wow) is read back later
 * in that same test.
 */
package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bralevia.common.FullImageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.slam.book.fragment.WowFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

/** Jobs 12-14: who filled my slam book, reading a friend's entry, and saying wow. */
public class MySlambookJobsTest extends AppTestBase {

	@Test
	public void mySlamListsTheFriendsWhoFilledIt() throws Exception {
		// Both entries are stored on the server before the dashboard opens, so the tab's first
		// load already returns two rows.
		fill(1, 4, "1", "Danny");
		fill(1, 2, "1", "Dee");
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");

		ListView list = mySlamList(dash);
		assertEquals(2, list.getAdapter().getCount());
		// getView with a null convertView makes the adapter inflate a fresh row, so the check
		// reads what the list would draw at that position.
		assertTrue(contains(list.getAdapter().getView(0, null, list), "Eli Park"));
		assertTrue(contains(list.getAdapter().getView(1, null, list), "Ben Cole"));
	}

	@Test
	public void turningThePhoneWhileTheListLoadsClosesItsDialog() throws Exception {
		fill(1, 4, "1", "Danny");
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		// The latch holds back the getMySlambookUsers.php response, so the loading dialog is still
		// up when the activity is recreated. It is counted down in finally so the held response is
		// released even if an assertion fails.
		CountDownLatch users = holdNextAnswer("/niche_ws/v2/getMySlambookUsers.php");
		try {
			dash.findViewById(R.id.tvMySlam).performClick();
			screen(dash, com.bralevia.slam.book.tabs.MySlamBookTab.class);
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// recreate returns the new activity instance, and every later lookup must use it
			// because the old one is destroyed.
			dash = recreate(dash);
			assertFalse(loading.isShowing());
		} finally {
			users.countDown();
		}
		// the turned screen loads the list after the first load has ended
		assertEquals(1, mySlamList(dash).getAdapter().getCount());
	}

	@Test
	public void anEmptySlamBookOffersInvite() {
		DashBoardActivity dash = dashboardOf(4, "", "Eli", "Park", "eli@example.com");
		dash.findViewById(R.id.tvMySlam).performClick();
		final Fragment tab = screen(dash, com.bralevia.slam.book.tabs.MySlamBookTab.class);
		final Button invite = (Button) tab.getView().findViewById(R.id.btnInvite);
		// The test treats the button becoming visible as the sign that the empty list has arrived,
		// and only then reads the two messages.
		waitFor("the Invite button", () -> invite.getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.msg_no_my_slambook), text(tab.getView(), R.id.messageText));
		assertEquals(str(R.string.msg_inspire_to_send_request), text(tab.getView(), R.id.messageText1));

		invite.performClick();
		// Invite is expected to put InviteFragment in the frame.
		screen(dash, InviteFragment.class);
	}

	@Test
	public void readingAFriendsEntryPagesThroughTheAnswersAndOpensThePhoto() throws Exception {
		// The picture has to be on the photo server before the entry that names it is filled, so
		// page 4 can load a real 50x50 bitmap.
		upload("eli.png");
		fill(1, 4, "1", "Danny", "3", "4", "4", "3,4,5", "5", "Up", "14", "eli.png");
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		MySlambookDetail entry = openEntry(dash, 0);
		View detail = entry.getView();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		View next = detail.findViewById(R.id.ivnext), previous = detail.findViewById(R.id.ivPrevious);

		View page = page(entry, 0);
		assertTrue(contains(page, "What is your nickname?"));
		EditText answer = (EditText) page.findViewWithTag("What is your nickname?");
		assertEquals("Danny", answer.getText().toString());
		// Another user's answers are shown read-only, so the editor here and the rating bar below
		// are both disabled.
		assertFalse(answer.isEnabled());
		// Previous is hidden on the first page (INVISIBLE keeps its layout space) and shows again
		// once the pager moves past it.
		assertEquals(View.INVISIBLE, previous.getVisibility());

		next.performClick();
		assertEquals(1, pager.getCurrentItem());
		RatingBar rating = (RatingBar) page(entry, 1).findViewWithTag("Rate our friendship");
		assertEquals(4f, rating.getRating(), 0f);
		assertFalse(rating.isEnabled());
		assertEquals(View.VISIBLE, previous.getVisibility());
		previous.performClick();
		assertEquals(0, pager.getCurrentItem());

		// Starting from page 0, four Next taps land on page 4, the photo question.
		for (int i = 0; i < 4; i++) {
			next.performClick();
		}
		final ImageView photo = (ImageView) page(entry, 4).findViewWithTag("Share a picture of yourself");
		// The image loads asynchronously, and width returns -1 until a BitmapDrawable is set, so a
		// width of 50 shows the uploaded picture has arrived.
		waitFor("the photo answer", () -> width(photo.getDrawable()) == 50);
		photo.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Tapping the photo opens it full size in a FullImageDialog, which must hold the same
		// 50-pixel-wide bitmap.
		assertTrue(dialog instanceof FullImageDialog && dialog.isShowing());
		assertEquals(50, width(((ImageView) dialog.findViewById(R.id.full_cover_image)).getDrawable()));

		// Page 5 lies past the five answers (pages 0 to 4). It holds a WowFragment, and Next hides
		// itself there because nothing follows.
		next.performClick();
		assertEquals(5, pager.getCurrentItem());
		assertTrue(entry.pagerItems.get(5).getFragment() instanceof WowFragment);
		assertEquals(View.INVISIBLE, next.getVisibility());
	}

	@Test
	public void anEntryWithoutAnswersSaysNothingIsFound() {
		logIn(1, "", "Dana", "Kim", "dana@example.com");
		// These extras open the dashboard as a notification tap does, and the test expects it to
		// go straight to MySlambookDetail for user 2, who has no stored entry.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), DashBoardActivity.class)
				.putExtra("called_from", "notification").putExtra("user_id", "2")
				.putExtra("first_name", "Ben").putExtra("last_name", "Cole");
		DashBoardActivity dash = launch(DashBoardActivity.class, push);
		MySlambookDetail entry = (MySlambookDetail) screen(dash, MySlambookDetail.class);
		waitForDialog(str(R.string.msg_no_records_found));

		// With no pages, Next has nowhere to go and shows the try-again toast.
		entry.getView().findViewById(R.id.ivnext).performClick();
		assertEquals(str(R.string.msg_try_again), ShadowToast.getTextOfLatestToast());
	}

	/** A wow the server does not confirm says so and keeps the heart; a confirmed one thanks the friend once. */
	@Test
	public void wowThanksTheFriendOnceAndTheEntryThenShowsItWasLiked() throws Exception {
		fill(1, 4, "1", "Danny");
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		MySlambookDetail entry = openEntry(dash, 0);
		entry.getView().findViewById(R.id.ivnext).performClick();
		View wow = page(entry, 1);
		// One second of main-looper time lets delayed work run before the wow page's title and
		// heart are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final TextView title = (TextView) wow.findViewById(R.id.tvWowTitle);
		ImageView heart = (ImageView) wow.findViewById(R.id.ivWow);
		assertEquals("Tap the Heart below if you loved this slam from Eli Park", title.getText().toString().trim());
		assertEquals(View.VISIBLE, heart.getVisibility());

		// An empty wow_notification.php response must count as unconfirmed: a try-again dialog
		// appears, the heart stays clickable and the title is unchanged.
		nextAnswerEmpty("/niche_ws/v2/wow_notification.php");
		heart.performClick();
		waitForDialog(str(R.string.msg_try_again)).dismiss();
		assertTrue(heart.isClickable());
		assertTrue(title.getText().toString().startsWith("Tap the Heart"));

		// The second tap gets the real stub answer. The heart then stops being clickable, so the
		// friend can be thanked only once from this page.
		heart.performClick();
		waitFor("the thanks sent", () -> title.getText().toString().contains("Your thank has been sent to Eli Park"));
		assertFalse(heart.isClickable());
		// Read on user 4's feed: exactly one notification of type w from user 1, which shows the
		// failed first tap left nothing behind.
		JSONArray elisNotifications = call(RestApi.getFeedList("4")).getJSONObject("data").getJSONArray("notif_data");
		assertEquals(1, elisNotifications.length());
		assertEquals("w", elisNotifications.getJSONObject(0).getString("noti_type"));
		assertEquals("1", elisNotifications.getJSONObject(0).getString("frnd_id"));

		// Reopening the entry reloads it from the server, which now reports the like, so the wow
		// page shows the already-liked text and a heart that cannot be clicked.
		dash.findViewById(R.id.tvMySlam).performClick();
		entry = openEntry(dash, 0);
		entry.getView().findViewById(R.id.ivnext).performClick();
		wow = page(entry, 1);
		assertEquals("You have already liked Eli Park's slam",
				((TextView) wow.findViewById(R.id.tvWowTitle)).getText().toString().trim());
		assertFalse(wow.findViewById(R.id.ivWow).isClickable());
	}

	// ------------------------------------------------------------------------------------ helpers

	/** Uploads the server's 50x50 placeholder picture under the name, as a photo answer is uploaded. */
	private static void upload(String name) throws Exception {
		// The PNG is read from the stub server's data folder, the same 50x50 picture the photo
		// assertions measure.
		byte[] png = Files.readAllBytes(new File("stubs/stubserver/data/picture.png").toPath());
		HttpURLConnection c = (HttpURLConnection) new URL("http://photos.example/ws/upload_image2.php").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// Base64 output can contain +, / and =, which would be mangled in a form body, hence
		// URLEncoder.
		out.write(("file_name=" + name + "&image="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(png), "UTF-8")).getBytes("UTF-8"));
		out.close();
		// getResponseCode sends the request and reads the status; anything but 200 fails the test
		// during setup.
		assertEquals(200, c.getResponseCode());
	}

	/** The My Slam tab's list once getMySlambookUsers.php has answered. */
	private static ListView mySlamList(DashBoardActivity dash) {
		dash.findViewById(R.id.tvMySlam).performClick();
		final ListView list = (ListView) screen(dash, com.bralevia.slam.book.tabs.MySlamBookTab.class).getView()
				.findViewById(R.id.slambookList);
		// The list counts as loaded only when it both has an adapter and is visible.
		waitFor("the My Slam list", () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		return list;
	}

	/** Taps the friend in the My Slam list and waits for the entry's pages. */
	private static MySlambookDetail openEntry(DashBoardActivity dash, int position) {
		ListView list = mySlamList(dash);
		// performItemClick, with the position also passed as the id, calls the list's item
		// listener just as a tap on that row would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		final MySlambookDetail entry = (MySlambookDetail) screen(dash, MySlambookDetail.class);
		// pagerItems is non-null once the entry's answers have been turned into pages, so this
		// wait marks the end of the load.
		waitFor("the entry's pages", () -> entry.pagerItems != null);
		return entry;
	}

	private static View page(final MySlambookDetail entry, final int index) {
		// ViewPager builds page fragments lazily, so a page's view can be null until the pager has
		// created the fragment at that index.
		waitFor("page " + index, () -> entry.pagerItems.get(index).getFragment().getView() != null);
		return entry.pagerItems.get(index).getFragment().getView();
	}

	private static int width(Drawable d) {
		// -1 covers a null drawable or any drawable that is not a bitmap, so callers can wait
		// until a 50-pixel bitmap arrives.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}
}
