package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.slam.book.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The replacement server's rules that the jobs rest on, through HTTP with the app's own request builders. */
public class StubServerTest extends AppTestBase {

	@Test
	public void aRequestIsRefusedWith100UnlessItsHkeyMatchesItsValues() throws Exception {
		Uri login = RestApi.login("dana@example.com", "dana123", "1", "android");
		assertEquals(0, code(login));
		assertEquals(100, code(with(login, "hkey", Utility.md5("dana@example.com|dana123|android|WRONG_KEY"))));
		// a value changed after hashing: Eli's account with Dana's key
		assertEquals(100, code(with(login, "uemail", "eli@example.com")));
		// nobody reads another user's notifications by changing the uid
		assertEquals(100, code(with(RestApi.getFeedList("1"), "uid", "4")));
	}

	@Test
	public void loginNeedsTheAccountsPassword() throws Exception {
		JSONObject dana = call(RestApi.login("dana@example.com", "dana123", "1", "android"));
		assertEquals(1, dana.getJSONObject("data").getInt("user_id"));
		assertEquals("Kim", dana.getJSONObject("data").getString("last_name"));
		assertEquals(103, code(RestApi.login("dana@example.com", "eli123", "1", "android")));
		assertEquals(103, code(RestApi.login("nobody@example.com", "dana123", "1", "android")));
		// an account made with Facebook has no password to log in with
		assertEquals(103, code(RestApi.login("ben@example.com", "", "1", "android")));
	}

	@Test
	public void anAnswerSubmittedTwiceIsUpdatedInPlace() throws Exception {
		assertEquals(0, code(RestApi.submitAnswer(answers(1, 4, "1", "Danny", "3", "4"))));
		String firstId = question(call(RestApi.getQuestions("1", "4", "1")), "1").getString("ans_id");
		assertEquals(0, code(RestApi.submitAnswer(answers(1, 4, "1", "Dan"))));

		JSONArray entry = call(RestApi.getMySlambookDetail("4", "1", "1")).getJSONArray("data");
		assertEquals(2, entry.length());
		assertEquals("Dan", entry.getJSONObject(0).getString("answer"));
		assertEquals("4", entry.getJSONObject(1).getString("answer"));
		JSONObject again = question(call(RestApi.getQuestions("1", "4", "1")), "1");
		assertEquals(firstId, again.getString("ans_id"));
		assertEquals("Dan", again.getString("uans"));
		assertEquals(1, call(RestApi.getMySlambookUsers("1", "1")).getJSONArray("data").length());
		JSONArray notifications = notifications("1");
		assertEquals(1, notifications.length());
		assertTrue(notifications.getJSONObject(0).getString("noti_text").contains("updated the answers"));
		// nobody fills their own slam book
		assertEquals(113, code(RestApi.submitAnswer(answers(1, 1, "1", "me"))));
	}

	@Test
	public void anEmailRequestDeletedIsGone() throws Exception {
		assertEquals(0, code(RestApi.sendEmail("1", "Dana Kim", "new@example.com")));
		JSONArray pending = call(RestApi.getEmailRequests("new@example.com")).getJSONArray("data");
		assertEquals(1, pending.getJSONObject(0).getInt("user_id"));

		assertEquals(0, code(RestApi.deleteEmailRequest("1", "new@example.com")));
		assertEquals(101, code(RestApi.getEmailRequests("new@example.com")));
		assertEquals(107, code(RestApi.deleteEmailRequest("1", "new@example.com")));
	}

	@Test
	public void aFriendIsThankedOnceForAFilledSlamAndANotificationDeletesOnce() throws Exception {
		assertEquals(101, code(RestApi.doWow("4", "1")));
		assertEquals(0, code(RestApi.submitAnswer(answers(1, 4, "1", "Danny"))));
		assertEquals(0, code(RestApi.doWow("4", "1")));
		assertEquals(112, code(RestApi.doWow("4", "1")));

		JSONArray elis = notifications("4");
		assertEquals(1, elis.length());
		assertEquals("w", elis.getJSONObject(0).getString("noti_type"));
		assertTrue(call(RestApi.getMySlambookUsers("1", "1")).getJSONArray("data").getJSONObject(0).getBoolean("thanks"));
		assertTrue(notifications("1").getJSONObject(0).getBoolean("thanks"));

		String nid = elis.getJSONObject(0).getString("nid");
		assertEquals(0, code(RestApi.deleteNotification(nid)));
		assertEquals(0, notifications("4").length());
		assertEquals(107, code(RestApi.deleteNotification(nid)));
	}

	// ------------------------------------------------------------------------------------ helpers

	private static int code(Uri uri) throws Exception {
		return call(uri).getInt("errorcode");
	}

	/** The request with one parameter's value replaced, the hkey left as it was. */
	private static Uri with(Uri uri, String name, String value) {
		Uri.Builder b = uri.buildUpon().clearQuery();
		for (String p : uri.getQueryParameterNames()) {
			b.appendQueryParameter(p, p.equals(name) ? value : uri.getQueryParameter(p));
		}
		return b.build();
	}

	private static JSONObject question(JSONObject questions, String qid) throws Exception {
		JSONArray list = questions.getJSONArray("data");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("ques_id").equals(qid)) {
				return list.getJSONObject(i);
			}
		}
		throw new AssertionError("no question " + qid);
	}

	private static JSONArray notifications(String uid) throws Exception {
		return call(RestApi.getFeedList(uid)).getJSONObject("data").getJSONArray("notif_data");
	}
}
