/*
 * Stand-in settings for the Facebook SDK 3.x stand-in in stubs/java/com/facebook (this class is
 * not part of the real SDK; Facebook is a sign-in service, so the SDK is a plain stand-in and
 * nothing leaves the machine). A run may set the signed-in user with the system properties
 * standin.facebook.id / .name / .username / .email (and standin.facebook.declined=true to make
 * every log-in fail); a test may set the public fields directly. Open Graph objects and actions
 * posted through com.facebook.Request are kept here with the id they were answered with.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class FacebookStandIn {

	// The user that the stand-in signs in; the me request answers with these.
	public static String userId;
	public static String userName;
	public static String userUsername;
	public static String userEmail;
	// When true, opening a session fails with SessionState.CLOSED_LOGIN_FAILED.
	public static boolean loginDeclined;

	// Permissions of the cached access token; null while no one is signed in.
	private static List<String> tokenPermissions;
	private static final List<JSONObject> postedObjects = new ArrayList<JSONObject>();
	private static final List<JSONObject> postedActions = new ArrayList<JSONObject>();
	private static long nextId = 500000000000001L;

	static {
		loadDefaults();
	}

	private FacebookStandIn() {
	}

	private static void loadDefaults() {
		userId = System.getProperty("standin.facebook.id", "100000000000001");
		userName = System.getProperty("standin.facebook.name", "Jamie Lee");
		userUsername = System.getProperty("standin.facebook.username", "jamie.lee");
		userEmail = System.getProperty("standin.facebook.email", "jamie.lee@example.com");
		loginDeclined = Boolean.getBoolean("standin.facebook.declined");
	}

	/** Open Graph actions posted so far, oldest first; each holds its answered "id" and the poster under "from". */
	public static synchronized List<JSONObject> getPostedActions() {
		return new ArrayList<JSONObject>(postedActions);
	}

	/** Open Graph objects posted so far, oldest first, each with its answered "id". */
	public static synchronized List<JSONObject> getPostedObjects() {
		return new ArrayList<JSONObject>(postedObjects);
	}

	/** Signs out, forgets every post and the active session, and restores the default user. */
	public static synchronized void reset() {
		tokenPermissions = null;
		postedObjects.clear();
		postedActions.clear();
		Session.setActiveSession(null);
		loadDefaults();
	}

	static synchronized List<String> getTokenPermissions() {
		return tokenPermissions == null ? null : new ArrayList<String>(tokenPermissions);
	}

	static synchronized void setTokenPermissions(List<String> permissions) {
		tokenPermissions = permissions == null ? null : new ArrayList<String>(permissions);
	}

	static synchronized JSONObject userJson() throws JSONException {
		JSONObject user = new JSONObject();
		user.put("id", userId);
		user.put("name", userName);
		user.put("username", userUsername);
		if (userEmail != null) {
			user.put("email", userEmail);
		}
		return user;
	}

	// Keeps a copy of the posted JSON with a new id and the poster, and returns the id.
	static synchronized String keepPost(boolean isAction, JSONObject posted) throws JSONException {
		JSONObject copy = new JSONObject(posted.toString());
		String id = String.valueOf(nextId++);
		copy.put("id", id);
		JSONObject from = new JSONObject();
		from.put("id", userId);
		from.put("name", userName);
		copy.put("from", from);
		(isAction ? postedActions : postedObjects).add(copy);
		return id;
	}

	// Callbacks reach the app on the main thread later, as a real asynchronous answer would.
	static void postToMain(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
