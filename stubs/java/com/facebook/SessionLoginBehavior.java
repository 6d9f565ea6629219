/*
 * Stand-in for the Facebook SDK 3.x enum com.facebook.SessionLoginBehavior (the app passes
 * SSO_WITH_FALLBACK to Session.OpenRequest.setLoginBehavior). The stand-in shows no log-in UI.
 */
package com.facebook;

/**
 * The real enum also has SSO_ONLY and SUPPRESS_SSO.
 */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
