/*
 * Tests of the "slams filled by me" tab. User 1 fills user 2's slam through `fill`, then the tab
 * lists user 2, and opening that entry shows five answer cards. The cards are read by `title`,
 * `texts` and `ratings`, each of which looks inside a card's `answerContainer`. The edit button
 * opens `RequestDetail` with the earlier answers filled in, and the changed answer is checked on
 * the server. `filledByMeList` must run before `openAnswers`, which taps the first row of the list
 * it returns.
 */
package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bralevia.common.RestApi;
import com.bralevia.slam.book.tabs.SlamsFilledByMeTab;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-16: the slams I filled, my answers in one of them, and editing those answers. */
public class FilledSlamJobsTest extends AppTestBase {

	@Test
	public void slamsIFilledListTheFriendsThenShowMyAnswers() throws Exception {
		danaFillsBensSlam();
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");

		ListView list = filledByMeList(dash);
		// Only one slam was filled, so the list holds exactly one friend.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(contains(list.getAdapter().getView(0, null, list), "Ben Cole"));

		ViewGroup answers = openAnswers(dash, list);
		// Questions 1, 2, 9, 10 and 14 are numbered 1 to 5 by their position in the card list, not
		// by question id.
		assertEquals(5, answers.getChildCount());
		assertEquals("1 - What is your nickname?", title(answers, 0));
		assertEquals("Dee", texts(answers, 0));
		assertEquals("2 - What do you like most about me?", title(answers, 1));
		// The stored "Your laugh, your kindness" shows as two text views split at the comma, which
		// `texts` joins as "Your laugh| your kindness", keeping the leading space.
		assertEquals("Your laugh| your kindness", texts(answers, 1));
		assertEquals("3 - Rate my sense of humour", title(answers, 2));
		// The answer "4.0" is shown as a single rating bar holding 4.
		assertEquals(4f, ratings(answers, 2)[0], 0f);
		assertEquals("4 - Rate my skills", title(answers, 3));
		// Skill labels come from the question, and the answer "3.0,5.0,1.0" sets the three bars in
		// the same order: 3, 5 and 1.
		assertEquals("Cooking|Singing|Dancing", texts(answers, 3));
		float[] skills = ratings(answers, 3);
		assertEquals(3, skills.length);
		assertEquals(3f, skills[0], 0f);
		assertEquals(5f, skills[1], 0f);
		assertEquals(1f, skills[2], 0f);
		// The picture answer was stored empty, so only the title of this card is checked.
		assertEquals("5 - Share a picture of yourself", title(answers, 4));
	}

	@Test
	public void withNoSlamFilledTheTabSaysSo() {
		DashBoardActivity dash = dashboardOf(4, "", "Eli", "Park", "eli@example.com");
		dash.findViewById(R.id.tvSlamsFilledByMe).performClick();
		View tab = screen(dash, SlamsFilledByMeTab.class).getView();
		final TextView hint = (TextView) tab.findViewById(R.id.messageText);
		waitFor("the empty hint", () -> hint.getVisibility() == View.VISIBLE);
		// With nothing filled, the hint text is shown and the list view is hidden (`GONE`).
		assertEquals(str(R.string.msg_no_filled_by_me_slams), hint.getText().toString());
		assertEquals(View.GONE, tab.findViewById(R.id.slambookList).getVisibility());
	}

	@Test
	public void editReopensMyEarlierAnswersSavesTheChangeKeepingTheRestAndBackShowsTheDetail() throws Exception {
		danaFillsBensSlam();
		DashBoardActivity dash = dashboardOf(1, "", "Dana", "Kim", "dana@example.com");
		openAnswers(dash, filledByMeList(dash));

		// The edit button on the answers detail opens `RequestDetail` in the same frame.
		screen(dash, SlamsFilledByMeDetail.class).getView().findViewById(R.id.fab).performClick();
		final RequestDetail edit = (RequestDetail) screen(dash, RequestDetail.class);
		final ViewPager pager = (ViewPager) edit.getView().findViewById(R.id.pager);
		// Question pages are created asynchronously; each input field is tagged with its question
		// text, so the wait lasts until all five pages exist and the nickname field can be found.
		waitFor("the questions", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5
				&& pager.findViewWithTag("What is your nickname?") != null);
		EditText nickname = (EditText) pager.findViewWithTag("What is your nickname?");
		assertEquals("Dee", nickname.getText().toString());

		nickname.setText("Dee Dee");
		edit.getView().findViewById(R.id.fabSubmitAnswer).performClick();
		waitFor("the answers sent", () -> str(R.string.msg_sent_succesfully).equals(ShadowToast.getTextOfLatestToast()));
		// After a successful send, the edit screen stays as the fragment shown in the frame.
		assertTrue(dash.getSupportFragmentManager().findFragmentById(R.id.framelayout) == edit);

		dash.onBackPressed();
		View detail = screen(dash, SlamsFilledByMeDetail.class).getView();
		ViewGroup frame = (ViewGroup) dash.findViewById(R.id.framelayout);
		// After back, the frame must hold exactly one child, the detail's view, so the edit view
		// is not left on top of it.
		assertEquals(1, frame.getChildCount());
		assertTrue(frame.getChildAt(0) == detail);

		// Only the nickname changed; the other answers, including the rating strings, stay as
		// `fill` stored them.
		JSONArray saved = call(RestApi.getSlamsFilledByMeDetail("2", "1", "1")).getJSONArray("data");
		assertEquals(5, saved.length());
		assertEquals("Dee Dee", saved.getJSONObject(0).getString("answer"));
		assertEquals("Your laugh, your kindness", saved.getJSONObject(1).getString("answer"));
		assertEquals("4.0", saved.getJSONObject(2).getString("answer"));
		assertEquals("3.0,5.0,1.0", saved.getJSONObject(3).getString("answer"));
	}

	// ------------------------------------------------------------------------------------ helpers

	/** Dana (user 1) answers Ben's (user 2) questions 1, 2, 9, 10 and 14 through useranswers.php. */
	private static void danaFillsBensSlam() throws Exception {
		// After the owner id (2) and the filler id (1), the arguments alternate question id and
		// answer; question 14 gets an empty answer.
		fill(2, 1, "1", "Dee", "2", "Your laugh, your kindness", "9", "4.0", "10", "3.0,5.0,1.0", "14", "");
	}

	/** The Slams filled by me tab's list once getSlamsFilledByMeUsers.php has answered. */
	private static ListView filledByMeList(DashBoardActivity dash) {
		dash.findViewById(R.id.tvSlamsFilledByMe).performClick();
		final ListView list = (ListView) screen(dash, SlamsFilledByMeTab.class).getView().findViewById(R.id.slambookList);
		// The adapter is set and the list made visible only after the server answers, so the wait
		// needs both.
		waitFor("the list", () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		return list;
	}

	/** Taps the first friend and waits for my answers (getSlamsFilledByMeDetail.php). */
	private static ViewGroup openAnswers(DashBoardActivity dash, ListView list) {
		// Clicks position 0 with id 0 on a row view built by the adapter, which opens the answers
		// of the first listed friend.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		View detail = screen(dash, SlamsFilledByMeDetail.class).getView();
		final ViewGroup answers = (ViewGroup) detail.findViewById(R.id.slambookList1);
		final View main = detail.findViewById(R.id.mainLayout);
		// The answers count as loaded only once `mainLayout` is visible and at least one card has
		// been added.
		waitFor("my answers", () -> main.getVisibility() == View.VISIBLE && answers.getChildCount() > 0);
		return answers;
	}

	private static String title(ViewGroup answers, int i) {
		return ((TextView) answers.getChildAt(i).findViewById(R.id.tv_title)).getText().toString();
	}

	/** The texts shown for answer i (labels of a multi-rating), joined by "|". */
	private static String texts(ViewGroup answers, int i) {
		ViewGroup box = (ViewGroup) answers.getChildAt(i).findViewById(R.id.answerContainer);
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < box.getChildCount(); j++) {
			if (box.getChildAt(j) instanceof TextView) {
				// A separator is added only between entries; children that are not text views,
				// such as rating bars, are skipped.
				sb.append(sb.length() == 0 ? "" : "|").append(((TextView) box.getChildAt(j)).getText());
			}
		}
		return sb.toString();
	}

	private static float[] ratings(ViewGroup answers, int i) {
		ViewGroup box = (ViewGroup) answers.getChildAt(i).findViewById(R.id.answerContainer);
		int n = 0;
		// The array is sized to the child count as an upper bound and trimmed to `n` afterwards.
		// The skills card holds three labels and three bars, so at least six slots are trimmed to
		// three.
		float[] all = new float[box.getChildCount()];
		for (int j = 0; j < box.getChildCount(); j++) {
			if (box.getChildAt(j) instanceof RatingBar) {
				all[n++] = ((RatingBar) box.getChildAt(j)).getRating();
			}
		}
		return java.util.Arrays.copyOf(all, n);
	}
}
