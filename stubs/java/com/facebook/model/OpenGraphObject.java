/*
 * Stand-in for the Facebook SDK 3.x interface com.facebook.model.OpenGraphObject, written from
 * this app's callers (SNSPublisher, FacebookFeedActivity, whose own interfaces extend it and
 * override getId/setId/getUrl/setUrl). Factory.createForPost makes a JSON-backed object of the
 * given type; custom properties go under getData().
 */
package com.facebook.model;

import java.util.List;

public interface OpenGraphObject extends GraphObject {
	public String getId();

	public void setId(String id);

	public String getUrl();

	public void setUrl(String url);

	public void setTitle(String title);

	public void setDescription(String description);

	public void setImageUrls(List<String> urls);

	public GraphObject getData();

	public static final class Factory {
		private Factory() {
		}

		public static OpenGraphObject createForPost(String type) {
			JsonGraphObject object = new JsonGraphObject();
			object.setProperty("type", type);
			return object;
		}
	}
}
