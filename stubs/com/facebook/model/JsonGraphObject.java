package com.facebook.model;

import org.json.JSONObject;

/**
 * Part of the stand-in for the Facebook Android SDK 3.x (no class of that SDK): the one
 * GraphObject and GraphUser of the stand-in, holding the JSON object the graph answered with.
 */
public class JsonGraphObject implements GraphUser {

	private final JSONObject json;

	public JsonGraphObject(JSONObject json) {
		this.json = json;
	}

	@Override
	public Object getProperty(String propertyName) {
		Object value = json.opt(propertyName);
		return value == JSONObject.NULL ? null : value;
	}

	@Override
	public String getId() {
		return getText("id");
	}

	@Override
	public String getFirstName() {
		return getText("first_name");
	}

	@Override
	public String getLastName() {
		return getText("last_name");
	}

	@Override
	public String toString() {
		return json.toString();
	}

	private String getText(String propertyName) {
		Object value = getProperty(propertyName);
		return value == null ? null : value.toString();
	}
}
