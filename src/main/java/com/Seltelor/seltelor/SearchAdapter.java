/*
 * Turns each search result into a row, reading from the list it shares with SearchActivity. Each
 * row gets a thumbnail loaded in the background with a type-specific drawable, a type icon looked
 * up by resource name, a title, a second line, and a video mark for media items. Each row is
 * tagged "type:idx" so the activity's click listener can open the matching screen.
 */
package com.Seltelor.seltelor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Seltelor.seltelor.contents.CollectionItemList;

import java.util.ArrayList;

public class SearchAdapter extends ArrayAdapter<CollectionItemList> {
	private ArrayList<CollectionItemList> mList;
	private Context mContext;
	private int mResource;
	private LayoutInflater mInflater;
	MainApplication application;
	
	/**
	 * objects is kept by reference, so rows show the activity's later changes to that list after
	 * notifyDataSetChanged.
	 */
	public SearchAdapter(Context context, int resource,	ArrayList<CollectionItemList> objects) {
		super(context, resource, objects);
		mContext = context;
		application = (MainApplication)mContext.getApplicationContext();
		mResource = resource;
		mList = objects;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		CollectionItemList view = mList.get(position);
		// Rows are recycled: a given view is refilled, and only a missing one is inflated.
		if(convertView == null) convertView = mInflater.inflate(mResource, null);

		if(view!=null){
			int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			
			try{
				ImageView thumbImage = (ImageView) convertView.findViewById(R.id.thumbImage);
							
				DrawableBackgroundDownloader dbd = new DrawableBackgroundDownloader();
				String imgURL = view.url;
				Drawable iconDrawable = application.getResources().getDrawable(R.drawable.search_icon_frame);

				boolean isMedia = false;

				// Types A to D and F get their thumbnail URL from ThumbnailGenerator, while E and
				// unknown types use url as stored. isMedia stays false for every call.
				if( view.type.equals("A") ){
					iconDrawable = application.getResources().getDrawable(R.drawable.search_icon_artwork);
					ThumbnailGenerator tg = new ThumbnailGenerator(application);
					imgURL = tg.getImgURL(imgURL, true, isMedia);
					
				}else if( view.type.equals("B") ){
					iconDrawable = application.getResources().getDrawable(R.drawable.search_icon_event);
					ThumbnailGenerator tg = new ThumbnailGenerator(application);
					imgURL = tg.getImgURL(imgURL, true, isMedia);

				}else if( view.type.equals("C") ){
					System.out.println(  "C : " + view.title );
					iconDrawable = application.getResources().getDrawable(R.drawable.search_icon_user);
					ThumbnailGenerator tg = new ThumbnailGenerator(application);
					imgURL = tg.getImgURL(imgURL, true, isMedia);

				}else if( view.type.equals("D") ){
					iconDrawable = application.getResources().getDrawable(R.drawable.search_icon_gallery);
					ThumbnailGenerator tg = new ThumbnailGenerator(application);
					imgURL = tg.getImgURL(imgURL, true, isMedia);
				
				}else if( view.type.equals("E") ){
					iconDrawable = application.getResources().getDrawable(R.drawable.search_icon_society);
				
				}else if( view.type.equals("F") ){
					System.out.println(  "F : " + view.title );
					iconDrawable = application.getResources().getDrawable(R.drawable.search_icon_user);
					ThumbnailGenerator tg = new ThumbnailGenerator(application);
					imgURL = tg.getImgURL(imgURL, true, isMedia);
				
				}else{
					iconDrawable = application.getResources().getDrawable(R.drawable.search_icon_user);
				}
				
				// loadDrawable gets the URL, the thumbnail view and the drawable chosen for the
				// type.
				dbd.loadDrawable( imgURL, thumbImage, iconDrawable);
				

				// Two-step lookup by name: the string type_icon_<type> gives a name, and its
				// lowercase form selects the drawable icon_<name>. A missing string resource makes
				// getString throw, and any exception in this block sets the default thumbnail
				// instead.
				int iconID = getContext().getResources().getIdentifier("type_icon_"+view.type, "string", "com.Seltelor.seltelor");
				String iconTypeName = getContext().getString(iconID);
				
				iconID = getContext().getResources().getIdentifier("icon_"+iconTypeName.toLowerCase(), "drawable", "com.Seltelor.seltelor");
				ImageView iconImg= (ImageView) convertView.findViewById(R.id.userIcon);
				iconImg.setImageResource(iconID);
				
			}catch(Exception e){
				ImageView thumbImage = (ImageView) convertView.findViewById(R.id.thumbImage);
				thumbImage.setImageResource(R.drawable.artist_list_thumbnail_default);
			}

			try{
				TextView itemInfo = (TextView) convertView.findViewById(R.id.itemInfo1);
				// The title is a 25th of the screen width and the second line a 30th: at 1080 px,
				// that is 43 px and 36 px.
				itemInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor((float)screenWidth / 25f));
				itemInfo.setText(view.title);
			}catch(NullPointerException npe){}
			
			try{
				TextView itemInfo2 = (TextView) convertView.findViewById(R.id.itemInfo2);
				itemInfo2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor((float)screenWidth / 30f));
				itemInfo2.setText(view.username);
			}catch(NullPointerException npe){}
			
			// If type is null, the tag stays empty and no branch of the click listener matches it.
			String tagKey = "";
			try{
				String t = view.type;
				// F rows are tagged as C, so the click listener opens both with type C.
				if( view.type.equals("F") ) t = "C";
				tagKey = tagKey + t +":"+ view.idx;	
			}catch(NullPointerException npe){}

			try {
				// video_thumb is visible only for media items; a row layout without that view is
				// passed over by the caught exception.
				convertView.findViewById(R.id.video_thumb).setVisibility(view.isMedia ? View.VISIBLE : View.GONE);
			} catch (NullPointerException npe) {}
			convertView.setTag(tagKey);
		}
		
		return convertView;
	}
}
