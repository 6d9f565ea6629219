/*
 * A plain holder with public fields, filled by PersonalInfomationActivity's reload handler and
 * read for its link checkmarks.
 */
package com.Seltelor.seltelor.contents.settings;

/**
 * The SNS accounts linked to the signed-in user, as user/personal.json gives them. A null uid
 * means that SNS is not linked.
 */
public class PersonalItem {
	public String facebook_uid;
	public String twitter_uid;
	public String google_uid;
}
