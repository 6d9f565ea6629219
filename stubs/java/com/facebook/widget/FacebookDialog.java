/*
 * Stand-in for the Facebook SDK 3.x class com.facebook.widget.FacebookDialog: only the nested
 * Callback and PendingCall types, which this app names when it forwards activity results to
 * UiLifecycleHelper. The stand-in never presents a Facebook dialog.
 */
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

	public interface Callback {
		public void onError(PendingCall pendingCall, Exception error, Bundle data);

		public void onComplete(PendingCall pendingCall, Bundle data);
	}

	// A dialog call that waits for its activity result; the stand-in never makes one.
	public static class PendingCall {
		private PendingCall() {
		}
	}

	private FacebookDialog() {
	}
}
