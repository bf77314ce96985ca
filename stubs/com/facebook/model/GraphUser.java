package com.facebook.model;

/**
 * Stand-in for the Facebook Android SDK 3.x interface com.facebook.model.GraphUser: the user the
 * graph's GET /me answers with ({id,name,first_name,last_name,email?}).
 */
public interface GraphUser extends GraphObject {

	String getId();

	String getFirstName();

	String getLastName();
}
