/*
 * Follows a first Facebook sign-in from MainActivity through ActivityWelcome and
 * SelectFriendsViewPager to the dashboard. Each hand-off waits until the current activity is
 * finishing, then takes the started one with follow. Sign-in and server calls finish in the
 * background, so screen content is waited for rather than asserted at once. joinedNotice reads a
 * user's feed from the server through RestApi and call, to check the notifications the sign-in
 * produced.
 */
package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.bralevia.common.RestApi;
import com.bralevia.slam.book.welcome.SelectFriendsViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class WelcomeJobsTest extends AppTestBase {

	/** Job 6: a first Facebook sign-in walks the welcome pages, saves the questions, tells friends, and "Not now" opens the dashboard. */
	@Test
	public void welcomeFlowTellsFriendsSavesQuestionsAndNotNowOpensDashboard() throws Exception {
		// Session.openForRead reads this property when the auth button is clicked, so it must be
		// set first; without it the login fails.
		System.setProperty("facebook.user", "100001");
		final MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.authButton).performClick();
		waitFor("the welcome screen", () -> main.isFinishing());
		final ActivityWelcome welcome = follow(main, ActivityWelcome.class);

		ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_pager);
		assertEquals(3, pager.getAdapter().getCount());
		waitFor("the welcome pages", () -> contains(pager, "Welcome Asha Rao") && contains(pager, "Ok Asha Let's Get Started"));

		// Asha's friends Ben (user 2) and Finn (user 3) use the app: each gets a "joined" notification
		waitFor("Ben's joined notification", () -> joinedNotice("2") != null);
		assertEquals("Asha", joinedNotice("2").getString("frnd_first_name"));
		assertTrue(joinedNotice("3") != null);

		// Index 2 is the last of the three pages, the one hosting the question editor.
		pager.setCurrentItem(2);
		final View questions = shownIn(welcome.getSupportFragmentManager(), R.id.editQuestionHolder).getView();
		// Save is clicked only once the question list has its adapter.
		waitFor("the question list", () -> ((ListView) questions.findViewById(R.id.questionList)).getAdapter() != null);
		questions.findViewById(R.id.btnSave).performClick();
		waitFor("the invite step", () -> welcome.isFinishing());

		final SelectFriendsViewPager invite = follow(welcome, SelectFriendsViewPager.class);
		waitFor("the tip page", () -> contains(invite.viewPager, "Hurray Asha!, You've just set up your slambook"));
		invite.viewPager.setCurrentItem(1);
		// Both checks are needed because the fragment, and then its view, can be absent while the
		// hub is still being attached.
		waitFor("the invite hub", () -> shownIn(invite.getSupportFragmentManager(), R.id.framelayout_wrapper) != null
				&& shownIn(invite.getSupportFragmentManager(), R.id.framelayout_wrapper).getView() != null);
		View notNow = shownIn(invite.getSupportFragmentManager(), R.id.framelayout_wrapper).getView().findViewById(R.id.tvNotNow);
		assertEquals(View.VISIBLE, notNow.getVisibility());
		notNow.performClick();
		follow(invite, DashBoardActivity.class);
		assertTrue(invite.isFinishing());
	}

	/** The "j" notification of the user's feed, or null. */
	private static JSONObject joinedNotice(String userId) throws Exception {
		JSONObject res = call(RestApi.getFeedList(userId));
		JSONArray notes = res.getJSONObject("data").getJSONArray("notif_data");
		for (int i = 0; i < notes.length(); i++) {
			// The first notice typed "j" wins; getString throws if an entry lacks noti_type.
			if (notes.getJSONObject(i).getString("noti_type").equals("j")) {
				return notes.getJSONObject(i);
			}
		}
		// Null means the feed has no such notice yet.
		return null;
	}
}
