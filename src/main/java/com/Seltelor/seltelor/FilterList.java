/*
 * Holds one filter entry's type, item code and title, a value and that value's code.
 */
package com.Seltelor.seltelor;

public class FilterList {

	public String type;
	public String itemCode;
	public String itemTitle;
	public String value; 
	public String valueCode;
	
}
