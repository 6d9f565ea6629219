/*
 * Plain holder for one list row's text fields, filled by callers.
 */
package com.Seltelor.seltelor;

public class SimpleList {
	
	public String type;
	public String title;
	public String value;
	public String drawable;
	public String hiddenValue;
	
}
