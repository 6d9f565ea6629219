/*
 * Stand-in for the Facebook SDK 3.x interface com.facebook.model.GraphObject: a JSON-backed
 * graph object with getProperty, setProperty and getInnerJSONObject, as this app calls them.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	public Object getProperty(String propertyName);

	public void setProperty(String propertyName, Object propertyValue);

	public JSONObject getInnerJSONObject();
}
