/*
 * Stand-in for the Facebook SDK 3.x class com.facebook.UiLifecycleHelper, written from this app's
 * callers: it restores the active session from the saved state, keeps its StatusCallback on the
 * active session while the activity is resumed, saves the session, and forwards activity results.
 * The stand-in shows no FacebookDialog, so no dialog call is ever pending.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;
	private Session callbackSession;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session session = Session.restoreSession(savedInstanceState);
			Session.setActiveSession(session != null ? session : new Session());
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(callback);
			callbackSession = session;
		}
	}

	public void onPause() {
		if (callbackSession != null) {
			callbackSession.removeCallback(callback);
			callbackSession = null;
		}
	}

	public void onDestroy() {
		onPause();
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}

	/**
	 * The dialog callback is ignored; the real helper passes results of pending FacebookDialog
	 * calls to it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}
}
