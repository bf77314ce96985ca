/*
 * Tests the Requests tab and the RequestDetail screen on which a user answers a friend's slam,
 * against the stub server and a stub Facebook graph. Requests come from two sources: Facebook app
 * requests posted to the graph by facebookRequest or by the app's dialog, and email requests sent
 * through RestApi.sendEmail. requestRows opens the tab and waits for an exact row count, openSlam
 * waits for the five question pages, and page and next move through the pager. Where a test stops
 * StubServer, it restarts it in finally so later tests have a server. After the UI steps, the
 * tests check stored answers and removed requests through call.
 */
package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bralevia.common.CommonClass;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.RestApi;
import com.bralevia.slam.book.tabs.RequestTab;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

/** Jobs 17-18: the pending requests, and filling in a friend's slam from one of them. */
public class RequestJobsTest extends AppTestBase {

	/**
	 * The question text is also the tag of its answer view, so it finds page 0 and shows that the
	 * questions have loaded.
	 */
	private static final String NICKNAME = "What is your nickname?";

	@Test
	public void requestsTabShowsOneRowPerFacebookSenderAndTheEmailRequestsAndTheBadgeCountsThem() throws Exception {
		// A third user is registered with Facebook id 100001, and that user's server id becomes
		// the request's sender_id.
		String asha = call(RestApi.registerViaFbAndGoogle("Asha", "Rao", "asha@example.com", "100001", "", "", "android",
				"1")).getJSONObject("data").getString("user_id");
		facebookRequest("100001", "100002", asha);
		// The same sender's two identical requests must collapse into a single row.
		facebookRequest("100001", "100002", asha);
		assertEquals(0, call(RestApi.sendEmail("1", "Dana Kim", "ben@example.com")).getInt("errorcode"));
		signInToFacebook("100002");
		DashBoardActivity dash = dashboardOf(2, "100002", "Ben", "Cole", "ben@example.com");

		final TextView badge = (TextView) dash.findViewById(R.id.tvBadge);
		waitFor("the requests badge", () -> badge.getVisibility() == View.VISIBLE);
		// The badge counts senders, not requests: one Facebook sender plus one email sender gives
		// 2, although three requests were sent.
		assertEquals("2", badge.getText().toString());

		// Four rows: for each source, a header followed by one sender row. Opening the tab also
		// hides the badge.
		LinearLayout rows = requestRows(dash, 4);
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals("SlamRequests via Facebook", text(rows.getChildAt(0), R.id.tvCellName));
		assertEquals("Asha Rao", text(rows.getChildAt(1), R.id.tv_title));
		assertEquals("SlamRequests via Email", text(rows.getChildAt(2), R.id.tvCellName));
		assertEquals("Dana Kim", text(rows.getChildAt(3), R.id.tv_title));
	}

	@Test
	public void requestsTabSaysWhenNothingIsPendingAndWithoutFacebookListsEmailRequestsOnly() throws Exception {
		signInToFacebook("100002");
		DashBoardActivity ben = dashboardOf(2, "100002", "Ben", "Cole", "ben@example.com");
		ben.findViewById(R.id.llReqContainer).performClick();
		final TextView hint = (TextView) screen(ben, RequestTab.class).getView().findViewById(R.id.messageText);
		waitFor("the no-requests hint", () -> hint.getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.msg_no_requests_found), hint.getText().toString());
		assertEquals(0, ((ViewGroup) screen(ben, RequestTab.class).getView().findViewById(R.id.llContainer))
				.getChildCount());

		// With the Facebook session closed and cleared, the next dashboard can only list email
		// requests.
		Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
		assertEquals(0, call(RestApi.sendEmail("2", "Ben Cole", "dana@example.com")).getInt("errorcode"));
		DashBoardActivity dana = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		// Two rows: the email header and its one sender.
		LinearLayout rows = requestRows(dana, 2);
		assertEquals("SlamRequests via Email", text(rows.getChildAt(0), R.id.tvCellName));
		assertEquals("Ben Cole", text(rows.getChildAt(1), R.id.tv_title));
	}

	@Test
	public void fillingAnEmailRequestAnswersEveryKindUploadsThePhotoAndRemovesTheRequest() throws Exception {
		assertEquals(0, call(RestApi.sendEmail("2", "Ben Cole", "dana@example.com")).getInt("errorcode"));
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		LinearLayout rows = requestRows(dash, 2);
		rows.getChildAt(1).performClick();
		RequestDetail slam = openSlam(dash);
		View screen = slam.getView();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);

		// the first time, three hints point at Next, Previous and Submit; Next puts them away for good
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		ViewGroup hints = (ViewGroup) screen.findViewById(R.id.tooltip_container);
		assertEquals(3, hints.getChildCount());
		assertTrue(contains(hints, "Next Question") && contains(hints, "Previous Question")
				&& contains(hints, "Save/Submit Slam"));

		((EditText) page(pager, NICKNAME)).setText("Dee");
		// The first Next hides the hints and records them as seen, which getFirstTimeReqDetail
		// then reports as false.
		next(screen);
		assertEquals(0, hints.getChildCount());
		assertFalse(CommonClass.getFirstTimeReqDetail(dash));
		((EditText) page(pager, "What do you like most about me?")).setText("Your laugh");
		next(screen);
		((RatingBar) page(pager, "Rate my sense of humour")).setRating(4);
		// Page 3 holds several ratings, each found through its label's tag.
		next(screen);
		((RatingBar) page(pager, "Cooking")).setRating(3);
		((RatingBar) page(pager, "Singing")).setRating(5);
		((RatingBar) page(pager, "Dancing")).setRating(1);
		next(screen);
		// Four Next taps from page 0 reach page 4, the last question.
		assertEquals(4, pager.getCurrentItem());

		// the photo: picked from the gallery, shown, and uploaded under the picked file's name
		final ImageView photo = (ImageView) page(pager, "Share a picture of yourself");
		photo.performClick();
		// Tapping the photo starts a gallery pick for a result; the test checks that intent, then
		// answers it with a file URI.
		ShadowActivity.IntentForResult pick = shadowOf(dash).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// The file is real so the app can read the picked image from its URI.
		File picked = new File(Files.createTempDirectory("gallery").toFile(), "me.png");
		Files.copy(new File("stubs/stubserver/data/picture.png").toPath(), picked.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		shadowOf(dash).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The picked me.png is stored as me.jpg, and a 200 from that URL shows the upload
		// finished.
		waitFor("the photo uploaded", () -> status("http://photos.example/ws/uploadedimages/me.jpg") == 200);

		screen.findViewById(R.id.fabSubmitAnswer).performClick();
		waitFor("the answers sent", () -> str(R.string.msg_sent_succesfully).equals(ShadowToast.getTextOfLatestToast()));
		// After a successful send the app goes back to the Requests tab, which reloads with no
		// rows.
		View requests = screen(dash, RequestTab.class).getView();
		final TextView hint = (TextView) requests.findViewById(R.id.messageText);
		waitFor("the requests list again", () -> hint.getVisibility() == View.VISIBLE);
		assertEquals(0, ((ViewGroup) requests.findViewById(R.id.llContainer)).getChildCount());

		// This is the code the other sending test also waits for once the request is gone.
		assertEquals(101, call(RestApi.getEmailRequests("dana@example.com")).getInt("errorcode"));
		JSONArray saved = call(RestApi.getMySlambookDetail("1", "2", "1")).getJSONArray("data");
		assertEquals(5, saved.length());
		assertEquals("Dee", saved.getJSONObject(0).getString("answer"));
		assertEquals("Your laugh", saved.getJSONObject(1).getString("answer"));
		// A single rating is stored as float text, e.g. 4 becomes "4.0", and the three ratings of
		// page 3 are joined with commas in label order.
		assertEquals("4.0", saved.getJSONObject(2).getString("answer"));
		assertEquals("3.0,5.0,1.0", saved.getJSONObject(3).getString("answer"));
		assertEquals("me.jpg", saved.getJSONObject(4).getString("answer"));
	}

	@Test
	public void slamHintsShowOnlyUntilTouchedAndTheArrowsStopAtTheEnds() throws Exception {
		assertEquals(0, call(RestApi.sendEmail("2", "Ben Cole", "dana@example.com")).getInt("errorcode"));
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		requestRows(dash, 2).getChildAt(1).performClick();
		View screen = openSlam(dash).getView();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		ViewGroup hints = (ViewGroup) screen.findViewById(R.id.tooltip_container);
		assertEquals(3, hints.getChildCount());

		// Previous on the first page stays there, and puts the hints away
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.ivPrevious).getVisibility());
		// performClick works on an invisible view, so this checks that Previous on page 0 keeps
		// the page and still clears the hints.
		screen.findViewById(R.id.ivPrevious).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(0, hints.getChildCount());
		// Five taps from page 0 stop at page 4: the last tap changes nothing, and Next is hidden
		// there.
		for (int i = 0; i < 5; i++) {
			next(screen);
		}
		assertEquals(4, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.ivnext).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ivPrevious).getVisibility());

		// back on the list and in again: no more hints
		dash.onBackPressed();
		requestRows(dash, 2).getChildAt(1).performClick();
		screen = openSlam(dash).getView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.tooltip_container)).getChildCount());
	}

	@Test
	public void sendingWhenTheServerCannotBeReachedSaysSoAndStaysOnTheSlam() throws Exception {
		assertEquals(0, call(RestApi.sendEmail("2", "Ben Cole", "dana@example.com")).getInt("errorcode"));
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		RequestDetail slam = openBensSlamAndTypeNickname(dash);

		// an empty answer is no confirmation either
		nextAnswerEmpty("/niche_ws/v2/useranswers.php");
		// The empty response must be reported with the try-again dialog, and the test stays on the
		// slam.
		slam.getView().findViewById(R.id.fabSubmitAnswer).performClick();
		waitForDialog(str(R.string.msg_try_again)).dismiss();

		// With the server stopped, the send ends in the timeout message.
		StubServer.stop();
		try {
			slam.getView().findViewById(R.id.fabSubmitAnswer).performClick();
			waitForDialog(str(R.string.msg_request_timeout));
		} finally {
			StubServer.start();
		}
		assertFalse(str(R.string.msg_sent_succesfully).equals(ShadowToast.getTextOfLatestToast()));
		// The same RequestDetail instance is still in the frame after both failures.
		assertTrue(dash.getSupportFragmentManager().findFragmentById(R.id.framelayout) == slam);
	}

	@Test
	public void answersSentAfterTheUserLeftTheSlamStillRemoveTheRequest() throws Exception {
		assertEquals(0, call(RestApi.sendEmail("2", "Ben Cole", "dana@example.com")).getInt("errorcode"));
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		RequestDetail slam = openBensSlamAndTypeNickname(dash);

		// Holding the response lets the test cancel the progress dialog and leave the slam before
		// the send completes.
		CountDownLatch answer = holdNextAnswer("/niche_ws/v2/useranswers.php");
		slam.getView().findViewById(R.id.fabSubmitAnswer).performClick();
		ShadowDialog.getLatestDialog().cancel();
		dash.onBackPressed();
		screen(dash, RequestTab.class);
		// The response is released only after the user has left, and the pending send must still
		// toast success and remove the request.
		answer.countDown();
		waitFor("the answers sent", () -> str(R.string.msg_sent_succesfully).equals(ShadowToast.getTextOfLatestToast()));
		// Removal is checked by polling the server, since it happens after the answers call
		// returns.
		waitFor("the request removed", () -> call(RestApi.getEmailRequests("dana@example.com")).getInt("errorcode") == 101);
		assertEquals("Dee", call(RestApi.getMySlambookDetail("1", "2", "1")).getJSONArray("data").getJSONObject(0)
				.getString("answer"));
	}

	@Test
	public void aFacebookErrorOnTheRequestsTabClosesItsLoadingDialog() throws Exception {
		signInToFacebook("100002");
		DashBoardActivity ben = dashboardOf(2, "100002", "Ben", "Cole", "ben@example.com");
		// The feed load has to end first, so any loading dialog seen afterwards belongs to the
		// Requests tab.
		waitFor("the feed", () -> !loading());
		StubServer.stop();
		try {
			ben.findViewById(R.id.llReqContainer).performClick();
			screen(ben, RequestTab.class);
			// A failed Facebook fetch must still dismiss the ProgressDialog; otherwise this wait
			// never ends.
			waitFor("the loading dialog closed", () -> !loading());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void aFacebookRequestSentByOneUserIsFilledByTheOtherAndThenGone() throws Exception {
		// Ben asks his Facebook friends through the app's request dialog, signing in to Facebook first
		System.setProperty("facebook.user", "100002");
		DashBoardActivity ben = dashboardOf(2, "100002", "Ben", "Cole", "ben@example.com");
		ben.findViewById(R.id.ivInviteFriends).performClick();
		screen(ben, InviteFragment.class).getView().findViewById(R.id.btnFbinvite).performClick();
		// The dialog's positive button sends the request, and the graph then holds exactly one
		// request for 100001 whose data carries sender_id 2.
		AlertDialog dialog = (AlertDialog) waitForDialog("Ben Cole invites you to feel SlamBook.");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(str(R.string.msg_request_sent_success));
		JSONArray ashasRequests = graph("100001", "/me/apprequests").getJSONArray("data");
		assertEquals(1, ashasRequests.length());
		assertEquals("{\"sender_id\":\"2\"}", ashasRequests.getJSONObject(0).getString("data"));
		// The Facebook session and then the app login are cleared, so the next user signs in fresh
		// on the same application.
		Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
		new LoginSlambook(RuntimeEnvironment.getApplication()).logout();

		// Asha, a friend of his, signs in with Facebook and finds the request
		System.setProperty("facebook.user", "100001");
		final MainActivity login = launch(MainActivity.class);
		login.findViewById(R.id.authButton).performClick();
		// A finished sign-in is marked by the login activity finishing.
		waitFor("Asha signed in", () -> login.isFinishing());
		LoginSlambook asha = new LoginSlambook(RuntimeEnvironment.getApplication());
		assertTrue(asha.isLoggedIn());
		DashBoardActivity dash = launch(DashBoardActivity.class);
		LinearLayout rows = requestRows(dash, 2);
		assertEquals("Ben Cole", text(rows.getChildAt(1), R.id.tv_title));

		rows.getChildAt(1).performClick();
		RequestDetail slam = openSlam(dash);
		((EditText) page((ViewPager) slam.getView().findViewById(R.id.pager), NICKNAME)).setText("Ash");
		slam.getView().findViewById(R.id.fabSubmitAnswer).performClick();
		waitFor("the answers sent", () -> str(R.string.msg_sent_succesfully).equals(ShadowToast.getTextOfLatestToast()));
		screen(dash, RequestTab.class);
		// Sending the answers deletes the Facebook request on the graph, which is polled until no
		// request remains.
		waitFor("the request deleted", () -> graph("100001", "/me/apprequests").getJSONArray("data").length() == 0);

		// The filler's server id comes from the login just made, and the slam read is that of user
		// 2.
		JSONArray bensSlam = call(RestApi.getMySlambookDetail(String.valueOf(asha.getUserId()), "2", "1"))
				.getJSONArray("data");
		assertEquals("Ash", bensSlam.getJSONObject(0).getString("answer"));
		dash.findViewById(R.id.llReqContainer).performClick();
		final TextView hint = (TextView) screen(dash, RequestTab.class).getView().findViewById(R.id.messageText);
		waitFor("the no-requests hint", () -> hint.getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.msg_no_requests_found), hint.getText().toString());
	}

	// ------------------------------------------------------------------------------------ helpers

	/** Whether a loading dialog is on screen. */
	private static boolean loading() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only a ProgressDialog that is still showing counts as loading; alerts and closed
			// dialogs are ignored.
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** A Facebook app request from one Facebook user to another, sent to the graph as the request dialog sends it. */
	private static void facebookRequest(String from, String to, String senderId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://graph.example/me/apprequests").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// data holds the sender's server id as URL-encoded JSON, which the graph returns
		// unchanged, as the Facebook request test checks.
		out.write(("access_token=" + from + "&to=" + to + "&message=Fill+my+slam&data="
				+ URLEncoder.encode("{\"sender_id\":\"" + senderId + "\"}", "UTF-8")).getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
	}

	private static JSONObject graph(String accessToken, String path) throws Exception {
		// The access token selects the Facebook user on the stub graph, just as facebookRequest
		// sends the sender's id as its token.
		return call("http://graph.example" + path + "?access_token=" + accessToken);
	}

	private static int status(String url) throws Exception {
		// getResponseCode connects and returns the status, e.g. 200 once an uploaded file can be
		// fetched.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	/** Opens the Requests tab and waits for its rows: section headers and one row per sender. */
	private static LinearLayout requestRows(DashBoardActivity dash, final int count) {
		dash.findViewById(R.id.llReqContainer).performClick();
		final LinearLayout rows = (LinearLayout) screen(dash, RequestTab.class).getView().findViewById(R.id.llContainer);
		// The wait is for an exact count, so a partly loaded tab with fewer rows does not pass.
		waitFor(count + " request rows", () -> rows.getChildCount() == count);
		return rows;
	}

	/** Opens the slam of Ben's email request from the Requests tab and types Dana's nickname on it. */
	private static RequestDetail openBensSlamAndTypeNickname(DashBoardActivity dash) {
		requestRows(dash, 2).getChildAt(1).performClick();
		RequestDetail slam = openSlam(dash);
		((EditText) page((ViewPager) slam.getView().findViewById(R.id.pager), NICKNAME)).setText("Dee");
		return slam;
	}

	/** Waits for the slam's questions (userquestions.php) to become pages. */
	private static RequestDetail openSlam(DashBoardActivity dash) {
		final RequestDetail slam = (RequestDetail) screen(dash, RequestDetail.class);
		final ViewPager pager = (ViewPager) slam.getView().findViewById(R.id.pager);
		// Five pages plus a present nickname view mean the questions have arrived and page 0 has
		// been built.
		waitFor("the questions", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5
				&& pager.findViewWithTag(NICKNAME) != null);
		return slam;
	}

	/** The answer view of the question (or multi-rating label) on a page the pager holds. */
	private static View page(final ViewPager pager, final String tag) {
		// findViewWithTag searches every page the pager keeps attached, not only the current one.
		waitFor("the page of " + tag, () -> pager.findViewWithTag(tag) != null);
		return pager.findViewWithTag(tag);
	}

	private static void next(View screen) {
		screen.findViewById(R.id.ivnext).performClick();
		// Idling makes sure the page change and any hint removal have run before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
