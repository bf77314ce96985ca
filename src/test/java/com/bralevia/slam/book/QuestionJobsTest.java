/*
 * Tests the Edit screen's question list for user 1 against the stub server. Before each test,
 * openEdit taps Edit and waits until the frame's fragment has a question list with an adapter,
 * storing dashboard, tab and list in fields that the tests and helpers share. Tests act through
 * rows, the header toggle, Save and the Add dialog. They then compare ticked(), the selection on
 * screen, with onServer(), the selection the server returns for the same user.
 */
package com.bralevia.slam.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bralevia.common.RestApi;
import com.bralevia.common.objects.Question;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class QuestionJobsTest extends AppTestBase {

	/**
	 * These are filled during openEdit's wait; tab is the view of whichever fragment sits in the
	 * frame layout.
	 */
	private DashBoardActivity dashboard;
	private View tab;
	private ListView list;

	/** Dana (user 1, questions 1, 3, 4, 5) opens Edit on the dashboard. */
	@Before
	public void openEdit() {
		logIn(1, "", "Dana", "Kim", "dana@example.com");
		dashboard = launch(DashBoardActivity.class);
		dashboard.findViewById(R.id.ivEditSlamBook).performClick();
		// The fragment and its view appear asynchronously, so both lookups are redone on each poll
		// until the list has an adapter.
		waitFor("the question list", () -> {
			tab = dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout).getView();
			list = tab == null ? null : (ListView) tab.findViewById(R.id.questionList);
			return list != null && list.getAdapter() != null;
		});
	}

	/** Job 7: the list shows the server's choice; ticking and unticking rows, then Save, stores the new choice. */
	@Test
	public void editOnDashboardSavesTickedQuestions() throws Exception {
		// The server lists 13 questions, and the four ticked on screen must match its saved
		// choice.
		assertEquals(13, list.getAdapter().getCount());
		assertEquals(new HashSet<String>(Arrays.asList("1", "3", "4", "5")), ticked());
		// Each click toggles a row: row 0 (id 1) goes from ticked to unticked and row 1 (id 2) the
		// other way, so {1,3,4,5} becomes {2,3,4,5}.
		clickRow(list, 0);
		clickRow(list, 1);
		tab.findViewById(R.id.btnSave).performClick();
		// The server is read only after the success toast, so the check cannot run before the save
		// has landed.
		waitFor("the save", () -> "your slambook updated successfully".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(new HashSet<String>(Arrays.asList("2", "3", "4", "5")), onServer());
	}

	/** Job 7: the header selects all, then none; Save with none gives the message and sends nothing. */
	@Test
	public void selectAllThenNoneSelectedGivesMessage() throws Exception {
		// The header toggles all rows, and the first tap ticks all 13.
		tab.findViewById(R.id.header_buttons).performClick();
		assertEquals(13, ticked().size());
		tab.findViewById(R.id.btnSave).performClick();
		// Any toast marks the end of this save; its text is not checked.
		waitFor("the save", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(13, onServer().size());

		tab.findViewById(R.id.header_buttons).performClick();
		assertTrue(ticked().isEmpty());
		// Clearing the toasts lets the null check below prove that the refused save showed no
		// toast.
		ShadowToast.reset();
		tab.findViewById(R.id.btnSave).performClick();
		waitForDialog(str(R.string.val_select_atleast_one_question));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// The server still holds all 13, so the refused save left the stored choice alone.
		assertEquals(13, onServer().size());
	}

	/** Job 8: a question typed in the Add dialog is added, and the list reloads with it, ticked. */
	@Test
	public void addedQuestionShowsInReloadedList() throws Exception {
		Dialog add = openAddDialog();
		((EditText) add.findViewById(R.id.etQuestion)).setText("  Who is your hero?  ");
		add.findViewById(R.id.btnAddNewQuestion).performClick();
		// The dialog closes at once on valid text, before the list reloads.
		assertFalse(add.isShowing());
		// The reload is asynchronous; 14 rows means the new question has arrived, and it sits
		// last, at index 13.
		waitFor("the reloaded list", () -> list.getAdapter().getCount() == 14);
		Question added = (Question) list.getAdapter().getItem(13);
		assertEquals("Who is your hero?", added.getQuestion());
		assertTrue(added.isSelected());
		assertTrue(onServer().contains(added.getId()));
	}

	/** Job 8: empty and letterless text each give their message, keep the dialog open and add nothing. */
	@Test
	public void emptyOrInvalidQuestionIsRefused() throws Exception {
		Dialog add = openAddDialog();
		EditText text = (EditText) add.findViewById(R.id.etQuestion);
		// Text made only of spaces counts as empty.
		text.setText("   ");
		add.findViewById(R.id.btnAddNewQuestion).performClick();
		waitForDialog(str(R.string.val_enter_question)).dismiss();
		// Digits and punctuation with no letter are refused as invalid rather than as empty.
		text.setText("123 ?!");
		add.findViewById(R.id.btnAddNewQuestion).performClick();
		waitForDialog(str(R.string.val_enter_valid_question)).dismiss();
		assertTrue(add.isShowing());
		// The server still has 13 questions, so neither attempt added one.
		assertEquals(13, questionsOnServer().length());
	}

	private Dialog openAddDialog() {
		tab.findViewById(R.id.btnAddQuestion).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private Set<String> ticked() {
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Question q = (Question) list.getAdapter().getItem(i);
			if (q.isSelected()) {
				ids.add(q.getId());
			}
		}
		return ids;
	}

	private static JSONArray questionsOnServer() throws Exception {
		return call(RestApi.getQuestionForUser("1", "1")).getJSONArray("data");
	}

	/** The question ids Dana's slam book asks, as the server has them. */
	private static Set<String> onServer() throws Exception {
		JSONArray all = questionsOnServer();
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < all.length(); i++) {
			// Each server row carries a selected flag, and only flagged ids count as part of the
			// slam book.
			if (all.getJSONObject(i).getBoolean("selected")) {
				ids.add(all.getJSONObject(i).getString("ques_id"));
			}
		}
		return ids;
	}
}
