/*
 * Presses the login screen's Facebook button with the facebook.user property naming which seeded
 * Facebook id signs in, then follows the server's answer. A first login goes to the welcome flow,
 * a returning one to the dashboard, and accounts that need an email or a password get a dialog
 * whose fields are found by tag. Each check waits, through AppTestBase's looper idling, for the
 * login screen to finish or for a dialog. A refused link or email must log out completely, leaving
 * no stored user and no Facebook session to reopen.
 */
package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.bralevia.common.LoginSlambook;
import com.bralevia.common.RestApi;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Job 5: log in with Facebook from the login screen, and the server's answers that need the user. */
public class FacebookLoginTest extends AppTestBase {

	@Test
	public void firstFacebookLoginOpensWelcomeFlow() {
		MainActivity main = logInWithFacebook("100001");
		Intent next = waitForNextScreen(main);

		assertEquals(ActivityWelcome.class.getName(), next.getComponent().getClassName());
		// The welcome flow learns it is a first login through the first_time extra.
		assertTrue(next.getBooleanExtra("first_time", false));
		LoginSlambook user = new LoginSlambook(main);
		assertTrue(user.isLoggedIn());
		assertEquals("100001", user.getFacebookId());
		assertEquals("Asha", user.getUserFirstName());
		assertEquals("asha@example.com", user.getUserEmail());
		assertEquals("fb", user.getLoginType());
	}

	@Test
	public void returningFacebookUserGoesToDashboard() {
		MainActivity main = logInWithFacebook("100002");
		Intent next = waitForNextScreen(main);

		assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
		LoginSlambook user = new LoginSlambook(main);
		// A returning id maps to the user id the server already holds.
		assertEquals(2, user.getUserId());
		assertEquals("100002", user.getFacebookId());
	}

	@Test
	public void anEmptyAnswerToTheSignInAsksToTryAgain() throws Exception {
		// Only the next registration.php answer is empty. The app must ask to try again and stay
		// on the login screen.
		nextAnswerEmpty("/niche_ws/v2/registration.php");
		MainActivity main = logInWithFacebook("100002");
		waitForDialog(str(R.string.msg_try_again));
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void existingEmailAccountIsLinkedWithItsPassword() throws Exception {
		MainActivity main = logInWithFacebook("100004");
		// This Facebook id's email belongs to an email account, so the app asks for that account's
		// password, with the email filled in and locked.
		AlertDialog dialog = (AlertDialog) waitForDialog(str(R.string.msg_enter_password));
		EditText email = (EditText) dialog.getWindow().getDecorView().findViewWithTag("email");
		assertEquals("dana@example.com", email.getText().toString());
		assertFalse(email.isEnabled());
		((EditText) dialog.getWindow().getDecorView().findViewWithTag("password")).setText("dana123");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = waitForNextScreen(main);

		assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, new LoginSlambook(main).getUserId());
		// the server now signs this Facebook id in as Dana's account
		JSONObject again = call(RestApi.registerViaFbAndGoogle("Dana", "Kim", "dana@example.com", "100004", "", "",
				"android", "1"));
		// registerViaFbAndGoogle is called over HTTP here, outside the UI.
		assertEquals(0, again.getInt("errorcode"));
		assertEquals(1, again.getJSONObject("data").getInt("user_id"));
	}

	@Test
	public void linkingWithWrongPasswordLogsOut() {
		MainActivity main = logInWithFacebook("100004");
		AlertDialog dialog = (AlertDialog) waitForDialog(str(R.string.msg_enter_password));
		((EditText) dialog.getWindow().getDecorView().findViewWithTag("password")).setText("eli123");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A wrong password gets its own message, followed by a full logout.
		waitForDialog(str(R.string.msg_password_not_matched));

		assertLoggedOut(main);
	}

	@Test
	public void newUserWithoutEmailIsAskedForOne() {
		MainActivity main = logInWithFacebook("100003");
		// A new Facebook user without an email is asked for one; the typed email is stored and the
		// welcome flow opens.
		AlertDialog dialog = (AlertDialog) waitForDialog("It looks like we didn't got your email id");
		((EditText) dialog.getWindow().getDecorView().findViewWithTag("email")).setText("cara@example.com");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = waitForNextScreen(main);

		assertEquals(ActivityWelcome.class.getName(), next.getComponent().getClassName());
		LoginSlambook user = new LoginSlambook(main);
		assertTrue(user.isLoggedIn());
		assertEquals("cara@example.com", user.getUserEmail());
		assertEquals("100003", user.getFacebookId());
	}

	@Test
	public void returningUserWithoutEmailIsAskedAndAnEmailInUseIsRefused() {
		MainActivity main = logInWithFacebook("100005");
		AlertDialog dialog = (AlertDialog) waitForDialog("Hi Finn welcome back");
		((EditText) dialog.getWindow().getDecorView().findViewWithTag("email")).setText("eli@example.com");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server refuses an email held by another account.
		waitForDialog("This email id is already in use with another account");
		assertLoggedOut(main);

		// the login button works again, and an unused email signs Finn in
		main.findViewById(R.id.authButton).performClick();
		// The same prompt comes back, so the earlier logout left nothing half signed in.
		dialog = (AlertDialog) waitForDialog("Hi Finn welcome back");
		((EditText) dialog.getWindow().getDecorView().findViewWithTag("email")).setText("finn@example.com");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = waitForNextScreen(main);

		assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
		LoginSlambook user = new LoginSlambook(main);
		// The returning user keeps its existing id, now with the email it supplied.
		assertEquals(3, user.getUserId());
		assertEquals("finn@example.com", user.getUserEmail());
	}

	/** Opens the login screen and presses its Facebook button as the given Facebook user. */
	private MainActivity logInWithFacebook(String facebookId) {
		// The property must be set before the button is pressed, because the session opens as that
		// id.
		System.setProperty("facebook.user", facebookId);
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.authButton).performClick();
		return main;
	}

	private static Intent waitForNextScreen(final MainActivity main) {
		waitFor("the next screen", new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		});
		// The intent the screen started just before it finished.
		return shadowOf(main).getNextStartedActivity();
	}

	private static void assertLoggedOut(MainActivity main) {
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(new LoginSlambook(main).isLoggedIn());
		// Both null: no active session and no cached token to restore one from.
		assertNull(Session.getActiveSession());
		assertNull(Session.openActiveSessionFromCache(main));
	}
}
