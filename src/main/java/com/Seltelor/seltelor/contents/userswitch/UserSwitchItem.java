/*
 * A public-field record for one row of the switch list, filled from login preferences or the
 * gallery list response.
 */
package com.Seltelor.seltelor.contents.userswitch;

public class UserSwitchItem {
	public String name_en;
	public String name_kr;
	public String userpk;
	public String userType;
	public String current_location_en;
	public String current_location_kr;
	public String thumbnail;
	public boolean selected;
}
