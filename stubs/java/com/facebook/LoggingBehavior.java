/*
 * Stand-in for the Facebook SDK 3.x enum com.facebook.LoggingBehavior (the app enables CACHE and
 * INCLUDE_ACCESS_TOKENS through Settings.addLoggingBehavior).
 */
package com.facebook;

/**
 * The real enum has more, such as REQUESTS.
 */
public enum LoggingBehavior {
	CACHE,
	INCLUDE_ACCESS_TOKENS
}
