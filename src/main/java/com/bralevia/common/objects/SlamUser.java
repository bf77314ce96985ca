/*
 * Maps one user record between JSON and a bean, and derives a Facebook profile picture link from
 * the Facebook id. The constructor reads seven keys, trimming names, email and the questions
 * string but not the ids. It builds the link last, so if an earlier step throws, the exception is
 * printed and the link stays null. toString writes the same seven keys but not the link, which the
 * constructor recomputes when the output is parsed again.
 */
package com.bralevia.common.objects;

import org.json.JSONObject;

public class SlamUser{
	
	public static final String ID="user_id";
	public static final String FIRST_NAME="first_name";
	public static final String LAST_NAME="last_name";
	public static final String NAME="user_name";
	public static final String FB_ID="fb_id";
	public static final String EMAIL="email";
	public static final String QUESTIONS="user_questions";
	public static final String THANKS="thanks";
	public static final String FIRST_TIME = "first_time";

	// fb image url
	private static final String FB_IMAGE_URL_PREFIX = "https://graph.facebook.com/";
	private static final String FB_IMAGE_URL_POSTFIX = "/picture";
	
	private String user_id;
	private String first_name;
	private String last_name;
	private String facebookId;
	private String email;
	private String user_questions;
	private String profile_pic_links;
	/**
	 * Read with optBoolean, so a missing key gives false.
	 */
	private boolean thanks;

	public SlamUser(JSONObject object){
		try {
			setId(object.optString(ID));
			setFacebookId(object.optString(FB_ID));
			setFirstName(object.optString(FIRST_NAME).trim());
			setLastName(object.optString(LAST_NAME).trim());
			setEmail(object.optString(EMAIL).trim());
			setQuestions(object.optString(QUESTIONS).trim());
			setThanks(object.optBoolean(THANKS));
			
			// Built from the stored id: an id of "123" gives the prefix, then "123", then
			// "/picture". A missing fb_id gives the prefix followed directly by "/picture".
			setProfilePicLink(FB_IMAGE_URL_PREFIX + getFacebookId() + FB_IMAGE_URL_POSTFIX);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public String toString() {
    JSONObject jObject = new JSONObject();
    try {
      
      jObject.put(ID, getId());
      jObject.put(FB_ID, getFacebookId());
      jObject.put(FIRST_NAME, getFirstName());
      jObject.put(LAST_NAME, getLastName());
      jObject.put(EMAIL, getEmail());
      jObject.put(QUESTIONS, getQuestions());
      jObject.put(THANKS, getThanks());
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jObject.toString();
	}
	
	public void setId(String id) {
		this.user_id = id;
	}
	
	public String getId() {
		return this.user_id;
	}
	
	public void setFacebookId(String fb_id) {
		this.facebookId = fb_id;
	}
	
	public String getFacebookId() {
		return this.facebookId;
	}
	
	public void setFirstName(String first_name) {
		this.first_name = first_name;
	}
	
	public String getFirstName() {
		return this.first_name;
	}
	
	public void setLastName(String last_name) {
		this.last_name = last_name;
	}
	
	public String getLastName() {
		return this.last_name;
	}
	
	/**
	 * Joins the two stored names with one space and no trimming, so an empty last name leaves a
	 * trailing space: "Ann" and "" give "Ann ".
	 */
	public String getName() {
    return this.first_name + " " + this.last_name;
  }
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getEmail() {
		return this.email;
	}
	
	public void setQuestions(String questions) {
		this.user_questions = questions;
	}
	
	public String getQuestions() {
		return this.user_questions;
	}
	
	public void setProfilePicLink(String profilePicLink) {
		this.profile_pic_links = profilePicLink;
	}
	
	public String getProfilePicLink() {
		return this.profile_pic_links;
	}
	
	public void setThanks(boolean thanks) {
    this.thanks = thanks;
  }
  
  public boolean getThanks() {
    return this.thanks;
  }
	
}
