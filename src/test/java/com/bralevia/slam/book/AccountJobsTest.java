/*
 * Drives the account screens end to end under Robolectric against the seeded server AppTestBase
 * starts before each test. Each test clicks the real buttons, idles the main looper until the
 * screen finishes or a dialog shows, then checks the next started activity and what LoginSlambook
 * stored. Invalid forms are caught on the device, so they must leave no dialog and no started
 * activity. Logout needs an open Facebook session, opened first with the facebook.user property
 * naming the id. The helpers at the end type into fields, clear old errors and read errors back.
 */
package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.bralevia.common.LoginSlambook;
import com.bralevia.common.RestApi;
import com.bralevia.slam.book.tabs.FeedTab;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Jobs 2 (register by email), 3 (log in by email), 4 (forgot password) and 22 (log out). */
public class AccountJobsTest extends AppTestBase {

	@Test
	public void registerByEmailStoresUserAndOpensWelcome() throws Exception {
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.tvRegister).performClick();
		// follow fails unless the login screen just started RegisterActivity, then launches it
		// from that very intent.
		final RegisterActivity register = follow(main, RegisterActivity.class);
		fillRegistration(register, "Gia", "Ray", "gia@example.com", "gia123", "gia123");
		register.findViewById(R.id.btnRegister).performClick();
		// The request runs off the main thread, so the test idles the looper until the screen
		// finishes; waitFor gives up after 20 seconds.
		waitFor("registration", new Callable<Boolean>() {
			public Boolean call() {
				return register.isFinishing();
			}
		});

		assertEquals(ActivityWelcome.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		// Registering also finishes the login screen behind it.
		assertTrue(main.isFinishing());
		LoginSlambook user = new LoginSlambook(register);
		assertTrue(user.isLoggedIn());
		assertEquals("gia@example.com", user.getUserEmail());
		assertEquals("Gia", user.getUserFirstName());
		assertEquals("email", user.getLoginType());
		// the server keeps the account: its password now logs in as the same user
		JSONObject login = call(RestApi.login("gia@example.com", "gia123", "1", "android").toString());
		// Logging in over HTTP with the new password gives errorcode 0 and the same user_id as
		// stored on the device.
		assertEquals(0, login.getInt("errorcode"));
		assertEquals(user.getUserId(), login.getJSONObject("data").getInt("user_id"));
	}

	@Test
	public void registerChecksFieldsAndRefusesRegisteredEmail() {
		RegisterActivity register = launch(RegisterActivity.class);
		// An empty form sets an error on each of four fields at once, not only on the first.
		register.findViewById(R.id.btnRegister).performClick();
		assertError(register, R.id.etFName, R.string.first_name_blank);
		assertError(register, R.id.etLName, R.string.last_name_blank);
		assertError(register, R.id.etEMail, R.string.invalid_email);
		assertError(register, R.id.etPassword, R.string.msg_invalid_password_length);

		// fillRegistration clears earlier errors, so this check sees only the error from this
		// click.
		fillRegistration(register, "Gia", "Ray", "gia.example.com", "gia123", "gia123");
		register.findViewById(R.id.btnRegister).performClick();
		assertError(register, R.id.etEMail, R.string.invalid_email);

		fillRegistration(register, "Gia", "Ray", "gia@example.com", "gia123", "gia124");
		register.findViewById(R.id.btnRegister).performClick();
		assertError(register, R.id.etConfPass, R.string.password_mismatch);

		// A two-character password fails the length rule even though both entries match.
		fillRegistration(register, "Gia", "Ray", "gia@example.com", "gi", "gi");
		register.findViewById(R.id.btnRegister).performClick();
		assertError(register, R.id.etPassword, R.string.msg_invalid_password_length);

		// none of these went to the server
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The looper was idled first, so a dialog posted late would still show up here.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(register).getNextStartedActivity());

		// Both emails are already taken on the seeded server, one by an email account and one by a
		// Facebook account, and each gets its own message.
		fillRegistration(register, "Dana", "Kim", "dana@example.com", "abc123", "abc123");
		register.findViewById(R.id.btnRegister).performClick();
		waitForDialog(str(R.string.msg_already_registered_email));
		fillRegistration(register, "Ben", "Cole", "ben@example.com", "abc123", "abc123");
		register.findViewById(R.id.btnRegister).performClick();
		waitForDialog(str(R.string.msg_already_registered_fb));

		// After the refusals the screen stays open and no user is stored.
		assertFalse(register.isFinishing());
		assertFalse(new LoginSlambook(register).isLoggedIn());
	}

	@Test
	public void emailLoginOpensDashboardOnFeed() throws Exception {
		final String[] sent = new String[1];
		// Only the next request to this path goes through the lambda. It records the method and
		// URI and then passes the exchange to a new StubServer, so the login still gets its usual
		// answer.
		nextRequest("/niche_ws/v2/login.php", exchange -> {
			sent[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			new StubServer().handle(exchange);
		});
		final MainActivity main = launch(MainActivity.class);
		type(main, R.id.etLoginEmail, "dana@example.com");
		type(main, R.id.etLoginPassword, "dana123");
		// On this screen the login button has the id btnRegister.
		main.findViewById(R.id.btnRegister).performClick();
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		});

		// the password goes in the request's body, not in its address
		assertEquals("POST /niche_ws/v2/login.php", sent[0]);
		// The dashboard opens with the feed tab in its frame container.
		DashBoardActivity dashboard = follow(main, DashBoardActivity.class);
		assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof FeedTab);
		LoginSlambook user = new LoginSlambook(dashboard);
		// The stored id is the one the seeded server holds for this account.
		assertEquals(1, user.getUserId());
		assertEquals("Dana", user.getUserFirstName());
		assertEquals("Kim", user.getUserLastName());
		assertEquals("dana@example.com", user.getUserEmail());
		assertEquals("email", user.getLoginType());
	}

	@Test
	public void emailLoginChecksInputAndRefusesWrongPassword() {
		MainActivity main = launch(MainActivity.class);
		EditText password = (EditText) main.findViewById(R.id.etLoginPassword);

		// The address has no dot after the @, so it fails locally with an error on the field.
		type(main, R.id.etLoginEmail, "dana@example");
		type(main, R.id.etLoginPassword, "dana123");
		main.findViewById(R.id.btnRegister).performClick();
		assertError(main, R.id.etLoginEmail, R.string.invalid_email);

		type(main, R.id.etLoginEmail, "dana@example.com");
		type(main, R.id.etLoginPassword, "da");
		main.findViewById(R.id.btnRegister).performClick();
		// A short password is reported by a toast, not a field error, and the field is emptied.
		assertEquals(str(R.string.msg_invalid_password_length), ShadowToast.getTextOfLatestToast());
		assertEquals("", password.getText().toString());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// No dialog means the request was never sent.
		assertNull(ShadowDialog.getLatestDialog());

		// A well-formed but wrong password does reach the server, whose refusal shows a dialog
		// while nothing is stored.
		type(main, R.id.etLoginPassword, "eli123");
		main.findViewById(R.id.btnRegister).performClick();
		waitForDialog(str(R.string.msg_invalid_email_pass));
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(new LoginSlambook(main).isLoggedIn());
	}

	@Test
	public void forgotPasswordReportsMailSent() {
		MainActivity main = launch(MainActivity.class);
		// The address is known to the seeded server, which reports the reset mail as sent.
		submitForgotPassword(main, "eli@example.com");
		waitForDialog(str(R.string.msg_forgot_pass_success));
	}

	@Test
	public void forgotPasswordChecksEmailAndReportsUnknownOne() {
		MainActivity main = launch(MainActivity.class);
		AlertDialog dialog = submitForgotPassword(main, "eli@example");
		// A malformed address is refused by a toast before any request, and the dialog stays up.
		assertEquals(str(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		assertTrue("the dialog stays open to correct the email", dialog.isShowing());

		// A valid but unknown address gets the failure message from the server.
		submitForgotPassword(main, "nobody@example.com");
		waitForDialog(str(R.string.msg_forgot_pass_fail));
	}

	@Test
	public void logoutAsksThenClearsUserAndFacebookSession() {
		// Stores a Facebook-type user that logout must wipe.
		new LoginSlambook(RuntimeEnvironment.getApplication()).setUser(2, "100002", "", "Ben", "Cole", "ben@example.com", "1,2,9,10,14", "fb");
		// As in signInToFacebook, the property names the Facebook id the session opens as.
		System.setProperty("facebook.user", "100002");
		final Session session = new Session(RuntimeEnvironment.getApplication());
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(null));
		// The session opens asynchronously, so the dashboard is launched only after it reports
		// opened.
		waitFor("Facebook session", new Callable<Boolean>() {
			public Boolean call() {
				return session.isOpened();
			}
		});
		DashBoardActivity dashboard = launch(DashBoardActivity.class);

		dashboard.findViewById(R.id.ivLogOut).performClick();
		// Logout asks first; the negative button must leave the user, the session and the
		// dashboard untouched.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure want to logout ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(new LoginSlambook(dashboard).isLoggedIn());
		assertTrue(session.isOpened());
		assertFalse(dashboard.isFinishing());

		dashboard.findViewById(R.id.ivLogOut).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// Confirming starts the login screen and finishes the dashboard.
		Intent next = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(dashboard.isFinishing());
		LoginSlambook user = new LoginSlambook(dashboard);
		// Every stored user field is blanked, not only the logged-in flag.
		assertFalse(user.isLoggedIn());
		assertEquals("", user.getFacebookId());
		assertEquals("", user.getUserEmail());
		assertEquals("", user.getUserFirstName());
		assertFalse(session.isOpened());
		assertNull(Session.getActiveSession());
		// No active session and no token cache left to reopen one from.
		assertNull(Session.openActiveSessionFromCache(dashboard));
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Sets all five fields, then clears their errors so a later assertError cannot see one left by
	 * an earlier click.
	 */
	private static void fillRegistration(Activity register, String first, String last, String email, String pass, String confirm) {
		type(register, R.id.etFName, first);
		type(register, R.id.etLName, last);
		type(register, R.id.etEMail, email);
		type(register, R.id.etPassword, pass);
		type(register, R.id.etConfPass, confirm);
		for (int id : new int[] { R.id.etFName, R.id.etLName, R.id.etEMail, R.id.etPassword, R.id.etConfPass }) {
			((EditText) register.findViewById(id)).setError(null);
		}
	}

	/**
	 * A field with no error gives null, which fails against the expected message text.
	 */
	private static void assertError(Activity activity, int id, int message) {
		CharSequence error = ((EditText) activity.findViewById(id)).getError();
		assertEquals(str(message), error == null ? null : error.toString());
	}

	/** Opens the Forgot password dialog, types the email and presses OK. */
	private static AlertDialog submitForgotPassword(MainActivity main, String email) {
		// The dialog is posted, so the looper is idled before fetching the latest alert dialog.
		main.findViewById(R.id.tvForgotPass).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.getWindow().getDecorView().findViewWithTag("email")).setText(email);
		// Returns the dialog so callers can check whether it stayed open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}
}
