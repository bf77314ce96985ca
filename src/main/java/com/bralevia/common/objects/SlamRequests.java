package com.bralevia.common.objects;

import org.json.JSONObject;

/**
 * A request built from a JSON object with a nested "from" object and a "data" string.
 */
public class SlamRequests {

	public static final String JSON_OBJ_FROM = "from";
	public static final String JSON_OBJ_DATA = "data";
	public static final String SENDER_NAME = "name";
	public static final String SENDER_FB_ID = "id";
	public static final String SENDER_DB_ID = "sender_id";
	public static final String REQUEST_ID = "id";

	// fb image url
	private static final String FB_IMAGE_URL_PREFIX = "https://graph.facebook.com/";
	private static final String FB_IMAGE_URL_POSTFIX = "/picture";
	
	private String sender_name;
	private String sender_fb_id;
	private String sender_db_id;
	private String request_id;
	private String profile_pic_links;

	/**
	 * The "from" lookup throws when the key is absent, which leaves every field null. If "data" is
	 * absent, name, Facebook id and request id are kept, while the database id and picture link
	 * stay null.
	 */
	public SlamRequests(JSONObject object) {
		try {
			JSONObject joFrom = object.getJSONObject(JSON_OBJ_FROM);
			setSenderName(joFrom.optString(SENDER_NAME));
			setSenderFbId(joFrom.optString(SENDER_FB_ID));
			setRequestId(object.optString(REQUEST_ID));
			// The data value is read as a string and parsed again as JSON before the sender id is
			// taken from it.
			setSenderDbId(new JSONObject(object.getString(
					JSON_OBJ_DATA)).optString(SENDER_DB_ID));
			
			// For Facebook id 42, the link is the prefix followed by "42/picture". An empty id
			// still gives a link, with nothing between prefix and postfix.
			setProfilePicLink(FB_IMAGE_URL_PREFIX + getSenderFbId() + FB_IMAGE_URL_POSTFIX);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the sender's name and Facebook id under "from", as a request holds them, so they do
	 * not clash with the request id. The database id is not nested in a "data" string, so the
	 * constructor cannot read it back. The picture link is not written.
	 */
	public String toString() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put(JSON_OBJ_FROM, new JSONObject().put(SENDER_NAME, getSenderName()).put(SENDER_FB_ID, getSenderFbId()));
			jObject.put(SENDER_DB_ID, getSenderDbId());
			jObject.put(REQUEST_ID, getRequestId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObject.toString();
	}

	public void setSenderName(String name) {
		this.sender_name = name;
	}

	public String getSenderName() {
		return sender_name;
	}

	public void setSenderFbId(String id) {
		this.sender_fb_id = id;
	}

	public String getSenderFbId() {
		return sender_fb_id;
	}

	public void setSenderDbId(String id) {
		this.sender_db_id = id;
	}

	public String getSenderDbId() {
		return sender_db_id;
	}

	public void setRequestId(String id) {
		this.request_id = id;
	}

	public String getRequestId() {
		return request_id;
	}
	
	public void setProfilePicLink(String profilePicLink) {
		this.profile_pic_links = profilePicLink;
	}

	public String getProfilePicLink() {
		return this.profile_pic_links;
	}
	
}
