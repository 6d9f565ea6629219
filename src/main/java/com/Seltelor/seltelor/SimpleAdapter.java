/*
 * Binds SimpleList items to rows of one layout for a ListView and styles each row by the item's
 * type. Help rows get a numbered background, filter_sub rows get a selection mark, and other
 * filter rows get either a colour square or value text. Every bound row also gets a string tag
 * built from the item's fields. SimpleListActivity's tap listener splits that tag on ':' to decide
 * where a tap goes.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SimpleAdapter extends ArrayAdapter<SimpleList> {

	/**
	 * Read only when adding a colour square, to get the display metrics that size it; nothing in
	 * this class assigns it.
	 */
	public Activity mActivity;

	private Context mContext;
	private int mResource;
	/**
	 * The same list object handed to the superclass, so rows added to it appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<SimpleList> mList;
	private LayoutInflater mInflater;

	public SimpleAdapter(Context context, int resource, ArrayList<SimpleList> list) {
		super(context, resource,list);
		
		mContext = context;
		mResource = resource;
		mList = list;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SimpleList simpleItem = mList.get(position);
		
		// Inflated without a parent, so the layout root's params are not applied. A recycled view
		// keeps whatever an earlier item set on it, so later steps reset what they change.
		if (convertView == null)
			convertView = mInflater.inflate(mResource, null);
	 	
	 	if (simpleItem != null) {
	 		
	 		String tag = "";
	 		// Title sizes below are fractions of this pixel width: on a 1080-pixel screen, help
	 		// titles get floor(1080/33) = 32 px and other titles get floor(1080/30) = 36 px.
	 		float screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
	 		
	 		ImageView itemBg = (ImageView)convertView.findViewById(R.id.itemBg);
	 		
		    // A NullPointerException here, such as from a null type, value or hiddenValue, skips
		    // the rest of the styling, but the title and tag are still set below.
		    try {
		    	// A recycled row drops the colour swatch that an earlier colour item added to it.
		    	if (convertView.findViewWithTag("color") != null) {
		    		((RelativeLayout)convertView).removeView(convertView.findViewWithTag("color"));
		    	}
		    	if (simpleItem.type.equals("help")) {
		    		itemBg.setImageResource(R.drawable.help_btn_list_default);
			    	TextView itemNumber = (TextView)convertView.findViewById(R.id.itemNumber);
			    	itemNumber.setVisibility(View.VISIBLE);
			    	itemNumber.setText((position + 1) + "");
		    	}
		    	else if (simpleItem.type.equals("filter_sub")) {
		    		itemBg.setImageResource(R.drawable.filter_btn_general_default);
		    		// A choice row is marked when its title equals the current value, or when the
		    		// title is usercolor and the value is a colour code.
		    		boolean isSelected = simpleItem.title.equals(simpleItem.value);
		    		// The pattern accepts three or six hex digits with an optional leading '#'.
		    		if (simpleItem.value.matches("^#?(([a-fA-F0-9]){3}){1,2}$") && simpleItem.title.equals("usercolor"))
		    			isSelected = true;
		    		
		    		if (isSelected)
		    			convertView.findViewById(R.id.filter_selected).setVisibility(View.VISIBLE);
		    		else
		    			convertView.findViewById(R.id.filter_selected).setVisibility(View.INVISIBLE);
		    	}
		    	else if (simpleItem.type.contains("filter")) {
		    		
		    		// A hidden value of three or six hex digits is shown as a coloured square in
		    		// place of the itemSub text.
		    		if (simpleItem.hiddenValue.matches("^#?(([a-fA-F0-9]){3}){1,2}$")) {

		    			DisplayMetrics dm = new DisplayMetrics();
		    			mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		    		    
		    		    View v = new View(mContext);
		    		    v.setTag("color");
		    		    v.setBackgroundColor(Color.parseColor("#" + simpleItem.hiddenValue));
		    		    
		    		    // 30 dp converted to pixels with the screen density; at density 2.0 that
		    		    // is 60 px.
		    		    int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);
		    		    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(size, size);
		    		    // Right-aligned with itemSub and vertically centred, so the square takes
		    		    // the place of the text that is hidden just below.
		    		    param.addRule(RelativeLayout.ALIGN_RIGHT, R.id.itemSub);
		    		    param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		    		    v.setLayoutParams(param);
		    		    ((RelativeLayout)convertView).addView(v);
		    		    
		    		    convertView.findViewById(R.id.itemSub).setVisibility(View.INVISIBLE);
		    		    
		    		}
		    		else {
		    			
		    			if (convertView.findViewWithTag("color") != null) {
		    				((RelativeLayout)convertView).removeView(convertView.findViewWithTag("color"));
		    			}
		    			
		    			// Visibility is reset because a recycled row may still have itemSub hidden
		    			// from an earlier colour item.
		    			TextView itemSub = (TextView)convertView.findViewById(R.id.itemSub);
		    			itemSub.setVisibility(View.VISIBLE);
		    			itemSub.setText(simpleItem.value);
		    		}
		    	}
		    }
		    catch (NullPointerException npe) {
		    	
		    }
		    
		    try {
		    	TextView itemTitle = (TextView)convertView.findViewById(R.id.itemTitle);
		    	
		    	if (simpleItem.type.equals("help")) {
		    		itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor(screenWidth / 33));
		    		itemTitle.setText(simpleItem.title);
		    	}
		    	else if (simpleItem.type.contains("filter")) {
					// Filter rows show the drawable field as their title text, not title.
					itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor(screenWidth / 30));
					itemTitle.setText(simpleItem.drawable);
				}
		    	else {
		    		itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor(screenWidth / 30));
		    		// Other rows show the title in bold through HTML.
		    		itemTitle.setText(Html.fromHtml("<b>" + simpleItem.title + "</b>"));
		    	}
		    	// Reached only when no exception was thrown, so only on this path does the title
		    	// start the tag.
		    	tag += simpleItem.title;
		    }
		    catch (NullPointerException npe) {
		    	// With a null type the calls above throw, so the title is still shown at the
		    	// default size. The tag gets no title on this path and is rebuilt at the end.
		    	try {
			    	TextView itemTitle = (TextView)convertView.findViewById(R.id.itemTitle);
			    	itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor(screenWidth / 30));
			    	itemTitle.setText(simpleItem.title);
		    	}
		    	catch (NullPointerException nnpe) {
		    		tag += ":none";
		    	}
		    }
		    
		    // The tag's second part is the type, or the drawable for filter rows.
		    if (simpleItem.type != null && !simpleItem.type.contains("filter")) {
			    try {
			    	tag += ":" + simpleItem.type;
			    }
			    catch (NullPointerException npe) {
			    	tag += ":none";
			    }
		    }
		    else if (simpleItem.type != null && simpleItem.type.contains("filter")) {
		    	tag += ":" + simpleItem.drawable;
		    }
		    
		    try {
		    	// Concatenating a null hiddenValue gives the text null, not an exception, so
		    	// settings rows end up tagged 'title:setting:null'.
		    	tag += ":" + simpleItem.hiddenValue;
		    }
		    catch (NullPointerException npe) {
		    	tag += ":none";
		    }
		    
		    // Rows without a type, such as the terms rows, get a two-part tag 'title:hiddenValue',
		    // for example 'Terms:company/terms.json'. The tap listener reads this as a title and a
		    // URL.
		    if (simpleItem.type == null) {
		    	tag = simpleItem.title + ":" + simpleItem.hiddenValue;
		    }
		    
		    // The tap listener reads this tag back from the tapped row view, so it is rebuilt on
		    // every bind of a recycled row.
		    convertView.setTag(tag);
		    
	    }
		        
	    return convertView;
	}
}
