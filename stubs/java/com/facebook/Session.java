/*
 * Stand-in for the Facebook SDK 3.x class com.facebook.Session (with Session.StatusCallback,
 * Session.Builder, Session.OpenRequest, Session.NewPermissionsRequest), written from this app's
 * callers. Facebook is a sign-in service, so this is a plain stand-in: a session opens at once
 * (or fails when FacebookStandIn.loginDeclined is set), granting the permissions asked for; the
 * granted permissions are kept as the cached token until closeAndClearTokenInformation(). Status
 * callbacks run later on the main thread. Nothing leaves the machine.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	private static final String TAG = "Session";
	private static final String KEY_STATE = "com.facebook.standin.Session.state";
	private static final String KEY_PERMISSIONS = "com.facebook.standin.Session.permissions";

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	Session() {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new active session and opens it from the cached token, or, without one, when a log-in
	 * may be shown. Returns null when it was not opened.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		List<String> cached = FacebookStandIn.getTokenPermissions();
		Session session = new Session();
		setActiveSession(session);
		if (cached == null && !allowLoginUI) {
			return null;
		}
		OpenRequest request = new OpenRequest(activity);
		request.setCallback(callback);
		if (cached != null) {
			request.setPermissions(cached);
		}
		session.open(request);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putString(KEY_STATE, session.state.name());
			bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.permissions));
		}
	}

	static Session restoreSession(Bundle bundle) {
		if (bundle == null || bundle.getString(KEY_STATE) == null) {
			return null;
		}
		Session session = new Session();
		session.state = SessionState.valueOf(bundle.getString(KEY_STATE));
		session.permissions.addAll(bundle.getStringArrayList(KEY_PERMISSIONS));
		return session;
	}

	public final synchronized boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final synchronized boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public final synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public final void openForRead(OpenRequest openRequest) {
		// Same as openForPublish in this stub, with no check on the permissions asked for; the
		// real SDK throws a FacebookException when a read open asks for a publish permission.
		open(openRequest);
	}

	public final void openForPublish(OpenRequest openRequest) {
		open(openRequest);
	}

	public final void requestNewReadPermissions(NewPermissionsRequest request) {
		// Likewise unchecked here, where the real SDK refuses publish permissions in a read
		// request.
		requestNewPermissions(request);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	/** No log-in activity is ever started by the stand-in, so there is no result to take. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void closeAndClearTokenInformation() {
		FacebookStandIn.setTokenPermissions(null);
		synchronized (this) {
			if (isClosed()) {
				return;
			}
			state = SessionState.CLOSED;
		}
		postStateChange(null);
	}

	synchronized void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void open(OpenRequest request) {
		synchronized (this) {
			if (state != SessionState.CREATED) {
				throw new UnsupportedOperationException("Session: an attempt was made to open a session that is " + state + ".");
			}
			addCallback(request.callback);
			if (FacebookStandIn.loginDeclined) {
				state = SessionState.CLOSED_LOGIN_FAILED;
			} else {
				List<String> cached = FacebookStandIn.getTokenPermissions();
				if (cached != null) {
					permissions.addAll(cached);
				}
				grant(request.permissions);
				state = SessionState.OPENED;
			}
		}
		postStateChange(state == SessionState.CLOSED_LOGIN_FAILED ? new Exception("Log in declined (FacebookStandIn.loginDeclined)") : null);
	}

	private void requestNewPermissions(NewPermissionsRequest request) {
		synchronized (this) {
			if (!isOpened()) {
				throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
			}
			addCallback(request.callback);
			grant(request.permissions);
			state = SessionState.OPENED_TOKEN_UPDATED;
		}
		postStateChange(null);
	}

	private void grant(List<String> asked) {
		for (String permission : asked) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		FacebookStandIn.setTokenPermissions(permissions);
	}

	private void postStateChange(final Exception exception) {
		final SessionState newState;
		final List<StatusCallback> targets;
		synchronized (this) {
			newState = state;
			targets = new ArrayList<StatusCallback>(callbacks);
		}
		if (Settings.isLoggingBehaviorEnabled(LoggingBehavior.CACHE)) {
			Log.d(TAG, "state " + newState + ", permissions " + getPermissions());
		}
		FacebookStandIn.postToMain(new Runnable() {
			public void run() {
				for (StatusCallback callback : targets) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", permissions:" + permissions + "}";
	}

	public static final class Builder {
		/**
		 * The context is ignored here; the real Builder reads the application id from it.
		 */
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static final class OpenRequest {
		List<String> permissions = Collections.emptyList();
		StatusCallback callback;

		/**
		 * The activity is ignored, as no log-in is shown; the real SDK starts its log-in activity
		 * from it.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}

		// The stand-in shows no log-in UI, so the behaviour changes nothing.
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;

		/**
		 * The activity is ignored here too.
		 */
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
