/*
 * Stand-in for the Facebook SDK 3.x interface com.facebook.model.GraphUser: the signed-in user as
 * the me request answers it (getId, getName, getUsername; the e-mail via getProperty("email")).
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
	public String getId();

	public String getName();

	public String getUsername();
}
