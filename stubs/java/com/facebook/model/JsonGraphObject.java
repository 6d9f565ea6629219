/*
 * Part of the Facebook SDK 3.x stand-in (no class of the real SDK): the one JSON-backed
 * implementation behind the stand-in's GraphObject, GraphUser, OpenGraphObject and
 * OpenGraphAction (the real SDK can view any graph object as any of these interfaces).
 * Nested graph objects and lists are stored as JSON, so getInnerJSONObject() is what is posted.
 */
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.List;

public class JsonGraphObject implements GraphUser, OpenGraphObject, OpenGraphAction {

	private final JSONObject json;

	public JsonGraphObject() {
		this(new JSONObject());
	}

	public JsonGraphObject(JSONObject json) {
		this.json = json;
	}

	public Object getProperty(String propertyName) {
		Object value = json.opt(propertyName);
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			return new JsonGraphObject((JSONObject) value);
		}
		return value;
	}

	public void setProperty(String propertyName, Object propertyValue) {
		try {
			json.put(propertyName, toJson(propertyValue));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object toJson(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof GraphObject) {
			return ((GraphObject) value).getInnerJSONObject();
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJson(item));
			}
			return array;
		}
		return value;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	private String getString(String propertyName) {
		Object value = getProperty(propertyName);
		return value == null ? null : value.toString();
	}

	public String getId() {
		return getString("id");
	}

	public void setId(String id) {
		setProperty("id", id);
	}

	public String getName() {
		return getString("name");
	}

	public String getUsername() {
		return getString("username");
	}

	public String getUrl() {
		return getString("url");
	}

	public void setUrl(String url) {
		setProperty("url", url);
	}

	public void setTitle(String title) {
		setProperty("title", title);
	}

	public void setDescription(String description) {
		setProperty("description", description);
	}

	public void setImageUrls(List<String> urls) {
		JSONArray images = new JSONArray();
		try {
			for (String url : urls) {
				images.put(new JSONObject().put("url", url));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		setProperty("image", images);
	}

	// Custom properties of an object live under "data"; the returned view writes through.
	public GraphObject getData() {
		JSONObject data = json.optJSONObject("data");
		if (data == null) {
			data = new JSONObject();
			setProperty("data", data);
		}
		return new JsonGraphObject(data);
	}

	public void setExplicitlyShared(boolean explicitlyShared) {
		setProperty("fb:explicitly_shared", explicitlyShared);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
