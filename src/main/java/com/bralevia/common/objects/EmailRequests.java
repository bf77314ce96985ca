/*
 * Carries the sender id, first name and last name of one email request between JSON and a bean.
 * The constructor reads user_id, first_name and last_name with optString and does not trim them,
 * so a missing key becomes "". If object is null, the exception is printed and all three fields
 * stay null. toString writes the same three keys from the getters, so feeding its output back to
 * the constructor restores the same non-null strings.
 */
package com.bralevia.common.objects;

import org.json.JSONObject;

public class EmailRequests {

	public static final String SENDER_USER_ID="user_id";
	public static final String SENDER_FIRST_NAME="first_name";
	public static final String SENDER_LAST_NAME="last_name";
	
	private String sender_user_id;
	private String sender_first_name;
	private String sender_last_name;
	
	public EmailRequests(JSONObject object){
		try {
			setSenderUserId(object.optString(SENDER_USER_ID));
			setSenderFirstName(object.optString(SENDER_FIRST_NAME));
			setSenderLastName(object.optString(SENDER_LAST_NAME));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public String toString() {
    JSONObject jObject = new JSONObject();
    try {
      
      jObject.put(SENDER_USER_ID, getSenderUserId());
      jObject.put(SENDER_FIRST_NAME, getSenderFirstName());
      jObject.put(SENDER_LAST_NAME, getSenderLastName());
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jObject.toString();
	}
	
	public void setSenderFirstName(String name) {
		this.sender_first_name = name;
	}
	
	public String getSenderFirstName() {
		return this.sender_first_name;
	}
	
	public void setSenderLastName(String lastName) {
		this.sender_last_name = lastName;
	}
	
	public String getSenderLastName() {
		return this.sender_last_name;
	}
	
	public void setSenderUserId(String userId) {
		this.sender_user_id = userId;
	}
	
	public String getSenderUserId() {
		return this.sender_user_id;
	}
}
