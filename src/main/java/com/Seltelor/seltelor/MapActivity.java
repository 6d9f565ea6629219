/*
 * An activity whose only work is setting activity_map as its content view when created.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.location.Geocoder;
import android.os.Bundle;

public class MapActivity extends Activity {
	Geocoder geoCoder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
	}

}
