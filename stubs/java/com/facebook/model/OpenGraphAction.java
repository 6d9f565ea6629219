/*
 * Stand-in for the Facebook SDK 3.x interface com.facebook.model.OpenGraphAction, written from
 * this app's callers (SNSPublisher; FacebookFeedActivity's RescapeAction extends it).
 * Factory.createForPost makes a JSON-backed action of the given type.
 */
package com.facebook.model;

public interface OpenGraphAction extends GraphObject {
	public void setExplicitlyShared(boolean explicitlyShared);

	public static final class Factory {
		private Factory() {
		}

		public static OpenGraphAction createForPost(String type) {
			JsonGraphObject action = new JsonGraphObject();
			action.setProperty("type", type);
			return action;
		}
	}
}
