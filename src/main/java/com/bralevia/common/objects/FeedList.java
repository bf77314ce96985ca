/*
 * Turns one feed item from a JSON response into a bean of five strings, and back into JSON text.
 * The constructor sets each field in order through the setters. If a step throws, the exception is
 * printed and the fields after it stay null. toString builds a fresh JSONObject from the getters,
 * so it also reflects any later setter calls.
 */
package com.bralevia.common.objects;

import android.text.Html;

import org.json.JSONObject;

public class FeedList {

	public static final String FEED_ID="feeds_id";
	public static final String FEED_TITLE="feeds_title";
	public static final String FEED_DESC="feeds_desc";
	public static final String FEED_IMAGE="feeds_img";
	public static final String CREATED_DATE="created_date";
	
	private String feedId;
	private String feedTitle;
	private String feedDesc;
	private String feedImage;
	private String createdDate;
	
	/**
	 * Every value is trimmed. Title and description are then HTML-decoded, so tags are dropped and
	 * entities resolved: "Tom &amp; Jerry" becomes "Tom & Jerry". A missing key yields "".
	 */
	public FeedList(JSONObject object){
		try {
			setFeedId(object.optString(FEED_ID).trim());
			// Trimming happens before decoding, so whitespace that decoding itself adds, such as
			// line breaks after a block tag like <p>, stays in the stored title and description.
			setFeedTitle(Html.fromHtml(object.optString(FEED_TITLE).trim()).toString());
			setFeedDesc(Html.fromHtml(object.optString(FEED_DESC).trim()).toString());
			setFeedImage(object.optString(FEED_IMAGE).trim());
			setCreatedDate(object.optString(CREATED_DATE).trim());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the five keys the constructor reads, so the output can be parsed back. Title and
	 * description go out already decoded, though, so entity text that was decoded once gets
	 * decoded again.
	 */
	public String toString() {
    JSONObject jObject = new JSONObject();
    try {
      
      jObject.put(FEED_ID, getFeedId());
      jObject.put(FEED_TITLE, getFeedTitle());
      jObject.put(FEED_DESC, getFeedDesc());
      jObject.put(FEED_IMAGE, getFeedImage());
      jObject.put(CREATED_DATE, getCreatedDate());
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jObject.toString();
	}
	
	public void setFeedId(String id) {
		this.feedId = id ;
	}
	
	public String getFeedId() {
		return this.feedId;
	}
	
	public void setFeedTitle(String title) {
		this.feedTitle = title;
	}
	
	public String getFeedTitle() {
		return this.feedTitle;
	}
	
	public void setFeedDesc(String desc) {
		this.feedDesc = desc;
	}
	
	public String getFeedDesc() {
		return this.feedDesc;
	}
	
	public void setFeedImage(String img) {
		this.feedImage = img;
	}
	
	public String getFeedImage() {
		return this.feedImage;
	}
	
	public void setCreatedDate(String date) {
		this.createdDate = date;
	}
	
	public String getCreatedDate() {
		return this.createdDate;
	}

}
