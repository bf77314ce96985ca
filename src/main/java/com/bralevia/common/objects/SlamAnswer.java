/*
 * Maps one answered question between JSON and a bean, and classifies question type strings. The
 * constructor HTML-decodes the question, answer and ques_ans text. Question and answer are trimmed
 * before decoding, ques_ans is not trimmed at all, and the id is read raw. On an exception it
 * prints the trace and leaves the later fields null. toString writes the same five keys from the
 * getters. QuestionType holds six type names with one test for each.
 */
package com.bralevia.common.objects;

import android.text.Html;

import com.bralevia.common.Utility;

import org.json.JSONObject;

public class SlamAnswer{
	
	public static final String TABLE_NAME = "tbl_answer";
  
  public static final String ID = "ques_id";
  public static final String QUESTION = "ques_text";
  public static final String TYPE = "ques_type";
  public static final String ANSWER = "answer";
  public static final String QUE_ANSWER = "ques_ans";
	
	private String ques_id;
	private String ques_text;
	private String ques_type;
	private String answer;
	private String ques_ans;
	
	/**
	 * Each is* test returns true only when the type passes Utility.isNotNull and matches its name
	 * ignoring case, so "Radio" counts as radio. The && order means equalsIgnoreCase never runs on
	 * a value that isNotNull rejects.
	 */
	public static final class QuestionType{
	  public static final String TYPE_TEXT = "text";
	  public static final String TYPE_RADIO = "radio";
	  public static final String TYPE_CHECKBOX = "checkbox";
	  public static final String TYPE_RATING = "rating";
	  public static final String TYPE_MULTIRATING = "multirating";
	  public static final String TYPE_IMAGE = "image";
	  
	  public static final boolean isText(String type){
	    return Utility.isNotNull(type) && type.equalsIgnoreCase(TYPE_TEXT) ? true : false;
	  }
	  
	  public static final boolean isRadio(String type){
      return Utility.isNotNull(type) && type.equalsIgnoreCase(TYPE_RADIO) ? true : false;
    }
	  
	  public static final boolean isCheckBox(String type){
      return Utility.isNotNull(type) && type.equalsIgnoreCase(TYPE_CHECKBOX) ? true : false;
    }
	  
	  public static final boolean isRating(String type){
      return Utility.isNotNull(type) && type.equalsIgnoreCase(TYPE_RATING) ? true : false;
    }
	  
	  public static final boolean isMultiRating(String type){
      return Utility.isNotNull(type) && type.equalsIgnoreCase(TYPE_MULTIRATING) ? true : false;
    }
	  public static final boolean isImage(String type){
      return Utility.isNotNull(type) && type.equalsIgnoreCase(TYPE_IMAGE) ? true : false;
    }
	}

	public SlamAnswer(JSONObject object) {
		try {

			setId(object.optString(ID));
			setQuestion(Html.fromHtml(object.optString(QUESTION).trim()).toString());
			setType(object.optString(TYPE).trim());
			setAnswer(Html.fromHtml(object.optString(ANSWER).trim()).toString());
			// Not trimmed, so spaces or newlines around the raw value remain after decoding.
			// "&lt;5" still decodes to "<5".
			setQuesAnswer(Html.fromHtml(object.optString(QUE_ANSWER)).toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Text fields go out already decoded, so passing the output back through the constructor
	 * decodes them a second time.
	 */
	public String toString() {
		JSONObject jObject = new JSONObject();
		try {

			jObject.put(ID, getId());
			jObject.put(QUESTION, getQuestion());
			jObject.put(TYPE, getType());
			jObject.put(ANSWER, getAnswer());
			jObject.put(QUE_ANSWER, getQuesAnswer());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObject.toString();
	}

	public void setId(String id) {
		this.ques_id = id;
	}

	public String getId() {
		return this.ques_id;
	}

	public void setQuestion(String ques) {
		this.ques_text = ques;
	}

	public String getQuestion() {
		return this.ques_text;
	}

	public void setType(String type) {
		this.ques_type = type;
	}

	public String getType() {
		return this.ques_type;
	}

	public void setAnswer(String ans) {
		this.answer = ans;
	}

	public String getAnswer() {
		return this.answer;
	}

	public void setQuesAnswer(String ans) {
		this.ques_ans = ans;
	}

	public String getQuesAnswer() {
		return this.ques_ans;
	}
}
