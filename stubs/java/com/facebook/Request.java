/*
 * Stand-in for the Facebook SDK 3.x class com.facebook.Request (with Request.Callback and
 * Request.GraphUserCallback), written from this app's callers: the me request, and posts of Open
 * Graph objects and actions. It is answered by the stand-in, not the network: the me request
 * with the user in FacebookStandIn; a post is kept in FacebookStandIn and answered with its new
 * id. Both need an open session, and a post needs publish_actions. Callbacks run on the main
 * thread.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		public void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		public void onCompleted(GraphUser user, Response response);
	}

	private static final int ME = 0;
	private static final int POST_OBJECT = 1;
	private static final int POST_ACTION = 2;

	private final Session session;
	private final int kind;
	private final GraphObject posted;
	private final Callback callback;
	private final GraphUserCallback userCallback;
	private String batchEntryName;

	private Request(Session session, int kind, GraphObject posted, Callback callback, GraphUserCallback userCallback) {
		this.session = session;
		this.kind = kind;
		this.posted = posted;
		this.callback = callback;
		this.userCallback = userCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, ME, null, null, callback);
	}

	public static Request newPostOpenGraphObjectRequest(Session session, OpenGraphObject openGraphObject, Callback callback) {
		return new Request(session, POST_OBJECT, openGraphObject, callback, null);
	}

	public static Request newPostOpenGraphActionRequest(Session session, OpenGraphAction openGraphAction, Callback callback) {
		return new Request(session, POST_ACTION, openGraphAction, callback, null);
	}

	/**
	 * Here the name is only kept for toString; in the real SDK a later request in the same batch
	 * can refer to this one's result by it.
	 */
	public final void setBatchEntryName(String batchEntryName) {
		this.batchEntryName = batchEntryName;
	}

	/**
	 * Returns nothing in this stub, unlike the real SDK, which returns the RequestAsyncTask that
	 * runs the request.
	 */
	public final void executeAsync() {
		FacebookStandIn.postToMain(new Runnable() {
			public void run() {
				executeAndCallBack();
			}
		});
	}

	void executeAndCallBack() {
		Response response = answer();
		if (userCallback != null) {
			GraphObject graphObject = response.getGraphObject();
			userCallback.onCompleted(graphObject == null ? null : (GraphUser) graphObject, response);
		} else if (callback != null) {
			callback.onCompleted(response);
		}
	}

	private Response answer() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError(104, "An active access token must be used to make this request."));
		}
		try {
			if (kind == ME) {
				return new Response(new JsonGraphObject(FacebookStandIn.userJson()), null);
			}
			if (!session.getPermissions().contains("publish_actions")) {
				return new Response(null, new FacebookRequestError(200, "(#200) Requires extended permission: publish_actions"));
			}
			if (posted == null) {
				return new Response(null, new FacebookRequestError(100, "(#100) Nothing to post"));
			}
			JSONObject answer = new JSONObject();
			answer.put("id", FacebookStandIn.keepPost(kind == POST_ACTION, posted.getInnerJSONObject()));
			return new Response(new JsonGraphObject(answer), null);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(1, e.getMessage()));
		}
	}

	@Override
	public String toString() {
		return "{Request: kind: " + kind + ", batchEntryName: " + batchEntryName + "}";
	}
}
