/*
 * A RelativeLayout subclass that only passes its context to the superclass.
 */
package com.Seltelor.seltelor;

import android.content.Context;
import android.widget.RelativeLayout;

public class NavigationView extends RelativeLayout{
	public NavigationView(Context context) {
		super(context);
	}
}
