/*
 * Stand-in for the Facebook SDK 3.x enum com.facebook.SessionState, written from this app's
 * callers (they compare with CLOSED_LOGIN_FAILED and log name()); the other states are the ones
 * the stand-in Session moves through.
 */
package com.facebook;

/**
 * The real enum also has OPENING and CREATED_TOKEN_LOADED.
 */
public enum SessionState {
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
