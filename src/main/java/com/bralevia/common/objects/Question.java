/*
 * Maps one question, its type, an answer and a selection flag between JSON and a bean. The JSON
 * constructor HTML-decodes the question and answer text, trims the strings and reads selected as a
 * boolean. The two-string constructor sets only id and text. toString writes id, question, type
 * and answer, but not selected.
 */
package com.bralevia.common.objects;

import android.text.Html;

import org.json.JSONObject;

public class Question {
  
  public static final String TABLE_NAME = "tbl_question";
  
  public static final String ID = "ques_id";
  public static final String QUESTION = "ques_text";
  public static final String TYPE = "ques_type";
  public static final String ANSWER = "answer";
  public static final String SELECTED = "selected";
  
  private String ques_id;
  private String ques_text;
  private String ques_type;
  private String answer;
  private boolean selected;
  
  public Question(){}
  
  public Question(JSONObject object){
    try {
      
      setId(object.optString(ID));
      // Trims after decoding, so line breaks that decoding adds after block tags such as <p> are
      // removed. The answer below is trimmed before decoding and keeps them.
      setQuestion(Html.fromHtml(object.optString(QUESTION)).toString().trim());
      setType(object.optString(TYPE).trim());
      setAnswer(Html.fromHtml(object.optString(ANSWER).trim()).toString());
      setSelected(object.optBoolean(SELECTED));
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Because selected is not written, building a Question from this output gives selected false.
   */
  public String toString() {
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

  public Question(String id, String ques_text) {
    this.ques_id = id;
    this.ques_text = ques_text;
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
  
  public void setAnswer(String answer) {
    this.answer = answer;
  }
  
  public String getAnswer() {
    return this.answer;
  }
  
  public boolean isSelected() {
    return selected;
  }
  
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
