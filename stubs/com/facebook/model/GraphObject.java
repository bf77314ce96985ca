package com.facebook.model;

/**
 * Stand-in for the Facebook Android SDK 3.x interface com.facebook.model.GraphObject: a JSON object
 * the graph sent. getProperty gives the value as org.json holds it (a JSONArray for "data"), or
 * null when the property is missing or JSON null.
 */
public interface GraphObject {

	Object getProperty(String propertyName);
}
