/*
 * Binds each CommentList in the list to a row view, filling the name, content and date texts
 * (sized from the screen width) and a thumbnail loaded in the background. The name text and the
 * thumbnail carry a tag made of a type letter and userpk joined by "sspplliitt". The shared click
 * listener splits that tag to open ArtRoomActivity.
 */
package com.Seltelor.seltelor.module;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Seltelor.seltelor.DrawableBackgroundDownloader;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.ThumbnailGenerator;
import com.Seltelor.seltelor.contents.ArtRoomActivity;

import java.util.ArrayList;

public class CommentAdapter extends ArrayAdapter<CommentList> { 
	private Context mContext; 
    private int mResource;     
    /**
     * The same reference is passed to the superclass, and getView reads its rows from it by
     * position.
     */
    private ArrayList<CommentList> mList;
    private LayoutInflater mInflater;

    public CommentAdapter(Context c, int resource, ArrayList<CommentList> objects) {        
        super(c, resource, objects);        

        mContext = c;        
        mResource = resource;        
        mList = objects;        
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    } 
    
    @Override    
    public View getView(int position, View convertView, ViewGroup parent) { 
        View v = convertView; 
        CommentList c = mList.get(position); 

        // A recycled convertView is reused as it is; only a fresh row is inflated, without a
        // parent.
        if (v == null) {            
        	v = mInflater.inflate(mResource, null); 
        } 
        
        // For a null entry the view is returned without any of its fields being bound.
        if (c != null) { 
        	
        	DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            float screenWidth = metrics.widthPixels;
            ImageView thumbImage;
            
            try {
            	TextView nameText = (TextView)v.findViewById(R.id.itemInfo1);            
                nameText.setText(Html.fromHtml(c.username));
                // The text size is a thirtieth of the screen width in pixels, floored: a 1080 px
                // wide screen gives 36 px, and the next two texts use the same size.
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth / 30));
                nameText.setOnClickListener(userListener);
                // The type letter is "D" when usertype is "G" and "C" otherwise; the thumbnail
                // gets the same tag below.
                nameText.setTag((c.usertype.equals("G")?"D":"C")+"sspplliitt"+c.userpk);
            } catch (NullPointerException e) {}            
            
            try {
            	TextView text = (TextView)v.findViewById(R.id.itemInfo2);
 	             text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth / 30));
	             text.setText(c.content);
            } catch (NullPointerException e) {}

            try {
            	TextView text = (TextView)v.findViewById(R.id.itemInfo3);
	             text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth / 30));
	             text.setText(c.regdate);
            } catch (NullPointerException e) {}

            thumbImage = (ImageView)v.findViewById(R.id.thumbImage);
            

            // Any exception while building the URL or starting the download lands in the catch
            // below, which shows a static icon chosen by usertype instead.
            try {
				String imgURL = c.url;
				ThumbnailGenerator thumbnailGenerator = new ThumbnailGenerator((MainApplication)mContext.getApplicationContext());
				imgURL = thumbnailGenerator.getImgURL(imgURL, true);
				
				DrawableBackgroundDownloader mDownloader = new DrawableBackgroundDownloader();
				mDownloader.loadDrawable(imgURL, thumbImage, mContext.getResources().getDrawable(R.drawable.artist_list_thumbnail_default));
			} catch (Exception e1) {
				if (c.usertype.equals("G")) {
					thumbImage.setImageResource(R.drawable.search_icon_gallery);
				} else {
					thumbImage.setImageResource(R.drawable.search_icon_user);
				}
			}
            thumbImage.setTag((c.usertype.equals("G")?"D":"C")+"sspplliitt"+c.userpk);
            thumbImage.setOnClickListener(userListener);
            // The row's own tag is "idx:userpk", a different format from the click tags.
            v.setTag(c.idx+":"+c.userpk);

        }
        
        return v;
    }
    
	/**
	 * One listener serves every name and thumbnail view; each click reads the tag of the view that
	 * was clicked.
	 */
	private OnClickListener userListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            	// tag format: "<type>sspplliitt<idx>"
            	String[] tmpStr = v.getTag().toString().split("sspplliitt");
                Intent in = new Intent(mContext, ArtRoomActivity.class);
                in.putExtra("type", tmpStr[0]);
                // tmpStr[1] is the userpk part of the tag, passed on under the "idx" key.
                in.putExtra("idx", tmpStr[1]);
                mContext.startActivity(in);
        }
	};
}
