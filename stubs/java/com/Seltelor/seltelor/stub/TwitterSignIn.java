package com.Seltelor.seltelor.stub;

/**
 * Stand-in for Twitter's sign-in (the page where the user signs in to Twitter and the app gets
 * the user's id back). TwitterLoginActivity asks it for the id of the user who signs in. That
 * user is a setting: the field userId, or else the system property "seltelor.twitter.uid";
 * a run or test may change either. 0 (nothing set) means the user cancelled the sign-in.
 * Nothing leaves the machine.
 */
public class TwitterSignIn {
	public static Long userId;

	public static long signIn() {
		if (userId != null) {
			return userId;
		}
		return Long.getLong("seltelor.twitter.uid", 0L);
	}
}
