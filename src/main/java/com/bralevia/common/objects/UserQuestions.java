package com.bralevia.common.objects;

import android.text.Html;

import org.json.JSONObject;

/**
 * This class hold information about user Question
 */
public class UserQuestions {

	/**
	 * Each field here is read from the JSON key of the same name in the constants below.
	 */
	private String ques_id, ques_text, answer, ans_id, ques_type, uans;
	private boolean selected;

	// db table fields
	public static final String TABLE_NAME = "tbl_question";
	public static final String ID = "ques_id";
	public static final String QUESTION = "ques_text";
	public static final String ANSWER = "answer";
	public static final String ANSWER_ID = "ans_id";
	public static final String TYPE = "ques_type";
	public static final String USER_ANSWER = "uans";
	public static final String SELECTED = "selected";

	/**
	 * Constructor
	 */
	public UserQuestions(JSONObject jOBJ) {
		// Missing keys yield empty strings and a false selection rather than nulls, because
		// optString and optBoolean supply defaults.
		try {
			setId(jOBJ.optString(ID));
			// The question is trimmed after its markup is converted, so whitespace from the
			// conversion is dropped. The answer below is trimmed before conversion and keeps any
			// such whitespace.
			setQuestion(Html.fromHtml(jOBJ.optString(QUESTION)).toString().trim());
			setType(jOBJ.optString(TYPE).trim());

			// answer may contain HTML markup, strip it to plain text
			String answer_temp = jOBJ.optString(ANSWER).trim();

			setAnswer(Html.fromHtml(answer_temp).toString());
			setAnswerId(jOBJ.optString(ANSWER_ID));
			// The user answer is converted from markup but never trimmed.
			setUserAns(Html.fromHtml(jOBJ.optString(USER_ANSWER)).toString());
			setSelected(jOBJ.optBoolean(SELECTED));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// Only id, question, type and answer are written. Parsing this text back with the JSON
		// constructor loses the answer id, the user answer and the selection.
		JSONObject jObject = new JSONObject();
		try {
			jObject.put(ID, getId());
			jObject.put(QUESTION, getQuestion());
			jObject.put(TYPE, getType());
			jObject.put(ANSWER, getAnswer());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObject.toString();
	}

	/**
	 * Constructor
	 *
	 * @param ques_id
	 * @param ques_text
	 */
	public UserQuestions(String ques_id, String ques_text) {
		super();
		// All other text fields stay null and the selection stays false.
		this.ques_id = ques_id;
		this.ques_text = ques_text;
	}

	/**
	 * Set Question Id
	 *
	 * @param id
	 */
	public void setId(String id) {
		this.ques_id = id;
	}

	/**
	 * Get Question Id
	 *
	 * @return
	 */
	public String getId() {
		return this.ques_id;
	}

	/**
	 * Set Question
	 *
	 * @param question
	 */
	public void setQuestion(String question) {
		this.ques_text = question;
	}

	/**
	 * Get Question
	 *
	 * @return
	 */
	public String getQuestion() {
		return this.ques_text;
	}

	/**
	 * Set Type
	 *
	 * @param type
	 */
	public void setType(String type) {
		this.ques_type = type;
	}

	/**
	 * Get Type
	 *
	 * @return
	 */
	public String getType() {
		return this.ques_type;
	}

	/**
	 * Set Answer
	 *
	 * @param answer
	 */
	public void setAnswer(String answer) {
		this.answer = answer;
	}

	/**
	 * Get Answer
	 *
	 * @return
	 */
	public String getAnswer() {
		return this.answer;
	}

	/**
	 * Set AnswerId
	 *
	 * @param answerId
	 */
	public void setAnswerId(String answerId) {
		this.ans_id = answerId;
	}

	/**
	 * Get AnswerId
	 *
	 * @return
	 */
	public String getAnswerId() {
		return this.ans_id;
	}

	/**
	 * Set UserAnswer
	 *
	 * @param UserAnswer
	 */
	public void setUserAns(String UserAnswer) {
		this.uans = UserAnswer;
	}

	/**
	 * Get UserAnswer
	 *
	 * @return
	 */
	public String getUserAns() {
		return this.uans;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
