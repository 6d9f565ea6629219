/*
 * Builds filter rows from SimpleList items and reuses recycled views. Rows with a drawable get a
 * highlighted background when the value equals the title, and other rows show the value as a
 * subtitle. Every row gets a bold title and is tagged "type:hiddenValue" for click handling.
 */
package com.Seltelor.seltelor;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FilterAdapter extends ArrayAdapter<SimpleList> {
 
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<SimpleList> mList;
	private int mResource;
	
	public FilterAdapter(Context context, int layoutResource, ArrayList<SimpleList> object){

		super(context, layoutResource, object);
		mContext = context;
		mResource = layoutResource;
		mList = object;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	@Override
	public View getView(int position, View convertView,ViewGroup parent){
		
		SimpleList item = mList.get(position);
		
		// Inflated without a parent, so the layout parameters of the row's root are not applied.
		if(convertView == null) convertView = mInflater.inflate(mResource, null);
		
		if(item != null){
			float screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;	

			if(item.drawable != null){
				ImageView bgImage = (ImageView) convertView.findViewById(R.id.itemBg);

				// Items with a drawable must have a non-null value.
				if(item.value.equals(item.title)){
					bgImage.setImageResource(R.drawable.filter_btn_general_click);
				}else{
					bgImage.setImageResource(R.drawable.filter_btn_general_default);
				}
				
			}else{

				TextView textSub = (TextView) convertView.findViewById(R.id.itemSub);
				// The text size is a thirtieth of the screen width in pixels, rounded down; for
				// example, 1080 px gives 36 px.
				textSub.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor(screenWidth / 30)); 
				textSub.setText(item.value);
			
			}

			TextView textTitle = (TextView) convertView.findViewById(R.id.itemTitle); 
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor(screenWidth / 30));
			textTitle.setText(Html.fromHtml("<b>"+item.title+"</b>"));
			
			String tag = item.type + ":" + item.hiddenValue;
			convertView.setTag(tag); 
		}
		
		return convertView;
	}


}
