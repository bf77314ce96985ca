package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.bralevia.common.RestApi;
import com.bralevia.common.objects.EMAILContacts;
import com.bralevia.common.objects.Friends;
import com.bralevia.slam.book.welcome.SelectFriendsViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

public class InviteJobsTest extends AppTestBase {

	private DashBoardActivity dashboard;

	/** Job 19: with no Facebook session, the hub's Facebook button signs in, then the request reaches the friends. */
	@Test
	public void facebookButtonSignsInThenSendsRequest() throws Exception {
		logIn(2, "100002", "Ben", "Cole", "ben@example.com");
		System.setProperty("facebook.user", "100002");
		openInviteHub().findViewById(R.id.btnFbinvite).performClick();
		AlertDialog request = waitForRequestDialogs(1).get(0);
		request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(str(R.string.msg_request_sent_success));
		JSONArray toAsha = appRequestsTo("100001");
		assertEquals(1, toAsha.length());
		assertEquals("100002", toAsha.getJSONObject(0).getJSONObject("from").getString("id"));
		assertEquals("2", new JSONObject(toAsha.getJSONObject(0).getString("data")).getString("sender_id"));
		assertEquals(1, appRequestsTo("100003").length());
	}

	/** Job 19: an empty answer to the sign-in on the hub asks to try again. */
	@Test
	public void emptySignInAnswerOnTheHubAsksToTryAgain() throws Exception {
		logIn(2, "100002", "Ben", "Cole", "ben@example.com");
		System.setProperty("facebook.user", "100002");
		nextAnswerEmpty("/niche_ws/v2/registration.php");
		openInviteHub().findViewById(R.id.btnFbinvite).performClick();
		waitForDialog(str(R.string.msg_try_again));
		assertTrue(requestDialogs().isEmpty());
	}

	/** Job 19: with a session open the dialog opens at once; cancelling it says so and sends nothing. */
	@Test
	public void cancelledFacebookRequestSendsNothing() throws Exception {
		logIn(2, "100002", "Ben", "Cole", "ben@example.com");
		signInToFacebook("100002");
		openInviteHub().findViewById(R.id.btnFbinvite).performClick();
		List<AlertDialog> requests = waitForRequestDialogs(1);
		requests.get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForDialog(str(R.string.msg_request_sent_cancel));
		assertEquals(0, appRequestsTo("100001").length());
	}

	/** Job 20: connect to Facebook, search, tick a friend, Invite: only that friend gets the request and leaves the list; Later returns to the hub. */
	@Test
	public void inviteSearchedSlambookFriend() throws Exception {
		ListView list = openSlambookFriends();
		assertEquals("Ben Cole", ((Friends) list.getAdapter().getItem(0)).getName());
		assertEquals("Finn Lee", ((Friends) list.getAdapter().getItem(1)).getName());
		search("fin");
		waitFor("the search result", () -> list.getAdapter().getCount() == 1);
		assertEquals("Finn Lee", ((Friends) list.getAdapter().getItem(0)).getName());
		clickRow(list, 0);
		tabView().findViewById(R.id.btnInviteFriends).performClick();
		waitForRequestDialogs(1).get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(str(R.string.msg_invite_more));
		assertEquals(1, appRequestsTo("100005").length());
		assertEquals(0, appRequestsTo("100002").length());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Ben Cole", ((Friends) list.getAdapter().getItem(0)).getName());

		ShadowDialog.getLatestDialog().dismiss();
		tabView().findViewById(R.id.btnLater).performClick();
		waitFor("the invite hub", () -> hub() instanceof InviteFragment);
	}

	/** Job 20: a request that failed is not sent again in place of the friends ticked next. */
	@Test
	public void afterAFailedRequestTheNextInviteGoesToTheFriendsNowTicked() throws Exception {
		ListView list = openSlambookFriends();
		clickRow(list, 1);
		tabView().findViewById(R.id.btnInviteFriends).performClick();
		AlertDialog first = waitForRequestDialogs(1).get(0);
		nextRequest("/me/apprequests", exchange -> {
			byte[] body = "{\"error\":{\"message\":\"Service unavailable\"}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(503, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the failure", () -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));

		clickRow(list, 1);
		clickRow(list, 0);
		tabView().findViewById(R.id.btnInviteFriends).performClick();
		waitForRequestDialogs(1).get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(str(R.string.msg_invite_more));
		assertEquals(1, appRequestsTo("100002").length());
		assertEquals(0, appRequestsTo("100005").length());
	}

	/** Job 20: turning the phone while the friends load closes their loading dialog with the old screen. */
	@Test
	public void turningThePhoneWhileFriendsLoadClosesTheirDialog() throws Exception {
		CountDownLatch friends = holdNextAnswer("/me/friends");
		try {
			openSlambookFriendsHub();
			tabView().findViewById(R.id.connectButton).performClick();
			waitFor("the loading dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			Dialog loading = ShadowDialog.getLatestDialog();
			dashboard = recreate(dashboard);
			assertFalse(loading.isShowing());
		} finally {
			friends.countDown();
		}
		waitForTasksDone();
	}

	/** Job 20: Invite with nobody ticked gives the message; select all invites everyone and returns to the hub. */
	@Test
	public void selectAllSlambookFriendsOrNone() throws Exception {
		openSlambookFriends();
		tabView().findViewById(R.id.btnInviteFriends).performClick();
		waitForDialog(str(R.string.val_select_atleast_one_friend)).dismiss();
		assertTrue(requestDialogs().isEmpty());

		tabView().findViewById(R.id.header_buttons).performClick();
		tabView().findViewById(R.id.btnInviteFriends).performClick();
		waitForRequestDialogs(1).get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the invite hub", () -> hub() instanceof InviteFragment);
		assertEquals(1, appRequestsTo("100002").length());
		assertEquals(1, appRequestsTo("100005").length());
	}

	/**
	 * Job 20 (notes/jobs.md §9 S3): 51 friends go out as a batch of 50 and a batch of 1, each in its
	 * own dialog. Sending the second while cancelling the first must leave exactly the 50 uninvited
	 * friends in the list.
	 */
	@Test
	public void eachRequestDialogSettlesItsOwnBatch() throws Exception {
		Path data = manyFriendsData();
		System.setProperty("stub.data", data.toString());
		try {
			StubServer.reset();
			ListView list = openSlambookFriends();
			assertEquals(51, list.getAdapter().getCount());
			assertEquals("Friend 49", ((Friends) list.getAdapter().getItem(50)).getName());
			tabView().findViewById(R.id.header_buttons).performClick();
			tabView().findViewById(R.id.btnInviteFriends).performClick();
			List<AlertDialog> batches = waitForRequestDialogs(2);
			batches.get(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			batches.get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor("the sent batch", () -> appRequestsTo("200049").length() == 1 && list.getAdapter().getCount() != 51);
			assertEquals(50, list.getAdapter().getCount());
			for (int i = 0; i < 50; i++) {
				assertTrue(!"Friend 49".equals(((Friends) list.getAdapter().getItem(i)).getName()));
				// select-all stays on, so the friends left stay selected
				assertTrue(((Friends) list.getAdapter().getItem(i)).isSelected());
			}
			assertEquals(0, appRequestsTo("200001").length());
		} finally {
			System.clearProperty("stub.data");
			StubServer.reset();
			for (File f : new File[] {data.resolve("feeds").toFile(), data.toFile()}) {
				for (File inside : f.listFiles()) {
					inside.delete();
				}
			}
			data.toFile().delete();
		}
	}

	/** Job 21: the phone's contacts with an email (not the user's own), searched and ticked, get email requests. */
	@Test
	public void inviteSearchedContactByEmail() throws Exception {
		ListView list = openEmailInvite();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Ravi Shah", ((EMAILContacts) list.getAdapter().getItem(0)).getName());
		assertEquals("zoe@example.com", ((EMAILContacts) list.getAdapter().getItem(1)).getEmail());
		search("zo");
		waitFor("the search result", () -> list.getAdapter().getCount() == 1);
		clickRow(list, 0);
		tabView().findViewById(R.id.btnInviteFriends).performClick();
		waitFor("the send", () -> "invites sent successfully!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(hub() instanceof InviteFragment);
		assertEquals(1, emailRequestSenders("zoe@example.com").length());
		assertEquals(1, emailRequestSenders("zoe@example.com").getJSONObject(0).getInt("user_id"));
		assertEquals(0, emailRequestSenders("ravi@example.com").length());
	}

	/** Job 21: Invite with nobody ticked gives the message; select all sends to every contact, once the server confirms it. */
	@Test
	public void selectAllContactsOrNone() throws Exception {
		openEmailInvite();
		tabView().findViewById(R.id.btnInviteFriends).performClick();
		waitForDialog(str(R.string.val_select_atleast_one_friend)).dismiss();
		assertEquals(0, emailRequestSenders("zoe@example.com").length());

		tabView().findViewById(R.id.header_buttons).performClick();
		nextAnswerEmpty("/niche_ws/v2/sendemail.php");
		tabView().findViewById(R.id.btnInviteFriends).performClick();
		waitForDialog(str(R.string.msg_try_again)).dismiss();
		assertTrue(hub() instanceof EmailInviteFragment);
		tabView().findViewById(R.id.btnInviteFriends).performClick();
		waitFor("the send", () -> "invites sent successfully!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, emailRequestSenders("zoe@example.com").length());
		assertEquals(1, emailRequestSenders("ravi@example.com").length());
	}

	/**
	 * Job 21 from the welcome flow's invite page: the list opens in the invite holder, Later goes
	 * back to the hub, turning the phone starts the page again at the hub, and a send goes on to
	 * the dashboard.
	 */
	@Test
	public void emailInviteFromWelcomeOpensDashboard() throws Exception {
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		logIn(1, "", "Dana", "Kim", "dana@example.com");
		SelectFriendsViewPager welcome = launch(SelectFriendsViewPager.class);
		welcome.viewPager.setCurrentItem(1);
		// Later goes back to the hub
		openEmailListOnWelcomeHub(welcome).findViewById(R.id.btnLater).performClick();
		openEmailListOnWelcomeHub(welcome);

		final SelectFriendsViewPager turned = recreate(welcome);
		View list = openEmailListOnWelcomeHub(turned);
		list.findViewById(R.id.header_buttons).performClick();
		list.findViewById(R.id.btnInviteFriends).performClick();
		waitFor("the dashboard", () -> turned.isFinishing());
		follow(turned, DashBoardActivity.class);
		assertEquals(1, emailRequestSenders("ravi@example.com").length());
	}

	// ------------------------------------------------------------------------------------ screens

	/** Taps Email on the welcome invite hub and gives back the holder's email list once the contacts are read. */
	private static View openEmailListOnWelcomeHub(SelectFriendsViewPager welcome) {
		final FragmentManager fm = welcome.getSupportFragmentManager();
		waitFor("the invite hub", () -> shownIn(fm, R.id.framelayout_wrapper) instanceof InviteFragment
				&& shownIn(fm, R.id.framelayout_wrapper).getView() != null);
		shownIn(fm, R.id.framelayout_wrapper).getView().findViewById(R.id.btnEmailInvite).performClick();
		waitFor("the contacts", () -> shownIn(fm, R.id.editQuestionHolder) instanceof EmailInviteFragment
				&& ((ListView) shownIn(fm, R.id.editQuestionHolder).getView().findViewById(R.id.lvContactList)).getAdapter() != null);
		return shownIn(fm, R.id.editQuestionHolder).getView();
	}

	/** The dashboard's Invite tab, for the user already stored. */
	private View openInviteHub() {
		dashboard = launch(DashBoardActivity.class);
		dashboard.findViewById(R.id.ivInviteFriends).performClick();
		waitFor("the invite hub", () -> hub() instanceof InviteFragment && hub().getView() != null);
		return hub().getView();
	}

	private Fragment hub() {
		return dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout);
	}

	private View tabView() {
		return hub().getView();
	}

	/** Asha signs up through the server, opens Slambook friends and connects to Facebook there. */
	private ListView openSlambookFriends() throws Exception {
		openSlambookFriendsHub();
		View connect = tabView().findViewById(R.id.connectButton);
		assertEquals(View.VISIBLE, tabView().findViewById(R.id.llFbLogin).getVisibility());
		connect.performClick();
		final ListView list = (ListView) tabView().findViewById(R.id.frinedsList);
		waitFor("the friends", () -> list.getAdapter() != null);
		return list;
	}

	/** Asha signs up through the server and opens Slambook friends, not yet connected to Facebook. */
	private void openSlambookFriendsHub() throws Exception {
		JSONObject res = call(RestApi.registerViaFbAndGoogle("Asha", "Rao", "asha@example.com", "100001", "", "", "android", "1"));
		int asha = res.getJSONObject("data").getInt("user_id");
		logIn(asha, "100001", "Asha", "Rao", "asha@example.com");
		System.setProperty("facebook.user", "100001");
		openInviteHub().findViewById(R.id.btnSlambookFriends).performClick();
		waitFor("Slambook friends", () -> hub() instanceof SlambookFriendsTab && hub().getView() != null);
	}

	/** Dana (user 1) opens Email on the Invite hub, with the contacts of FakeContacts on the phone. */
	private ListView openEmailInvite() {
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		logIn(1, "", "Dana", "Kim", "dana@example.com");
		openInviteHub().findViewById(R.id.btnEmailInvite).performClick();
		waitFor("Invite by email", () -> hub() instanceof EmailInviteFragment && hub().getView() != null);
		final ListView list = (ListView) tabView().findViewById(R.id.lvContactList);
		waitFor("the contacts", () -> list.getAdapter() != null);
		return list;
	}

	/** Types in the action bar's search field. */
	private void search(String text) {
		Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.my_awesome_toolbar);
		waitFor("the search item", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
		SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
		search.setQuery(text, false);
	}

	/** The Facebook request dialogs on screen, in the order they opened. */
	private static List<AlertDialog> requestDialogs() {
		List<AlertDialog> found = new ArrayList<AlertDialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && contains(d.getWindow().getDecorView(), "invites you to feel SlamBook")) {
				found.add((AlertDialog) d);
			}
		}
		return found;
	}

	private static List<AlertDialog> waitForRequestDialogs(int count) {
		waitFor(count + " request dialogs", () -> requestDialogs().size() == count);
		return requestDialogs();
	}

	// ------------------------------------------------------------------------------------ server

	/** The app requests Facebook holds for that user. */
	private static JSONArray appRequestsTo(String facebookId) throws Exception {
		return call("http://graph.example/me/apprequests?access_token=" + facebookId).getJSONArray("data");
	}

	/** Senders of the email requests pending for the address. */
	private static JSONArray emailRequestSenders(String email) throws Exception {
		JSONObject res = call(RestApi.getEmailRequests(email));
		return res.getInt("errorcode") == 0 ? res.getJSONArray("data") : new JSONArray();
	}

	/** The seed data plus 49 more Facebook friends of Asha who use the app (Friend 01 to Friend 49). */
	private static Path manyFriendsData() throws Exception {
		Path seed = new File("stubs/stubserver/data").toPath();
		Path dir = Files.createTempDirectory("stubdata");
		Files.createDirectories(dir.resolve("feeds"));
		for (String name : new String[] {"questions.json", "feeds.json", "picture.png", "feeds/wow.png", "feeds/welcome.png", "feeds/questions.png"}) {
			Files.copy(seed.resolve(name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
		JSONObject users = new JSONObject(new String(Files.readAllBytes(seed.resolve("users.json")), StandardCharsets.UTF_8));
		JSONObject fbUsers = new JSONObject(new String(Files.readAllBytes(seed.resolve("fb_users.json")), StandardCharsets.UTF_8));
		JSONObject asha = fbUsers.getJSONArray("users").getJSONObject(0);
		for (int i = 1; i <= 49; i++) {
			String id = String.valueOf(200000 + i);
			String last = String.format("%02d", i);
			fbUsers.getJSONArray("users").put(new JSONObject().put("id", id).put("first_name", "Friend").put("last_name", last));
			asha.getJSONArray("friends").put(id);
			users.getJSONArray("users").put(new JSONObject().put("user_id", 100 + i).put("first_name", "Friend").put("last_name", last)
					.put("email", "").put("password", "").put("fb_id", id).put("user_questions", new JSONArray().put(1).put(14)));
		}
		Files.write(dir.resolve("users.json"), users.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("fb_users.json"), fbUsers.toString().getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/**
	 * The phone's contacts, answered as the contacts provider answers the app's two queries: the
	 * contacts, and the email rows of one contact (selection "contact_id = ?").
	 */
	public static class FakeContacts extends ContentProvider {

		// contact id, name, email (null: a contact without one)
		private static final String[][] ROWS = {
				{"1", "Zoe Grant", "zoe@example.com"},
				{"2", "Ravi Shah", "ravi@example.com"},
				{"3", "Omar Ali", null},
				{"4", "Dana Kim", "dana@example.com"},
				{"5", "Ravi Shah", "ravi@example.com"},
		};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
				for (String[] row : ROWS) {
					contacts.addRow(new Object[] {row[0], row[1]});
				}
				return contacts;
			}
			if (uri.equals(Email.CONTENT_URI)) {
				MatrixCursor emails = new MatrixCursor(new String[] {Email.CONTACT_ID, Email.DISPLAY_NAME, Email.DATA});
				for (String[] row : ROWS) {
					if (row[2] != null && (args == null || row[0].equals(args[0]))) {
						emails.addRow(new Object[] {row[0], row[1], row[2]});
					}
				}
				return emails;
			}
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}
}
