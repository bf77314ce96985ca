/*
 * Drives the help screen's Next button twice using AppTestBase helpers. With no stored login, the
 * first click reaches the login page and clears the first-time flag, and the second opens
 * MainActivity and finishes help. After logIn, the second click starts DashBoardActivity instead.
 */
package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.bralevia.common.CommonClass;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void launcherShowsHelpThenLoginScreenWhenLoggedOut() {
		HelpActivity help = launch(HelpActivity.class);
		Button next = (Button) help.findViewById(R.id.btnNext);
		next.performClick();
		assertEquals(str(R.string.login), next.getText().toString());
		assertFalse(CommonClass.getFirstTimeUser(help));
		next.performClick();
		follow(help, MainActivity.class);
		assertTrue(help.isFinishing());
	}

	@Test
	public void loggedInUserGoesToDashboard() {
		logIn(5, "", "A", "B", "a@b.c");
		HelpActivity help = launch(HelpActivity.class);
		Button next = (Button) help.findViewById(R.id.btnNext);
		// The first click only moves to the login page; the destination is chosen on the second.
		next.performClick();
		next.performClick();
		assertEquals(DashBoardActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}
}
