/*
 * Stand-in for the Facebook SDK 3.x class com.facebook.Settings: getSdkVersion() and
 * addLoggingBehavior(LoggingBehavior), as this app calls them. With CACHE enabled the stand-in
 * Session logs its state changes.
 */
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {

	private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	private Settings() {
	}

	/**
	 * Fixed text here, not the real SDK's version number.
	 */
	public static String getSdkVersion() {
		return "3.x stand-in";
	}

	public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
		loggingBehaviors.add(behavior);
	}

	static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
		return loggingBehaviors.contains(behavior);
	}
}
