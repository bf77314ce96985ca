/*
 * Maps one stored answer, identified by sender, user, question and answer ids, between JSON and a
 * bean. The constructor reads the ids raw with optString, so a missing key becomes "". It trims
 * the answer text and then HTML-decodes it. An exception is printed and leaves the later fields
 * null. toString writes the same five keys from the getters.
 */
package com.bralevia.common.objects;

import android.text.Html;

import org.json.JSONObject;

public class UserAnswers {
	
	public static final String SENDER_ID = "sid";
	public static final String USER_ID = "uid";
	public static final String QUESTION_ID = "qid";
	public static final String ANSWER = "ans";
	public static final String ANSWER_ID = "ans_id";
	
	private String sender_id;
	private String user_id;
	private String ques_id;
	private String answer;
	private String ans_id;

  public UserAnswers(JSONObject object) {
    try {

      setSenderId(object.optString(SENDER_ID));
      setUserId(object.optString(USER_ID));
      setQuestionId(object.optString(QUESTION_ID));
      // An answer of "&quot;yes&quot;" is stored as "yes" wrapped in real quote marks. It is
      // written out in that decoded form, so parsing the output again decodes it a second time.
      setAnswer(Html.fromHtml(object.optString(ANSWER).trim()).toString());
      setAnswerId(object.optString(ANSWER_ID));

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String toString() {
    JSONObject jObject = new JSONObject();
    try {

      jObject.put(SENDER_ID, getSenderId());
      jObject.put(USER_ID, getUserId());
      jObject.put(QUESTION_ID, getQuestionId());
      jObject.put(ANSWER, getAnswer());
      jObject.put(ANSWER_ID, getAnswerId());

    } catch (Exception e) {
      e.printStackTrace();
    }
    return jObject.toString();
  }

	public void setSenderId(String id) {
		this.sender_id = id;
	}
	
	public String getSenderId() {
		return this.sender_id;
	}
	
	public void setUserId(String id) {
		this.user_id = id;
	}
	
	public String getUserId() {
		return this.user_id;
	}
	
	public void setQuestionId(String id) {
		this.ques_id = id;
	}
	
	public String getQuestionId() {
		return this.ques_id;
	}
	
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	
	public String getAnswer() {
		return this.answer;
	}
	
	public void setAnswerId(String id) {
		this.ans_id = id;
	}
	
	public String getAnswerId() {
		return this.ans_id;
	}
}
