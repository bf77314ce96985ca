/*
 * Maps one notification record between JSON and a bean, in both directions. The constructor reads
 * nine keys with optString or optBoolean and trims every string. Only the notification text is
 * HTML-decoded. A missing string key yields "" and a missing thanks yields false. Fields are set
 * in order, so if a step throws, the exception is printed and the fields after it stay null.
 * toString rebuilds the JSON from the getters under the same keys.
 */
package com.bralevia.common.objects;

import android.text.Html;

import org.json.JSONObject;

public class NotificationList {

	/**
	 * These keys are shared by the constructor and toString, so changing one changes both what is
	 * read and what is written.
	 */
	public static final String NOTIF_ID="nid";
	public static final String NOTIF_TEXT="noti_text";
	public static final String NOTIF_TYPE="noti_type";
	public static final String USER_ID="user_id";
	public static final String FRIEND_FIRST_NAME="frnd_first_name";
	public static final String FRIEND_LAST_NAME="frnd_last_name";
	public static final String USER_FB_ID="fb_id";
	public static final String FRIEND_ID="frnd_id";
	public static final String THANKS="thanks";
	
	private String notifId;
	private String notifText;
	private String notiftype;
	private String userId;
	private String friendFirstName;
	private String friendLastName;
	private String userFbId;
	private String friendId;
	/**
	 * Primitive, so it is false until set, including when the constructor fails before reaching
	 * it.
	 */
	private boolean thanks;
	
	public NotificationList(JSONObject object){
		try {
			setNotifId(object.optString(NOTIF_ID).trim());
			// Decoding turns "a &lt; b" into "a < b", and drops tags such as <b> while keeping the
			// text inside them.
			setNotifText(Html.fromHtml(object.optString(NOTIF_TEXT).trim()).toString());
			setNotifType(object.optString(NOTIF_TYPE).trim());
			setUserId(object.optString(USER_ID).trim());
			setFriendFirstName(object.optString(FRIEND_FIRST_NAME).trim());
			setFriendLastName(object.optString(FRIEND_LAST_NAME).trim());
			setUserFbId(object.optString(USER_FB_ID).trim());
			setFriendId(object.optString(FRIEND_ID).trim());
			// optBoolean also accepts the strings "true" and "false" in any case. Any other value,
			// or a missing key, gives false.
			setThanks(object.optBoolean(THANKS));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same keys as the constructor. The text is already decoded, so reading the output
	 * back decodes it again. For example, a stored "<" that was "&lt;" would then be parsed as
	 * markup.
	 */
	public String toString() {
    JSONObject jObject = new JSONObject();
    try {
      
      jObject.put(NOTIF_ID, getNotifId());
      jObject.put(NOTIF_TEXT, getNotifText());
      jObject.put(NOTIF_TYPE, getNotifType());
      jObject.put(USER_ID, getUserId());
      jObject.put(FRIEND_FIRST_NAME, getFriendFirstName());
      jObject.put(FRIEND_LAST_NAME, getFriendLastName());
      jObject.put(USER_FB_ID, getUserFbId());
      jObject.put(FRIEND_ID, getFriendId());
      jObject.put(THANKS, getThanks());
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jObject.toString();
	}
	
	public void setNotifId(String id) {
		this.notifId = id ;
	}
	
	public String getNotifId() {
		return this.notifId;
	}
	
	public void setNotifText(String text) {
		this.notifText = text;
	}
	
	public String getNotifText() {
		return this.notifText;
	}
	
	public void setNotifType(String type) {
		this.notiftype = type;
	}
	
	public String getNotifType() {
		return this.notiftype;
	}
	
	public void setUserId(String id) {
		this.userId = id;
	}
	
	public String getUserId() {
		return this.userId;
	}
	
	public void setFriendFirstName(String name) {
		this.friendFirstName = name;
	}
	
	public String getFriendFirstName() {
		return this.friendFirstName;
	}
	
	public void setFriendLastName(String lastName) {
		this.friendLastName = lastName;
	}
	
	public String getFriendLastName() {
		return this.friendLastName;
	}
	
	public void setUserFbId(String id) {
		this.userFbId = id;
	}
	
	public String getUserFbId() {
		return this.userFbId;
	}
	
	public void setFriendId(String id) {
		this.friendId = id;
	}
	
	public String getFriendId() {
		return this.friendId;
	}
	
	public void setThanks(boolean thanks) {
	  this.thanks = thanks;
	}
	
	public boolean getThanks() {
	  return this.thanks;
	}

}
