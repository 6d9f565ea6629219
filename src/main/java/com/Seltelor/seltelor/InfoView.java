/*
 * Shows the details of one item in a panel: a native header (thumbnail, icon, title, counts) above
 * an HTML body in a WebView. The one-letter infoType selects the item kind. A caller sets
 * currentActivity, idx and infoType, then calls drawInfo. drawInfo fetches JSON on a background
 * thread, stores it in infoData and posts to reloadHandler, so drawView runs on the thread that
 * built the view. drawView resets jsonString to a stylesheet and hands off to one draw method,
 * which fills header views, appends list markup section by section and ends with loadWebView.
 * Links in that markup use small custom schemes such as artist:, gallery:, color: or geo:, and the
 * WebViewClient turns them into activity launches. Each JSON field is read in its own try block,
 * so a missing key drops only its own row or section.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.Seltelor.seltelor.contents.ArtistListActivity;
import com.Seltelor.seltelor.contents.ArtworkListActivity;
import com.Seltelor.seltelor.contents.ArtworkViewActivity;
import com.Seltelor.seltelor.contents.settings.PersonalInfomationActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RelativeLayout that hosts the inflated info layout and keeps all its state in fields, so one
 * instance shows one item at a time. Each draw rebuilds jsonString from the start.
 */
public class InfoView extends RelativeLayout {
	/**
	 * Parsed server answer, written by requestInfo on a worker or timer thread and read by the
	 * draw methods once reloadHandler delivers its message. A body that fails to parse leaves the
	 * previous value in place, which is null on the first load.
	 */
	public JSONObject infoData;
	/**
	 * Context for every startActivity, Geocoder and display-metrics call. It must be set before
	 * drawInfo, because both link taps and drawing dereference it.
	 */
	public Activity currentActivity;
	/**
	 * Id of the item shown. It is sent as idx or folderidx, compared with the logged-in userpk to
	 * decide whether the setting button appears, and passed on as idxString by openCommunity and
	 * smember: links.
	 */
	public int idx;
	/**
	 * Letter A to H that picks the endpoint in requestInfo and the draw method in drawView, and
	 * also names resources as type_icon_<infoType>. F and G share one path; H has its own.
	 */
	public String infoType;
	
	private MainApplication application;
	/**
	 * Sends the form-encoded requests built in requestInfo; created in the constructor from the
	 * application.
	 */
	JSONParser parser;
	/**
	 * Holds the delayed second request scheduled by drawInfo. reloadHandler cancels and clears it
	 * once any answer has been handled.
	 */
	Timer timer;
	
	/**
	 * Display metrics, filled and cached by convertSize on its first call.
	 */
	private DisplayMetrics dm;
	
	WebView webView;
	/**
	 * Root of the inflated layout; most header views are looked up through it.
	 */
	View v;
	/**
	 * HTML being assembled. drawView resets it to a meta tag and stylesheet, each draw method
	 * appends its sections, and loadWebView renders the result.
	 */
	String jsonString;
	/**
	 * Title and category of a folder or project, kept so the setting button can pass them to
	 * EditFolderActivity.
	 */
	String titleString;
	String categoryString;
	
	/**
	 * Routes every link tapped in the info page. The prefix before the first ':' picks a screen,
	 * and the text after it is the data. Because startsWith is used, artisttype and gallerytype
	 * must stay before artist and gallery, or those shorter prefixes would catch them first.
	 */
	WebViewClient client = new  WebViewClient () {
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 // Stays false only for a null url, which is left to the WebView. Every non-null url
			 // is consumed here and never loaded in place.
			 boolean handled = false;
			 if(url != null){
				 // Splits on every ':', so data[1] is only the text between the first and second
				 // colon. For example, 'artist:15' gives data[1] = '15'.
				 String[] data = url.split("\\:");
				 
				 if(url.startsWith("artisttype")){
					 Intent intent = new Intent(currentActivity, ArtistListActivity.class);
					 intent.putExtra("type", R.string.title_activity_artist_list);
					 // Builds 'code:label:null', where the label is the string resource
					 // filter_artist_type_<code>. A code with no such resource makes getIdentifier
					 // return 0, and getString then throws Resources.NotFoundException.
					 intent.putExtra("artist_type", data[1]+":"+getResources().getString(
							 getResources().getIdentifier("filter_artist_type_"+data[1], "string", "com.Seltelor.seltelor")
					 )+":"+"null");
					 intent.putExtra("need_back_button", true);
					 currentActivity.startActivity(intent);
				 }else if(url.startsWith("gallerytype")){
					 Intent intent = new Intent(currentActivity, ArtistListActivity.class);
					 intent.putExtra("type", R.string.title_activity_galleries);
					 intent.putExtra("gallery_type", data[1]+":"+getResources().getString(getResources().getIdentifier("filter_gallery_type_"+data[1], "string", "com.Seltelor.seltelor"))+":"+"null"); // the key and "code:label:null" form the galleries filter (D_category) reads
					 intent.putExtra("need_back_button", true);
					 currentActivity.startActivity(intent);
				 }else if(url.startsWith("artist")){
					 // Artist and gallery pages open ArtRoomActivity with type C or D, the same
					 // letters drawView uses for artist and gallery info.
					 Intent intent = new Intent(currentActivity, ArtRoomActivity.class);
					 intent.putExtra("type", "C");
					 intent.putExtra("idx", data[1]);
					 currentActivity.startActivity(intent);
				 }else if(url.startsWith("gallery")){
					 Intent intent = new Intent(currentActivity, ArtRoomActivity.class);
					 intent.putExtra("type", "D");
					 intent.putExtra("idx", data[1]);
					 currentActivity.startActivity(intent);
				 }else if(url.startsWith("event")){
					 // Event links open a single ArtworkViewActivity page of type B with swiping
					 // turned off.
					 Intent intent = new Intent(currentActivity, ArtworkViewActivity.class);
					 intent.putExtra("type", "B");
					 intent.putExtra("idx",data[1]);
					 intent.putExtra("isNoSwipe", true);
					 currentActivity.startActivity(intent);
				 }else if(url.startsWith("artworktag")){
					 Intent intent = new Intent(currentActivity, ArtworkListActivity.class);
					 // Tag links are written as 'artworkTag:<code>~<label>' because a second ':'
					 // would be cut off by the split. The '~' is turned back into ':' here, so
					 // '12~Oil' becomes '12:Oil'.
					 intent.putExtra("tag",data[1].replaceAll("~", ":"));
					 currentActivity.startActivity(intent);
				 }else if(url.startsWith("customtag")){
					 // Free-text tags open a search with the tag text as the keyword.
					 Intent intent = new Intent(currentActivity, SearchActivity.class);
					 intent.putExtra("keyword",data[1]);
					 currentActivity.startActivity(intent);
				 }else if(url.startsWith("color")){
					 Intent intent = new Intent(currentActivity, ArtworkListActivity.class);
					 // A 'color:<hex>' link becomes '<hex>:<filter_color_usercolor text>:null'.
					 // For example, 'color:ff8800' starts with 'ff8800:'.
					 intent.putExtra("color", data[1]+":"+getResources().getString(R.string.filter_color_usercolor)+":"+"null");
					 currentActivity.startActivity(intent);
				 }else if(url.startsWith("smember")){
					 Intent intent = new Intent(currentActivity, ArtistListActivity.class);
					 // Member links carry the society's idx, sent as idxString with the
					 // society-member list title.
					 intent.putExtra("type", R.string.info_society_member);
					 intent.putExtra("idxString", data[1]);
					 intent.putExtra("need_back_button", true);
					 currentActivity.startActivity(intent);
				 }else if(url.startsWith("mail")){
					 // mailto: links open an ACTION_SENDTO chooser with the address already inside
					 // the Uri.
					 Uri uri = Uri.parse(url);
					
					 Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					 currentActivity.startActivity(intent);
					 
				 }else if(url.startsWith("geo")){
					 // Geo links have the form 'geo:<lat>,<lng>,<title>'. For example,
					 // 'geo:37.5,127.0,Hall' becomes 'geo:37.5,127.0?q=37.5,127.0(Hall)', which
					 // map apps show as a labelled pin. A title containing a comma keeps only its
					 // first part.
					 String[] geos = url.split(",");
					 String lat = geos[0].replace("geo:", "");
					 String lng = geos[1];
					 String title = geos[2];
					 String geoUrl = "geo:" + lat + "," + lng;
					 String q = lat + "," + lng +"(" + title + ")";
					 String location = geoUrl+"?q="+q;
					 Uri uri = Uri.parse(location);
					
					 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					 currentActivity.startActivity(intent);
					 
				 }else if(url.startsWith("tel")){
					 // tel: links only open the dialer with the number filled in; ACTION_DIAL does
					 // not place the call.
					 Uri uri = Uri.parse(url);
					 Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					 currentActivity.startActivity(intent);
					 
				 }else if(url.startsWith("homepage")){
					 Intent intent = new Intent(currentActivity, WebViewActivity.class);
					 if(data.length == 3){
						 intent.putExtra("url", data[1]+":"+data[2]);
					 }else{
						 intent.putExtra("url", data[1]);
					 }
					 intent.putExtra("url", url.substring(url.indexOf(':') + 1)); // all after "homepage:", as a port's ':' splits it further
					 intent.putExtra("type", "direct");
					 currentActivity.startActivity(intent);
					 
				 }else{
					 // Any other url opens in WebViewActivity in direct mode, for example http
					 // links that Linkify added to descriptions.
					 Intent intent = new Intent(currentActivity, WebViewActivity.class);
					 intent.putExtra("url", url);
					 intent.putExtra("type", "direct");
					 currentActivity.startActivity(intent);
				 }
				 handled = true;
			 }
    		 
    		 return handled;
    	 }
	};
	
	/**
	 * Inflates info_view_layout and prepares the WebView; data arrives later through drawInfo. The
	 * object must be built on a thread with a Looper, normally the UI thread, because the Handler
	 * fields bind to that thread when they are initialised.
	 */
	public InfoView(Context context) 
	{
		super(context);
		// The application context is cast to MainApplication; any other Application class would
		// throw ClassCastException here.
		this.application = (MainApplication) context.getApplicationContext();
        parser = new JSONParser(application);

		// Inflated with a null root, so the layout_* attributes on the layout's root element are
		// not applied. addView then gives the view the RelativeLayout's default wrap-content
		// params.
		v = LayoutInflater.from(context).inflate(R.layout.info_view_layout, null, false);

  		this.addView(v);
  		// An empty listener still makes the title clickable, so taps on it are consumed there
  		// instead of reaching views beneath.
  		v.findViewById(R.id.naviTitle).setOnClickListener(new OnClickListener() {
  			public void onClick(View v) {
  				
  			}
  		});
  		
		webView = (WebView)v.findViewById(R.id.webView);
		// JavaScript stays off; the page is static markup, and every interaction goes through the
		// client's link handling.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.setWebViewClient(client);
	}

	/**
	 * Shared by the follower, following and society buttons. Each button's tag holds a string
	 * resource id; toString and parseInt turn it back into an int, which is sent as the list type,
	 * with idx sent as idxString.
	 */
	View.OnClickListener openCommunity = new View.OnClickListener() {
  		public void onClick(View v) {
  			Intent intent = new Intent(currentActivity, ArtistListActivity.class);
			intent.putExtra("idxString", idx+"");
  			intent.putExtra("need_back_button", true);
  			intent.putExtra("type", Integer.parseInt(v.getTag().toString()));
			currentActivity.startActivity(intent);
  		}
  	};
	
	/**
	 * Starts one fetch cycle. One request runs at once on a new thread, and a second is scheduled
	 * on a Timer four seconds later as a retry. reloadHandler cancels that timer when the first
	 * answer is handled, so usually only one draw happens. A timer left from an earlier call is
	 * cancelled first.
	 */
	public void drawInfo() {
		if(timer != null){
			timer.cancel();
		}
		try{
			TimerTask mTask;
			mTask = new TimerTask()
			{
				public void run() {  
					requestInfo.run();
		        }
		    };
		    timer = new Timer();
		    // The delay is 4000 ms. If the first request takes longer than that, both requests
		    // finish and drawView runs twice, each time rebuilding jsonString from the start.
		    timer.schedule(mTask, 4000);
		}catch(Exception e) {}
	    
	    // The network call runs off the UI thread; its result comes back only through
	    // reloadHandler.
	    Thread thread = new Thread(requestInfo);
		thread.start();
	}
	
	/**
	 * Artwork layout. It fills the header with thumbnail, type icon, title, artist name and like
	 * and rescape counts. It then appends sections for the artist, description, tags, colour
	 * swatches and exhibition history, and renders.
	 */
	private void drawArtworkInfo(){
		RelativeLayout artworkLayout = (RelativeLayout)v.findViewById(R.id.artworkInfo);
		artworkLayout.setVisibility(View.VISIBLE);
		
		ImageView folderFrame = (ImageView)v.findViewById(R.id.thumbFrame);
		folderFrame.setVisibility(View.VISIBLE);
		
		try {
			String imgURL = infoData.getString("img_0_src");
			ThumbnailGenerator gen = new ThumbnailGenerator(application);
			// ThumbnailGenerator maps the stored image path to a URL for the downloader, which
			// gets the empty drawable as its placeholder.
			imgURL = gen.getImgURL(imgURL, true, false);
			Log.i("InfoView", "imgURL:"+imgURL);
			ImageView imageView = (ImageView)v.findViewById(R.id.artworkThumb);
            
			DrawableBackgroundDownloader bga = new DrawableBackgroundDownloader();
			bga.loadDrawable(imgURL, imageView, application.getResources().getDrawable(R.drawable.empty));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		// The icon takes two lookups: the string type_icon_<infoType> gives a name, and that name
		// lowercased gives the drawable icon_<name>. If the string resource is missing, getString
		// throws, and nothing here catches it.
		ImageView icon = (ImageView)findViewById(R.id.artworkIcon);
		int stringID = getContext().getResources().getIdentifier("type_icon_"+infoType, "string", "com.Seltelor.seltelor");
		String typeString = getContext().getString(stringID);
		int drawableID = getContext().getResources().getIdentifier("icon_"+typeString.toLowerCase(Locale.getDefault()), "drawable", "com.Seltelor.seltelor");
		icon.setImageResource(drawableID);
		
		try{
			TextView text = (TextView)findViewById(R.id.artworkTitle);
			// MainApplication.isLocale("en") picks the _en field for English and the _kr field
			// otherwise; every localized field below follows the same rule.
			text.setText(infoData.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr"));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			TextView text = (TextView)findViewById(R.id.artworkName);
			text.setText("by "+infoData.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr"));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			TextView text = (TextView)findViewById(R.id.artworkCount);
			// text_likes_rescapes is a format string that takes the like count, then the rescape
			// count.
			text.setText(
					getResources().getString(R.string.text_likes_rescapes, infoData.getString("like_count"), infoData.getString("rescape_count"))
			);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		// A bare file name like this one resolves against the assets base URL set in loadWebView.
		// It stays in use only when sns_picture_src is missing.
		String artistIcon = "artwork_info_thumbnail_artist_default.png";
		try {
			ThumbnailGenerator gen = new ThumbnailGenerator(application);
			artistIcon = gen.getImgURL(infoData.getString("sns_picture_src"), true, false);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			jsonString += "<ul class='top_li'><li><img src='artwork_info_icon_artists.png' width=8 height=9> "+getResources().getString(R.string.info_event_artist);
			// The artist row links to 'artist:<object_fk>', which the client opens as an
			// ArtRoomActivity of type C.
			jsonString += "<li><ul class='cont_icon' style='padding-bottom:2px;'><li><a href='artist:"+infoData.getString("object_fk")+"'>"+
					"<img src='"+artistIcon+"' width=30 height=30 valign=middle> "+infoData.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr")+"</a>"+
					"</ul></ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			// Only a present, non-empty description adds this section.
			if(infoData.has("description") && infoData.getString("description").length() > 0 ){
				String descString = infoData.getString("description");
				// Entities already escaped in the text are parked as marker words so toHtml cannot
				// escape them again. Linkify wraps web addresses in URL spans, and toHtml writes
				// those as <a> tags while escaping raw '<' and '>'. Those escapes are then undone,
				// so raw markup in the text becomes live HTML. The markers return as &lt; and
				// &gt;, so escaped text stays visible, and an escaped <br/> finally becomes a real
				// line break.
				descString = descString.replaceAll("&lt;", "괄호열기");
				descString = descString.replaceAll("&gt;", "괄호닫기");
				Spannable sp = new SpannableString(descString);
				Linkify.addLinks(sp, Linkify.WEB_URLS);
				descString = Html.toHtml(sp);
				descString = descString.replaceAll("&lt;", "<");
				descString = descString.replaceAll("&gt;", ">");
				descString = descString.replaceAll("괄호열기", "&lt;");
				descString = descString.replaceAll("괄호닫기", "&gt;");
				descString = descString.replaceAll("&lt;br/&gt;", "<br/>");
				jsonString += "<ul class='top_li'><li><img src='artwork_info_icon_artwork_info.png' width=8 height=9> "+
						getResources().getString(R.string.info_artwork_about)+
					"<ul class='cont_wide'><li>"+descString+"</ul>"+
					"</ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		if(!infoData.isNull("artworks_tags")){
			try{
				String text = "";
	        	// artworks_tags is a comma list of 'code|label|label' triples; only entries with
	        	// exactly three parts are shown. Code '0' marks a free-text tag, linked by index 1
	        	// as customTag. Other codes link as artworkTag with index 2 in English and index 1
	        	// otherwise. For example, in English '7|x|Oil' gives artworkTag:7~Oil.
	        	String[] tags = infoData.getString("artworks_tags").split("\\,");
					
				for(int i = 0;i < tags.length;i ++){
					String[] atags = tags[i].split("\\|");
					if(atags.length == 3){
						if(atags[0].equals("0")){
							text += (i == 0 ? "" : ", ")+"<a href='customTag:"+atags[1]+"' style='color:#414042;'>"+atags[1]+"</a>";
		        		}
		        		else{
		        			text += (i == 0 ? "" : ", ")+"<a href='artworkTag:"+atags[0]+"~"+
		        					atags[(MainApplication.isLocale("en") ? 2 : 1)]+"' style='color:#296a9d;'>"+atags[(MainApplication.isLocale("en") ? 2 : 1)]+"</a>";
		        		}
					}
				}
				jsonString += "<ul class='top_li'><li><img src='artwork_info_icon_tag.png' width=8 height=9> "+getResources().getString(R.string.info_artwork_tags)+
					"<ul class='cont_wide'><li>"+text+"</li></ul></ul>";
			}catch(JSONException ex){
				ex.printStackTrace();
			}
		}
		
		try{
			String text = "";
			JSONArray jsonArray = infoData.getJSONArray("color");
			// The right margin is a thirtieth of the screen width, for example 24 px on a 720 px
			// wide screen, so the swatches spread with the display.
			int margin = currentActivity.getBaseContext().getResources().getDisplayMetrics().widthPixels/30;
			for(int i = 0;i < jsonArray.length();i ++){
				String color = jsonArray.getJSONObject(i).getString("original_color");
				// The first five swatches form the top row. At index 4 a clearing div and a new
				// <li> start the second row, whose swatches get a larger top margin and corner
				// radius.
				if(i < 5){
					text += "<a href='color:"+color+"'><div style='float:left;width:30px;height:30px;margin-right:"+margin+"px;margin-top:5px;border-radius:3px;background:#"+color+";'>" +
						" </div></a>";
				}else{
					text += "<a href='color:"+color+"'><div style='float:left;width:30px;height:30px;margin-right:"+margin+"px;margin-top:10px;border-radius:4px;background:#"+color+";'>" +
						" </div></a>";
				}
				if(i == 4){
					text += "<div style='clear:both;height:0px;overflow:hidden;'></div><li>";
				}
			}
			jsonString += "<ul class='top_li'><li><img src='artwork_info_icon_color_theme.png' width=8 height=9> "+getResources().getString(R.string.info_artwork_color)+
					"<ul class='cont_icon2'><li>"+text+"<div style='clear:both;height:0px;overflow:hidden;'></div></ul>"+
					"</ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			// Each history entry shows the event title with the first four characters of end_date
			// in parentheses, then '@' and the venue name. The title becomes an event: link and
			// the venue a gallery: link only when events_fk or gallery_fk is not null.
			if(infoData.getJSONArray("history").length() > 0){
				String text = "";
				for(int i = 0;i < infoData.getJSONArray("history").length();i ++){
					JSONObject object = infoData.getJSONArray("history").getJSONObject(i);
					text += "<li><ul class='cont_dot'><li>";
					
					if(!object.isNull("events_fk")){
						text += "<a href='event:"+object.getString("events_fk")+"'>";
					}
					text += object.getString(MainApplication.isLocale("en") ? "events_title_en" : "events_title_kr")+
							" ("+object.getString("end_date").substring(0, 4)+")";
					
					if(!object.isNull("events_fk")){
						text += "</a>";
					}
					
					if(!object.isNull("gallery_fk")){
						text += "<a href='gallery:"+object.getString("gallery_fk")+"'>";
					}
					
					text += " @ "+object.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr");
					if(!object.isNull("gallery_fk")){
						text += "</a>";
					}
					text += "</ul>";
				}
						
				jsonString += "<ul class='top_li'><li><img src='artwork_info_icon_exhibition_history.png' width=8 height=9> "+getResources().getString(R.string.info_artwork_exhibition)+
						"<ul class='mid_li'>"+text;
				
				jsonString += "</li></ul></ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		loadWebView();
	}
	
	/**
	 * Event layout, read from the nested 'data' object. Types R and D get the longer form:
	 * creator, participating artists, location, dates with hours, description and parking. All
	 * other types get creator, location, a plain date range, description and an additional-info
	 * list. Without 'data', the outer catch jumps straight to rendering the bare stylesheet.
	 */
	private void drawEventInfo(){
		RelativeLayout artworkLayout = (RelativeLayout)findViewById(R.id.artworkInfo);
		artworkLayout.setVisibility(View.VISIBLE);
		
		ThumbnailGenerator gen = new ThumbnailGenerator(application);
		
		JSONObject object = null;
		try {
			object = infoData.getJSONObject("data");
			try{
				ImageView folderFrame = (ImageView)v.findViewById(R.id.eventFrame);
				folderFrame.setVisibility(View.VISIBLE);
				
				// The frame image follows the event type: the string event_type_<type>,
				// lowercased, names the drawable event_info_thumb_frame_<value>.
				int stringID = getContext().getResources().getIdentifier("event_type_"+object.getString("event_type"), "string", "com.Seltelor.seltelor");
				String typeString = getContext().getString(stringID);
				int drawableID = getContext().getResources().getIdentifier("event_info_thumb_frame_"+typeString.toLowerCase(Locale.getDefault()), "drawable", "com.Seltelor.seltelor");
				folderFrame.setImageResource(drawableID);
			}catch(JSONException ex){
				ex.printStackTrace();
			}
	
			try {
				String imgURL = object.getString("cover_img_src");
				imgURL = gen.getImgURL(imgURL, true, false);
				ImageView imageView = (ImageView)v.findViewById(R.id.artworkThumb);
	            
				DrawableBackgroundDownloader bga = new DrawableBackgroundDownloader();
				bga.loadDrawable(imgURL, imageView, application.getResources().getDrawable(R.drawable.empty));
			}catch(JSONException ex){
				ex.printStackTrace();
			}
			
			ImageView icon = (ImageView)findViewById(R.id.artworkIcon);
			int stringID = getContext().getResources().getIdentifier("type_icon_"+infoType, "string", "com.Seltelor.seltelor");
			String typeString = getContext().getString(stringID);
			int drawableID = getContext().getResources().getIdentifier("icon_"+typeString.toLowerCase(Locale.getDefault()), "drawable", "com.Seltelor.seltelor");
			icon.setImageResource(drawableID);
			
			try{
				TextView text = (TextView)findViewById(R.id.artworkTitle);
				text.setText(infoData.getJSONObject("data").getString(MainApplication.isLocale("en") ? "title_en" : "title_kr"));
			}catch(JSONException ex){
				ex.printStackTrace();
			}
			
			try{
				// Events with object_type G read '@ <creator>'; all others read 'by <creator>'.
				String by = object.getString("object_type").equals("G") ? "@" : "by";
				TextView text = (TextView)findViewById(R.id.artworkName);
				text.setText(by+" "+object.getString(MainApplication.isLocale("en") ? "create_name_en" : "create_name_kr"));
			}catch(JSONException ex){
				ex.printStackTrace();
			}
			
			try{
				TextView text = (TextView)findViewById(R.id.artworkCount);
				text.setText(
						getResources().getString(R.string.text_likes_rescapes, object.getString("like_count"), object.getString("rescape_count"))
				);
			}catch(JSONException ex){
				ex.printStackTrace();
			}
			
			try{
				TextView text = (TextView)findViewById(R.id.eventType);
				int typeID = getContext().getResources().getIdentifier("event_type_"+infoData.getJSONObject("data").getString("event_type"), "string", "com.Seltelor.seltelor");
				text.setText(getContext().getString(typeID));
			}catch(JSONException ex){
				ex.printStackTrace();
			}
			
			String type = object.getString("event_type");
			
			// R and D take the else branch below; every other type uses this shorter layout.
			if(!type.equals("R") && !type.equals("D")){
				String gallIcon = "event_info_icon_gallery.png";
				try{
					// The creator thumbnail replaces the default icon name only when create_thumb
					// exists.
					gallIcon = gen.getImgURL(object.getString("create_thumb"), true, false);
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				try{
					// object_type A links the creator as an artist; any other value links it as a
					// gallery.
					jsonString += "<ul class='top_li'><li><img src='event_info_icon_gallery.png' width=8 height=9> "+getResources().getString(R.string.info_event_created)+
						"<li><ul class='cont_icon2' style='padding-bottom:2px;'><li><a href='"+
						(object.getString("object_type").equals("A") ? "artist" : "gallery")+":"+object.getString("create_object_fk")+"'>"+
						"<img src='"+gallIcon+"' width=30 height=30 valign=middle> "+
						object.getString(MainApplication.isLocale("en") ? "create_name_en" : "create_name_kr")+"</a>"+
						"</ul></ul>";
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				
				try{
					String location = "";
					// Without stored coordinates, the English location text is geocoded and the
					// first of up to five matches is used. No match gives an unlinked address. An
					// IOException leaves location empty, so only the heading shows. Geocoder
					// blocks while it resolves, and here it runs on the thread that handles
					// reloadHandler.
					if(object.isNull("current_location_lat")){
						try {
							Geocoder geoCoder = new Geocoder(currentActivity);
							List<Address> faddress = geoCoder.getFromLocationName(object.getString("location_en"), 5);
							if(faddress.size() == 0){
								 location = object.getString(MainApplication.isLocale("en") ? "location_en" : "address_kr");
							}else{
								location = "<a href='geo:"+faddress.get(0).getLatitude()+","+faddress.get(0).getLongitude()+","+
										object.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr")+"'>"+object.getString(MainApplication.isLocale("en") ? "location_en" : "location_kr")+"</a>";
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						// With stored coordinates, the link is built directly as
						// 'geo:<lat>,<lng>,<title>', the format the client splits.
						location = "<a href='geo:"+object.getString("current_location_lat")+","+object.getString("current_location_lng")+","+
								object.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr")+"'>"+object.getString(MainApplication.isLocale("en") ? "location_en" : "location_kr")+"</ul></a></ul>";
					}
					
					jsonString += "<ul class='top_li'><li><img src='event_info_icon_location.png' width=8 height=9> "+getResources().getString(R.string.info_event_location)+
						"<ul class='cont_wide'><li>"+location+"</ul></ul>";
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				
				try{
					jsonString += "<ul class='top_li'><li><img src='event_info_icon_date_time.png' width=8 height=9> "+getResources().getString(R.string.info_event_date)+
					"<ul class='cont_wide'><li>"+object.getString("start_date")+" ~ "+object.getString("end_date")+
					"</ul></ul>";
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				
				try{
					String descString = object.getString("description");
					descString = descString.replaceAll("&lt;", "괄호열기");
					descString = descString.replaceAll("&gt;", "괄호닫기");
					Spannable sp = new SpannableString(descString);
					Linkify.addLinks(sp, Linkify.WEB_URLS);
					descString = Html.toHtml(sp);
					descString = descString.replaceAll("&lt;", "<");
					descString = descString.replaceAll("&gt;", ">");
					descString = descString.replaceAll("괄호열기", "&lt;");
					descString = descString.replaceAll("괄호닫기", "&gt;");
					descString = descString.replaceAll("&lt;br/&gt;", "<br/>");
					jsonString += "<ul class='top_li'><li><img src='event_info_icon_info.png' width=8 height=9> "+getResources().getString(R.string.info_event_about)+
						"<ul class='cont_wide'><li>"+descString+"</ul>"+
						"</ul>";
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				
				// Each optional item is added only when its key exists; a missing key is skipped
				// silently. The section appears only if at least one item was found.
				String info = "";
				try{
					info += "<li>"+getResources().getString(R.string.info_event_fee)+" : "+object.getString("entrance_fee");
				}catch(JSONException ex){
				}
				
				try{
					info += "<li>"+getResources().getString(R.string.info_event_date_closed)+" : "+object.getString("date_closed");
				}catch(JSONException ex){
				}
				
				try{
					// Only 'N' means no parking; any other value reads as available.
					info += "<li>"+getResources().getString(R.string.info_event_parking)+" : "+getResources().getString(
							object.getString("parking_available").equals("N") ? R.string.not_available : R.string.available);
				}catch(JSONException ex){
				}
				
				try{
					info += "<li>"+getResources().getString(R.string.info_event_other_info)+" : "+object.getString("other_info");
				}catch(JSONException ex){
				}
				
				if(info.length() > 0){
					jsonString += "<ul class='top_li'><li><img src='event_info_icon_additional.png' width=8 height=9>"+getResources().getString(R.string.info_event_add_info)+
							"<ul class='mid_li'><li><ul class='cont_dot'>"+info+"</ul></ul>";
				}
			}else{
				String gallIcon = "event_info_icon_gallery.png";
				try{
					gallIcon = gen.getImgURL(object.getString("create_thumb"), true, false);
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				
				// 이미지
				try{
					jsonString += "<ul class='top_li'><li><img src='event_info_icon_gallery.png' width=8 height=9> "+getResources().getString(R.string.info_event_created)+
						"<li><ul class='cont_icon2' style='padding-bottom:2px;'><li><a href='"+
						(object.getString("object_type").equals("A") ? "artist" : "gallery")+":"+object.getString("create_object_fk")+"'>"+
						"<img src='"+gallIcon+"' width=30 height=30 valign=middle> "+
						object.getString(MainApplication.isLocale("en") ? "create_name_en" : "create_name_kr")+"</a>"+
						"</ul></ul>";
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				
				// 참여작가
				try{
					// Participating artists come from the top-level 'artists' array, not from
					// 'data'. Each artist becomes an artist: link with a thumbnail, which falls
					// back to the default file when thumb is missing.
					String artists = "";
					JSONArray array = infoData.getJSONArray("artists");
					if(array.length() > 0){
						for(int i = 0;i < array.length();i ++){
							JSONObject artObj = array.getJSONObject(i);
							String imgString = "artwork_info_thumbnail_artist_default.png";
							try{
								imgString = gen.getImgURL(artObj.getString("thumb"), true, false);
							}catch(JSONException ex){
								ex.printStackTrace();
							}
							artists += "<li><ul class='cont_icon' style='padding-bottom:2px;'><li><a href='artist:"+artObj.getString("idx")+"'>"+
									"<img src='"+imgString+"' width=30 height=30 valign=middle> "+artObj.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr")+"</a>"+
									"</ul>";
						}
					}
					if(artists.length() > 0){
						// A plain 's' is added to the heading when more than one artist is listed.
						jsonString += "<ul class='top_li'><li><img src='event_info_icon_creator.png' width=8 height=9> "+getResources().getString(R.string.info_event_artist)+
								(array.length() > 1 ? "s" : "")+
							"<ul class='mid_li'>"+artists+"</ul></ul>";
					}
				}catch(Exception ex){
				}
				
				// 장소
				try{
					String location = "";
					// Here the stored-coordinate path is taken whenever the key exists; otherwise
					// the geocoding fallback works as in the branch above.
					if(object.has("current_location_lat")){
						location = "<a href='geo:"+object.getString("current_location_lat")+","+object.getString("current_location_lng")+","+
								object.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr")+"'>"+object.getString(MainApplication.isLocale("en") ? "location_en" : "location_kr")+"</ul></a></ul>";
					}else{
						try {
							Geocoder geoCoder = new Geocoder(currentActivity);
							List<Address> faddress = geoCoder.getFromLocationName(object.getString("location_en"), 5);
							if(faddress.size() == 0){
								 location = object.getString(MainApplication.isLocale("en") ? "location_en" : "address_kr");
							}else{
								location = "<a href='geo:"+faddress.get(0).getLatitude()+","+faddress.get(0).getLongitude()+","+
										object.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr")+"'>"+object.getString(MainApplication.isLocale("en") ? "location_en" : "location_kr")+"</a>";
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					jsonString += "<ul class='top_li'><li><img src='event_info_icon_location.png' width=8 height=9> "+getResources().getString(R.string.info_event_location)+
						"<ul class='cont_wide'><li>"+location+"</ul></ul>";
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				
				// 전시 날짜
				try{
					// DataConverter.stringToDate formats both dates, and each is followed by its
					// hour, giving '<start> / <hour> ~ <end> / <hour>'.
					jsonString += "<ul class='top_li'><li><img src='event_info_icon_date_time.png' width=8 height=9> "+getResources().getString(R.string.info_event_date)+
					"<ul class='cont_wide'><li>"+DataConverter.stringToDate(object.getString("start_date"))+" / "+object.getString("start_hour")+" ~ "+
					DataConverter.stringToDate(object.getString("end_date"))+" / "+object.getString("end_hour")+
					"</ul></ul>";
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				
				// 전시 설명
				try{
					String descString = object.getString("description");
					descString = descString.replaceAll("&lt;", "괄호열기");
					descString = descString.replaceAll("&gt;", "괄호닫기");
					Spannable sp = new SpannableString(descString);
					Linkify.addLinks(sp, Linkify.WEB_URLS);
					descString = Html.toHtml(sp);
					descString = descString.replaceAll("&lt;", "<");
					descString = descString.replaceAll("&gt;", ">");
					descString = descString.replaceAll("괄호열기", "&lt;");
					descString = descString.replaceAll("괄호닫기", "&gt;");
					descString = descString.replaceAll("&lt;br/&gt;", "<br/>");
					jsonString += "<ul class='top_li'><li><img src='event_info_icon_info.png' width=8 height=9> "+getResources().getString(R.string.info_event_about)+
						"<ul class='cont_wide'><li>"+descString+"</ul>"+
						"</ul>";
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				
				try{
					// The parking line is added only when the value is not 'N', so inside it the
					// ternary always picks the available text.
					if(!object.getString("parking_available").equals("N")){
						jsonString += "<ul class='top_li'><li><img src='event_info_icon_info.png' width=8 height=9> "+getResources().getString(R.string.info_event_parking)+" : "+
								getResources().getString(object.getString("parking_available").equals("N") ? R.string.not_available : R.string.available);
					}
				}catch(JSONException ex){
				}
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		loadWebView();
	}

	/**
	 * Person layout. It fills the header with photo, type icon, name, and the follower, following
	 * and society counts and buttons. It then appends a personal-details list, followed by
	 * education, work, exhibition and award sections.
	 */
	private void drawArtistInfo() {
		RelativeLayout artistLayout = (RelativeLayout)v.findViewById(R.id.userInfo);
		artistLayout.setVisibility(View.VISIBLE);
		
		try {
			String imgURL = infoData.getString("sns_picture_src");
			ThumbnailGenerator gen = new ThumbnailGenerator(application);
			imgURL = gen.getImgURL(imgURL, true, false);
			ImageView imageView = (ImageView)v.findViewById(R.id.userThumb);
            
			DrawableBackgroundDownloader bgda = new DrawableBackgroundDownloader();
			bgda.loadDrawable(imgURL, imageView, application.getResources().getDrawable(R.drawable.artroom_info_user_thumbnail));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		ImageView icon = (ImageView)v.findViewById(R.id.userIcon);
		int stringID = getContext().getResources().getIdentifier("type_icon_"+infoType, "string", "com.Seltelor.seltelor");
		String typeString = getContext().getString(stringID);
		int drawableID = getContext().getResources().getIdentifier("icon_"+typeString.toLowerCase(Locale.getDefault()), "drawable", "com.Seltelor.seltelor");
		icon.setImageResource(drawableID);
		
		try{
			TextView text = (TextView)v.findViewById(R.id.userTitle);
			text.setText(infoData.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr"));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		Button followerButton = (Button)v.findViewById(R.id.followers);
		Button followingButton = (Button)v.findViewById(R.id.following);
		Button societyButton = (Button)v.findViewById(R.id.societies);
		
		followerButton.setOnClickListener(openCommunity);
		followingButton.setOnClickListener(openCommunity);
		societyButton.setOnClickListener(openCommunity);

	  	// Each tag carries a string resource id that openCommunity parses back into the list type
	  	// for the tapped button.
	  	followerButton.setTag(R.string.button_followers);
	  	followingButton.setTag(R.string.button_following);
	  	societyButton.setTag(R.string.button_societies);
		
		try{
			TextView text = (TextView)v.findViewById(R.id.followingCount);
			text.setText(infoData.getString("following_count"));
			
			text = (TextView)v.findViewById(R.id.followerCount);
			text.setText(infoData.getString("follower_count"));
			
			text = (TextView)v.findViewById(R.id.societyCount);
			text.setText(infoData.getString("society_count"));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		jsonString += "<ul class='top_li'><li><img src='artroom_info_icon_personal_info.png' width=8 height=9> "+getResources().getString(R.string.info_artist_personal)+"<ul class='mid_li'>";
		
		try{
			String artistTypeString = "";
			// Up to three artist types, each an image link 'artisttype:<code>'. The image file is
			// the English type name lowercased with spaces turned into underscores; for example,
			// 'Fine Art' gives artroom_info_btn_fine_art_default.png. The wrapping list is closed
			// only if at least one type was written.
			if(!infoData.isNull("artist_type_1_en")){
				artistTypeString = "<li>"+getResources().getString(R.string.info_artist_type)+"<ul class='cont_icon'>"+
						"<li><a href='artisttype:"+infoData.getString("artist_type_1")+"'>"+
						"<img src='artroom_info_btn_"+infoData.getString("artist_type_1_en").toLowerCase(Locale.getDefault()).replaceAll(" ", "_")+
							"_default.png' width=30 height=30></a>";
			}
			
			if(!infoData.isNull("artist_type_2_en")){
				artistTypeString += " <a href='artisttype:"+infoData.getString("artist_type_2")+"'>"+
						"<img src='artroom_info_btn_"+infoData.getString("artist_type_2_en").toLowerCase(Locale.getDefault()).replaceAll(" ", "_")+
							"_default.png' width=30 height=30></a>";
			}
			
			if(!infoData.isNull("artist_type_3_en")){
				artistTypeString +=  " <a href='artisttype:"+infoData.getString("artist_type_3")+"'>"+
						"<img src='artroom_info_btn_"+infoData.getString("artist_type_3_en").toLowerCase(Locale.getDefault()).replaceAll(" ", "_")+
							"_default.png' width=30 height=30></a>";
			}
			
			if(artistTypeString.length() > 0){
				jsonString += artistTypeString+"</ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			// An id containing vendor.example is not shown as an email row.
			if(!infoData.getString("id").contains("vendor.example")){
				jsonString += "<li>"+getResources().getString(R.string.info_artist_email)+"<ul class='cont_narrow'>"+
					"<li><a href='mailto:"+infoData.getString("id")+"'>"+infoData.getString("id")+"</a></ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			// The website goes through a homepage: link, which the client opens in WebViewActivity
			// with everything after the prefix.
			jsonString += "<li>"+getResources().getString(R.string.info_artist_website)+"<ul class='cont_narrow'>"+
					"<li><a href='homepage:"+infoData.getString("website")+"'>"+infoData.getString("website")+"</a></ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			// Each reference site becomes an icon link; getReference picks the icon name from the
			// URL.
			JSONArray arr = infoData.getJSONArray("reference");
			String ref = "";
			for(int i = 0;i < arr.length();i ++){
				JSONObject object = arr.getJSONObject(i);
				ref += "<a href='homepage:"+object.getString("website_url")+"'>"+
						"<img src='artroom_info_btn_"+getReference(object.getString("website_url"))+"_default.png' width=30 height=30></a> ";
			}
			if(arr.length() > 0){
				jsonString += "<li>"+getResources().getString(R.string.info_artist_reference)+
						"<ul class='cont_icon'>"+
						"<li>"+ref+"</ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}

		try{
			// A birth_date longer than six characters is treated as a full date and formatted. A
			// shorter value shows only if it parses as a positive number, such as a bare year, so
			// '0' or an empty value hides the row.
			if(infoData.getString("birth_date").length() > 6){
				jsonString += "<li>"+getResources().getString(R.string.info_artist_birth)+"<ul class='cont_narrow'>"+
					"<li>"+DataConverter.stringToDate(infoData.getString("birth_date"))+"</ul>";
			}else if(Integer.parseInt(infoData.getString("birth_date")) > 0){
				jsonString += "<li>"+getResources().getString(R.string.info_artist_birth)+"<ul class='cont_narrow'>"+
					"<li>"+infoData.getString("birth_date")+"</ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}catch(NumberFormatException ex){ // an empty or non-numeric birth date: no birth line
			ex.printStackTrace();
		}
		
		try{
			jsonString += "<li>"+getResources().getString(R.string.info_artist_country)+"<ul class='cont_narrow'>"+
					"<li>"+infoData.getString(MainApplication.isLocale("en") ? "birth_country_en" : "birth_country_kr")+"</ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			jsonString += "<li>"+getResources().getString(R.string.info_artist_location)+"<ul class='cont_narrow'>"+
					"<li>"+infoData.getString(MainApplication.isLocale("en") ? "current_location_en" : "current_location_kr")+"</ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			// Any gender value other than 'F' shows the male label.
			jsonString += "<li>"+getResources().getString(R.string.info_artist_gender)+"<ul class='cont_narrow'>"+
					"<li>"+getResources().getString(infoData.getString("gender").equals("F") ? R.string.info_artist_gender_female : R.string.info_artist_gender_male)+"</ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			String descString = infoData.getString("description");
			descString = descString.replaceAll("&lt;", "괄호열기");
			descString = descString.replaceAll("&gt;", "괄호닫기");
			Spannable sp = new SpannableString(descString);
			Linkify.addLinks(sp, Linkify.WEB_URLS);
			descString = Html.toHtml(sp);
			descString = descString.replaceAll("&lt;", "<");
			descString = descString.replaceAll("&gt;", ">");
			descString = descString.replaceAll("괄호열기", "&lt;");
			descString = descString.replaceAll("괄호닫기", "&gt;");
			descString = descString.replaceAll("&lt;br/&gt;", "<br/>");
			jsonString += "<li>"+getResources().getString(R.string.info_artist_description)+"<ul class='cont_narrow'>"+
					"<li>"+descString+"</ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		// Closes the personal-details list opened before the type rows.
		jsonString += "</ul><br>";
		
		try{
			if(infoData.getJSONArray("school").length() > 0){
				String text = "";
				for(int i = 0;i < infoData.getJSONArray("school").length();i ++){
					JSONObject object = infoData.getJSONArray("school").getJSONObject(i);
					text += "<li><ul class='cont_dot'><li>";
					// Years print as 'from~to, school'. A null year becomes a space, and the '~'
					// is dropped only when both years are null, so an entry with only an end year
					// reads ' ~<to>'.
					text += (object.isNull("school_attanded_year_from") ? " " : object.getString("school_attanded_year_from"))+
						(object.isNull("school_attanded_year_from") && object.isNull("school_attanded_year_to") ? "" : "~")+
						(object.isNull("school_attanded_year_to") ? " " : object.getString("school_attanded_year_to"))+", "+
						object.getString(MainApplication.isLocale("en") ? "school_name_en" : "school_name_kr");
					
					text += "<br>"+object.getString("school_major")+
							"</a></ul>";
				}
						
				jsonString += "<ul class='top_li'><li><img src='artroom_info_icon_education.png' width=8 height=9> "+getResources().getString(R.string.info_artist_education)+
						"<ul class='mid_li'>"+text+"</li></ul></ul><br>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			if(infoData.getJSONArray("work").length() > 0){
				String work = "";
				JSONArray arr = infoData.getJSONArray("work");
				for(int i = 0;i < arr.length();i ++){
					JSONObject object = arr.getJSONObject(i);
					work += "<li>Experience<li><ul class='cont_dot'><li>";
					// A company end year of '9999' is shown as 'Current'.
					work += object.getString("company_attanded_year_from")+"~"+
							(object.getString("company_attanded_year_to").equals("9999") ? "Current" : object.getString("company_attanded_year_to"))+", "+
								object.getString(MainApplication.isLocale("en") ? "company_name_en" : "company_name_kr")+", "+object.getString("company_position")+
								"</a></ul>";
				}
				jsonString += "<ul class='top_li'><li><img src='artroom_info_icon_work.png' width=8 height=9> "+getResources().getString(R.string.info_artist_work)+
						"<ul class='mid_li'>"+work+"</li></ul></ul><br>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			if(infoData.getJSONArray("exhibitions").length() > 0){
				String sText = "";
				String gText = "";
				
				for(int i = 0;i < infoData.getJSONArray("exhibitions").length();i ++){
					JSONObject object = infoData.getJSONArray("exhibitions").getJSONObject(i);
					// Entries of type 'S' go to the solo list and every other type to the group
					// list. Each list's heading is added with its first entry, and a blank line
					// separates the two lists only when both have entries.
					if(object.getString("exhibition_type").equals("S")){
						if(sText.length() == 0){
							sText += "<li>"+getResources().getString(R.string.info_artist_exhibition_solo);
						}
						sText += "<li><ul class='cont_dot'><li>"+object.getString("exhibition_year")+" "+
								object.getString(MainApplication.isLocale("en") ? "exhibition_title_en" : "exhibition_title_kr")+"<br>";

						sText += (object.isNull("gallery_fk") ? "" : "<a href='gallery:"+object.getString("gallery_fk")+"'>")+
								"@"+object.getString(MainApplication.isLocale("en") ? "gallery_name_en" : "gallery_name_kr")+(object.isNull("gallery_fk") ? "" : "</a>")+
								"</ul>";
					}else{
						if(gText.length() == 0){
							gText += "<li>"+getResources().getString(R.string.info_artist_exhibition_group);
						}
						gText += "<li><ul class='cont_dot'><li>"+object.getString("exhibition_year")+" "+
								object.getString(MainApplication.isLocale("en") ? "exhibition_title_en" : "exhibition_title_kr")+"<br>";

						gText += (object.isNull("gallery_fk") ? "" : "<a href='gallery:"+object.getString("gallery_fk")+"'>")+
								"@"+object.getString(MainApplication.isLocale("en") ? "gallery_name_en" : "gallery_name_kr")+(object.isNull("gallery_fk") ? "" : "</a>")+
								"</ul>";
					}
				}
						
				if(sText.length() > 0 || gText.length() > 0){
					jsonString += "<ul class='top_li'><li><img src='artroom_info_icon_exhibitions.png' width=8 height=9> "+getResources().getString(R.string.info_artist_exhibition)+
							"<ul class='mid_li'>";
					
					if(sText.length() > 0){
						jsonString += sText;
					}
					
					if(sText.length() > 0 && gText.length() > 0){
						jsonString += "<br><br>";
					}
					
					if(gText.length() > 0){
						jsonString += gText;
					}
							
					jsonString += "</li></ul></ul>";
				}
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			if(infoData.getJSONArray("awards").length() > 0){
				String awards = "";
				for(int i = 0;i < infoData.getJSONArray("awards").length();i ++){
					JSONObject object = infoData.getJSONArray("awards").getJSONObject(i);
					awards += "<li><ul class='cont_dot'><li>"+object.getString("award_year")+" "+
								object.getString("award_name")+
								"</ul>";
				}
				jsonString += "<ul class='top_li'><li><img src='artroom_info_icon_awards.png' width=8 height=9> "+getResources().getString(R.string.info_artist_award)+
							"<ul class='mid_li'>"+awards+"</li></ul></ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		// The setting button appears only when a login exists and its userpk, parsed as an int,
		// equals idx, so it shows on the user's own page; it opens PersonalInfomationActivity.
		if(application.getLoginInfo() != null && idx == Integer.parseInt(application.getLoginInfo().userpk)){
  			ImageButton settingButton = (ImageButton)findViewById(R.id.settingButton);
  			settingButton.setVisibility(View.VISIBLE);
  			settingButton.setOnClickListener(new OnClickListener()
  			{
  				public void onClick(View v) {
  					Intent intent = new Intent(currentActivity.getBaseContext(), PersonalInfomationActivity.class);
  					currentActivity.startActivity(intent);
  				}
  			});
  		}
		loadWebView();
	}
	
	/**
	 * Gallery layout. It reuses the person header for logo, name and counts, then appends founded
	 * year, gallery types, address, hours, closing days, phone, fax, email, website, references,
	 * description and administrators. Unlike the other layouts, it writes the closing body and
	 * html tags.
	 */
	private void drawGalleryInfo(){
		RelativeLayout artistLayout = (RelativeLayout)findViewById(R.id.userInfo);
		artistLayout.setVisibility(View.VISIBLE);
		
		try {
			ImageView imageView = (ImageView)v.findViewById(R.id.userThumb);
			// The default thumbnail is set first, so it still shows when sns_picture_src is
			// missing and the download is never started.
			imageView.setImageResource(R.drawable.gallery_list_thumbnail_default);
			String imgURL = infoData.getString("sns_picture_src");
			ThumbnailGenerator gen = new ThumbnailGenerator(application);
			imgURL = gen.getImgURL(imgURL, true, false);
			
			DrawableBackgroundDownloader bgda = new DrawableBackgroundDownloader();
			bgda.loadDrawable(imgURL, imageView, getResources().getDrawable(R.drawable.gallery_list_thumbnail_default));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		ImageView icon = (ImageView)v.findViewById(R.id.userIcon);
		int stringID = getContext().getResources().getIdentifier("type_icon_"+infoType, "string", "com.Seltelor.seltelor");
		String typeString = getContext().getString(stringID);
		int drawableID = getContext().getResources().getIdentifier("icon_"+typeString.toLowerCase(Locale.getDefault()), "drawable", "com.Seltelor.seltelor");
		icon.setImageResource(drawableID);
		
		try{
			TextView text = (TextView)v.findViewById(R.id.userTitle);
			text.setText(infoData.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr"));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		Button followerButton = (Button)v.findViewById(R.id.followers);
		Button followingButton = (Button)v.findViewById(R.id.following);
		Button societyButton = (Button)v.findViewById(R.id.societies);
		
		followerButton.setOnClickListener(openCommunity);
		followingButton.setOnClickListener(openCommunity);
		societyButton.setOnClickListener(openCommunity);

	  	followerButton.setTag(R.string.button_followers);
	  	followingButton.setTag(R.string.button_following);
	  	societyButton.setTag(R.string.button_societies);
		
		try{
			TextView text = (TextView)v.findViewById(R.id.followingCount);
			text.setText(infoData.getString("following_count"));
			
			text = (TextView)v.findViewById(R.id.followerCount);
			text.setText(infoData.getString("follower_count"));
			
			text = (TextView)v.findViewById(R.id.societyCount);
			text.setText(infoData.getString("society_count"));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		jsonString += "<ul class='top_li'><li><img src='artroom_info_icon_personal_info.png' width=8 height=9> "+getResources().getString(R.string.info_gallery_info)+
				"<ul class='mid_li'>";
		
		try{
			jsonString += "<li><i>"+getResources().getString(R.string.info_gallery_founded, infoData.getString("founded_year"))+"</i><li>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			
			String galleryTypeString = "";
			if(!infoData.isNull("gallery_type_1_name_en")){
				// Up to three gallery types, each a galleryType link whose 57x34 image name is the
				// English type name lowercased with spaces as underscores.
				galleryTypeString += "<li>"+getResources().getString(R.string.info_gallery_type)+"<ul class='cont_icon'>"+
						"<li><a href='galleryType:"+infoData.getString("gallery_type_1")+"'>"+
						"<img src='gallery_info_btn_"+infoData.getString("gallery_type_1_name_en").toLowerCase(Locale.getDefault()).replaceAll(" ", "_")+
							"_default.png' width=57 height=34></a>";
			}
			
			if(!infoData.isNull("gallery_type_2_name_en")){
				galleryTypeString += " <a href='galleryType:"+infoData.getString("gallery_type_2")+"'>"+
						"<img src='gallery_info_btn_"+infoData.getString("gallery_type_2_name_en").toLowerCase(Locale.getDefault()).replaceAll(" ", "_")+
							"_default.png' width=57 height=34></a>";
			}
			
			if(!infoData.isNull("gallery_type_3_name_en")){
				galleryTypeString +=  " <a href='galleryType:"+infoData.getString("gallery_type_3")+"'>"+
						"<img src='gallery_info_btn_"+infoData.getString("gallery_type_3_name_en").toLowerCase(Locale.getDefault()).replaceAll(" ", "_")+
							"_default.png' width=57 height=34></a>";
			}

			jsonString += galleryTypeString;
			if(galleryTypeString.length() > 0){
				jsonString += "</ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			String gl = "";
			// Same geocoding fallback as for events, but based on address_en and labelled with the
			// gallery name.
			if(infoData.isNull("current_location_lat")){
				try {
					Geocoder geoCoder = new Geocoder(currentActivity);
					List<Address> faddress = geoCoder.getFromLocationName(infoData.getString("address_en"), 5);
					if(faddress.size() == 0){
						 gl = infoData.getString(MainApplication.isLocale("en") ? "address_en" : "address_kr");
					}else{
						gl = "<a href='geo:"+faddress.get(0).getLatitude()+","+faddress.get(0).getLongitude()+","+
								infoData.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr")+"'>"+infoData.getString(MainApplication.isLocale("en") ? "address_en" : "address_kr")+"</a>";
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				gl = "<a href='geo:"+infoData.getString("current_location_lat")+","+infoData.getString("current_location_lng")+","+
						infoData.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr")+"'>"+infoData.getString(MainApplication.isLocale("en") ? "address_en" : "address_kr")+"</a>";
			}
			
			jsonString += "<li>"+getResources().getString(R.string.info_gallery_address)+"<ul class='cont_narrow'>"+
					"<li>"+gl+"</ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			// Hours appear when business_hour_from exists, unless both hours are '0'.
			if(infoData.has("business_hour_from") && 
					(!infoData.getString("business_hour_from").equals("0") || !infoData.getString("business_hour_to").equals("0")))
			{
				jsonString += "<li>"+getResources().getString(R.string.info_gallery_business_hour)+"<ul class='cont_narrow'>"+
						"<li>"+infoData.getString("business_hour_from")+" ~ "+infoData.getString("business_hour_to")+"</ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			if(!infoData.isNull("date_close")){
				// date_close holds comma-separated indexes into the localized comma list
				// info_gallery_date_closed_string. For example, '0,6' joins entries 0 and 6 with a
				// comma. A bad index or non-number falls into the generic catch below, and the row
				// is dropped.
				String[] datesString = getResources().getString(R.string.info_gallery_date_closed_string).split(",");
				String[] datesInt = infoData.getString("date_close").split(",");
				String dateString = "";
				for(int i = 0;i < datesInt.length;i ++){
					dateString += (i == 0 ? "" : ",");
					dateString += datesString[Integer.parseInt(datesInt[i])];
				}
				jsonString += "<li>"+getResources().getString(R.string.info_gallery_date_closed)+"<ul class='cont_narrow'>"+
						"<li>"+dateString+"</ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}catch(Exception ex) {
			System.out.println(ex);
		}
		
		try{
			if(!infoData.isNull("add_business_hour_info")){
				jsonString += "<li>"+getResources().getString(R.string.info_gallery_add_business_hour)+"<ul class='cont_narrow'>"+
					"<li>"+infoData.getString("add_business_hour_info")+"</ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			// The phone number becomes a tel: link, which the client hands to the dialer.
			jsonString += "<li>"+getResources().getString(R.string.info_gallery_phone)+"<ul class='cont_narrow'>"+
				"<li><a href='tel:"+infoData.getString("phone_number")+"'>"+infoData.getString("phone_number")+"</a></ul><br>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			jsonString += "<li>"+getResources().getString(R.string.info_gallery_fax)+"<ul class='cont_narrow'><li>"+
					infoData.getString("fax_number")+"</ul><br>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			if(!infoData.getString("email").contains("vendor.example")){
				jsonString += "<li>"+getResources().getString(R.string.info_gallery_email)+"<ul class='cont_narrow'>"+
					"<li><a href='mailto:"+infoData.getString("email")+"'>"+infoData.getString("email")+"</a></ul><br>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			jsonString += "<li>"+getResources().getString(R.string.info_gallery_website)+"<ul class='cont_narrow'>"+
					"<li><a href='homepage:"+infoData.getString("website")+"'>"+infoData.getString("website")+"</a></ul><br>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			JSONArray arr = infoData.getJSONArray("reference");
			String ref = "";
			for(int i = 0;i < arr.length();i ++){
				JSONObject object = arr.getJSONObject(i);
				ref += "<a href='homepage:"+object.getString("website_url")+"'>"+
						"<img src='artroom_info_btn_"+getReference(object.getString("website_url"))+"_default.png' width=30 height=30></a> ";
			}
			if(arr.length() > 0){
				jsonString += "<li>"+getResources().getString(R.string.info_artist_reference)+
						"<ul class='cont_icon'>"+
						"<li>"+ref+"</ul>";
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			String descString = infoData.getString("description");
			descString = descString.replaceAll("&lt;", "괄호열기");
			descString = descString.replaceAll("&gt;", "괄호닫기");
			Spannable sp = new SpannableString(descString);
			Linkify.addLinks(sp, Linkify.WEB_URLS);
			descString = Html.toHtml(sp);
			descString = descString.replaceAll("&lt;", "<");
			descString = descString.replaceAll("&gt;", ">");
			descString = descString.replaceAll("괄호열기", "&lt;");
			descString = descString.replaceAll("괄호닫기", "&gt;");
			descString = descString.replaceAll("&lt;br/&gt;", "<br/>");
		
			jsonString += "<li>"+getResources().getString(R.string.info_gallery_description)+
					"<ul class='cont_narrow'><li>"+descString+"</ul><br>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		jsonString += "</ul><br>";
		
		try{
			String adminString = "";
			// Both 'manager' and 'director' must be present arrays; otherwise the catch-all below
			// drops the whole administrators section.
			JSONArray arr1 = infoData.getJSONArray("manager");
			JSONArray arr2 = infoData.getJSONArray("director");
			
			if(arr1.length() > 0){
				adminString += "<li>"+getResources().getString(R.string.info_gallery_main_admin)+ "<ul class='cont_icon' style='padding-bottom:5px;'>";
				for(int i = 0;i < arr1.length();i ++){
					JSONObject object = arr1.getJSONObject(i);
					String imgStr = "artwork_info_thumbnail_artist_default.png";
					try{
						imgStr = object.getString("sns_picture_src");
						// A picture path without 'http' is treated as relative and gets the
						// image-server prefix from seltelor_url_http_image. A missing picture
						// keeps the asset file name.
						if(!imgStr.contains("http")){
							imgStr = application.getString(R.string.seltelor_url_http_image)+imgStr;
						}
					}catch(JSONException ex){
					}
					System.out.println("imgURL1:"+imgStr);
					adminString += "<li><ul class='cont_icon' style='padding-bottom:2px;'><li><a href='artist:"+object.getString("object_fk")+"'>"+
						"<img src='"+imgStr+"' width=30 height=30 valign=middle> "+object.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr"
						)+"</a></ul>";
				}
				adminString += "</ul>";
			}
			
			if(arr2.length() > 0){
				adminString += "<li>"+getResources().getString(R.string.info_gallery_director_admin)+ "<ul class='cont_icon' style='padding-bottom:5px;'>";
				for(int i = 0;i < arr2.length();i ++){
					JSONObject object = arr2.getJSONObject(i);
					String imgStr = "artwork_info_thumbnail_artist_default.png";
					try{
						imgStr = object.getString("sns_picture_src");
						if(!imgStr.contains("http")){
							imgStr = application.getString(R.string.seltelor_url_http_image)+imgStr;
						}
					}catch(JSONException ex){
					}
					
					adminString += "<li><ul class='cont_icon' style='padding-bottom:2px;'><li><a href='artist:"+object.getString("object_fk")+"'>"+
						"<img src='"+imgStr+"' width=30 height=30 valign=middle> "+object.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr"
						)+"</a></ul>";
				}
				adminString += "</ul>";
			}
				
			if(adminString.length() > 0){
				jsonString += "<ul class='top_li'><li><img src='gallery_info_icon_admins.png' width=8 height=9> "+getResources().getString(R.string.info_gallery_administrator)+
						"<ul class='mid_li'>"+adminString+"</ul>";
			}
		}catch(Exception ex){
			
		}
		
		// Closes the last open list and the document. Any section not built above is simply
		// absent.
		jsonString += "</ul></body></html>";

		// Same owner check and setting button as on the artist page.
		if(application.getLoginInfo() != null && idx == Integer.parseInt(application.getLoginInfo().userpk)){
  			ImageButton settingButton = (ImageButton)findViewById(R.id.settingButton);
  			settingButton.setVisibility(View.VISIBLE);
  			settingButton.setOnClickListener(new OnClickListener()
  			{
  				public void onClick(View v) {
  					Intent intent = new Intent(currentActivity.getBaseContext(), PersonalInfomationActivity.class);
  					currentActivity.startActivity(intent);
  				}
  			});
  		}
		loadWebView();
	}
	
	/**
	 * Maps a reference URL to an icon name using the first brand word it contains, tested in this
	 * order, so a URL with two such words takes the earlier one. A URL matching none gives 'etc'.
	 * The result fills artroom_info_btn_<name>_default.png.
	 */
	private String getReference(String site){
		String icon = "";
		if(site.contains("facebook")){
			icon = "facebook";
		}else if(site.contains("twitter")){
			icon = "twitter";
		}else if(site.contains("flickr")){
			icon = "flickr";
		}else if(site.contains("google")){
			icon = "google";
		}else if(site.contains("vimeo")){
			icon = "vimeo";
		}else if(site.contains("linkedin")){
			icon = "linkedin";
		}else if(site.contains("pinterest")){
			icon = "pinterest";
		}else if(site.contains("tumblr")){
			icon = "tumblr";
		}else if(site.contains("youtube")){
			icon = "youtube";
		}else if(site.contains("dribbble")){
			icon = "dribbble";
		}else if(site.contains("etsy")){
			icon = "etsy";
		}else {
			icon = "etc";
		}
		return icon;
	}
	
	/**
	 * Society layout. It fills a separate header with logo and title, then appends an information
	 * list with the description and a member-count link, the managing gallery, and a fixed brand
	 * block that does not depend on infoData.
	 */
	private void drawSocietyInfo(){
		RelativeLayout societyLayout = (RelativeLayout)findViewById(R.id.societyInfo);
		societyLayout.setVisibility(View.VISIBLE);
		
		try {
			String imgURL = infoData.getString("logo_img_src");
			ThumbnailGenerator gen = new ThumbnailGenerator(application);
			imgURL = gen.getImgURL(imgURL, false, false);
			ImageView imageView = (ImageView)v.findViewById(R.id.societyThumb);
            
			DrawableBackgroundDownloader bgda = new DrawableBackgroundDownloader();
			bgda.loadDrawable(imgURL, imageView, application.getResources().getDrawable(R.drawable.empty));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		ImageView icon = (ImageView)v.findViewById(R.id.userIcon);
		// The society header uses no type icon, so the shared icon view is hidden.
		icon.setVisibility(View.GONE);
		
		try{
			TextView text = (TextView)v.findViewById(R.id.societyTitle);
			text.setText(infoData.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr"));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		jsonString += "<ul class='top_li'><li><img src='event_info_icon_additional.png' width=8 height=9> "+getResources().getString(R.string.info_society_information)+"<ul class='mid_li'>";
		
		try{
			// The description is inserted as is, without the Linkify and entity round trip used in
			// the other layouts.
			jsonString += "<li>"+getResources().getString(R.string.info_society_description)+"<ul class='cont_narrow'>"+
					"<li>"+infoData.getString("description")+"<br></ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			// 'smember:<idx>' opens the society's member list through ArtistListActivity.
			jsonString += "<li>"+getResources().getString(R.string.info_society_member)+"<ul class='cont_narrow'>"+
				"<li>"+"<a href='smember:"+idx+"'><b><font class='blue'>"+infoData.getString("user_count")+"</b></font> "+
					getResources().getString(R.string.info_society_member_string)+
					"</a></ul></ul></ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		String artistIcon = "artwork_info_thumbnail_artist_default.png";
		try {
			ThumbnailGenerator gen = new ThumbnailGenerator(application);
			artistIcon = gen.getImgURL(infoData.getString("sns_picture_src"), true, false);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		try{
			jsonString += "<ul class='top_li'><li><img src='gallery_info_icon_admins.png' width=8 height=9> "+getResources().getString(R.string.info_society_manager);
			// The manager entry links as 'gallery:<object_fk>' with its thumbnail, or the default
			// file if sns_picture_src is missing.
			jsonString += "<li><ul class='cont_icon' style='padding-bottom:2px;'><li><a href='gallery:"+infoData.getString("object_fk")+"'>"+
					"<img src='"+artistIcon+"' width=30 height=30 valign=middle> "+infoData.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr")+"</a>"+
					"</ul></ul>";
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		// This fixed block always comes last, with the brand logo and wordmark linked to one
		// gallery page.
		jsonString += "<ul class='top_li'><li><a href='gallery:502'><img src='event_info_icon_additional.png' width=8 height=9> "+getResources().getString(R.string.info_society_manager)+
				"<ul class='mid_li'>"+
				"<img src='society_info_btn_logo_seltelor.png' width=30 height=30 valign=middle>"+
				"<font color='#414042'>&nbsp; ART</font><font color='#296a9d'>RESCAPE</font></a></ul>";
		
		loadWebView();
	}
	
	/**
	 * Scales a length from a 720-pixel-wide design to the current screen width. Multiplying before
	 * dividing keeps integer precision; for example, 148 on a 1080 px screen gives 1080*148/720 =
	 * 222. The metrics are read once from currentActivity's default display and cached in dm.
	 */
	private int convertSize(int size){
		if(dm == null) {
			dm = new DisplayMetrics();
			currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		return dm.widthPixels*size/720;
	}
	
	/**
	 * Folder layout for F and G. Outline, frame and thumbnail are resized to match the screen, the
	 * thumbnail loads through ImageLoader, and the fields come from the nested 'data' object.
	 */
	private void drawFolderInfo(){
		RelativeLayout artworkLayout = (RelativeLayout)findViewById(R.id.artworkInfo);
		artworkLayout.setVisibility(View.VISIBLE);
		
		ImageView folderOutline = (ImageView)v.findViewById(R.id.folder_outline);
		folderOutline.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams ol = (RelativeLayout.LayoutParams)folderOutline.getLayoutParams();

		// Outline size is 148x182 design units, scaled by convertSize like all sizes below.
		ol.width = convertSize(148);  
		ol.height = convertSize(182); 
		ol.setMargins(0, convertSize(6), convertSize(2), 0);
		
		folderOutline.setLayoutParams(ol);
		
		ImageView folderFrame = (ImageView)v.findViewById(R.id.folderFrame);
		folderFrame.setVisibility(View.VISIBLE);
		
		JSONObject object = null;
		ImageView imageView = (ImageView)v.findViewById(R.id.artworkThumb);
		try {
			object = infoData.getJSONObject("data");
			String imgURL = object.getString("thumbnail");
			ThumbnailGenerator gen = new ThumbnailGenerator(application);
			imgURL = gen.getImgURL(imgURL, true);
		
			// Uses Universal Image Loader's shared instance, which must have been initialised with
			// a configuration before displayImage works.
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(imgURL, imageView);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		// The 140x172 thumbnail sits inset inside the 151x176 frame; the small margins align the
		// two.
		int m = convertSize(5);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
		lp.width = convertSize(140);  
		lp.height = convertSize(172);
		lp.setMargins(m, convertSize(10), convertSize(8), m);
		
		imageView.setLayoutParams(lp);

		RelativeLayout.LayoutParams photoParam = (RelativeLayout.LayoutParams)folderFrame.getLayoutParams();
		photoParam.width = convertSize(151);  
		photoParam.height = convertSize(176); 
		photoParam.setMargins(m, convertSize(8), 0, m);
		
		folderFrame.setLayoutParams(photoParam);
		
		ImageView icon = (ImageView)findViewById(R.id.artworkIcon);
		int stringID = getContext().getResources().getIdentifier("type_icon_"+infoType, "string", "com.Seltelor.seltelor");
		String typeString = getContext().getString(stringID);
		int drawableID = getContext().getResources().getIdentifier("icon_"+typeString.toLowerCase(Locale.getDefault()), "drawable", "com.Seltelor.seltelor");
		icon.setImageResource(drawableID);
		
		try{
			TextView text = (TextView)findViewById(R.id.artworkTitle);
			// object stays null if 'data' was missing; the resulting NullPointerException is
			// caught here like a missing key.
			text.setText(object.getString("title"));
		}catch(Exception ex){
			ex.printStackTrace();
		}

		try{
			TextView text = (TextView)findViewById(R.id.artworkName);
			text.setText(object.getString("category"));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		try{
			TextView text = (TextView)findViewById(R.id.artworkCount);
			// Zero counts are set first, so the label still shows if likecnt or artworkscnt is
			// missing and the next call throws.
			text.setText(
					getResources().getString(R.string.text_likes_artworks, "0", "0")
			);
			text.setText(
					getResources().getString(R.string.text_likes_artworks, object.getString("likecnt"), object.getString("artworkscnt"))
			);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		String type = infoType;
		
		// drawView sends only F and G here, so the heading is always one of these two strings.
		if(infoType.equals("F")){
			type = getResources().getString(R.string.info_folder_rescape);
		}else if(infoType.equals("G")){
			type = getResources().getString(R.string.info_folder_multiple);
		}
		
		jsonString += "<ul class='top_li'><li><img src='event_info_icon_creator.png' width=8 height=9> "+type+"<ul class='mid_li'>";

		String imgString = "artwork_info_thumbnail_artist_default.png";
		try{
			ThumbnailGenerator gen = new ThumbnailGenerator(application);
			imgString = gen.getImgURL(object.getString("sns_picture_src"), true, false);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// 이미지
		try{
			jsonString += "<li><ul class='cont_icon' style='padding-bottom:2px;'><li><a href='artist:"+object.getString("object_fk")+"'>"+
				"<img src='"+imgString+"' width=30 height=30 valign=middle> "+object.getString("name_en")+"</a>"+
				"</ul></ul>";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		loadWebView();
	}
	
	/**
	 * Project layout, the counterpart of drawFolderInfo. It sizes the folder frame the same way
	 * with slightly lower thumbnail offsets, reads fields from the top level of infoData, and
	 * shows the creator under the localized name.
	 */
	private void drawProjectInfo(){
		ImageView folderOutline = (ImageView)v.findViewById(R.id.folder_outline);
		folderOutline.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams ol = (RelativeLayout.LayoutParams)folderOutline.getLayoutParams();

		ol.width = convertSize(148);  
		ol.height = convertSize(182); 
		ol.setMargins(0, convertSize(6), 0, 0);
		
		folderOutline.setLayoutParams(ol);
		
		RelativeLayout artworkLayout = (RelativeLayout)findViewById(R.id.artworkInfo);
		artworkLayout.setVisibility(View.VISIBLE);
		
		ImageView folderFrame = (ImageView)v.findViewById(R.id.folderFrame);
		folderFrame.setVisibility(View.VISIBLE);
		
		int m = convertSize(5);
		ImageView imageView = (ImageView)v.findViewById(R.id.artworkThumb);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
		lp.width = convertSize(140);  
		lp.height = convertSize(172); 
		lp.setMargins(m, convertSize(12), convertSize(8), m);
		
		imageView.setLayoutParams(lp);

		RelativeLayout.LayoutParams photoParam = (RelativeLayout.LayoutParams)folderFrame.getLayoutParams();
		photoParam.width = convertSize(151);  
		photoParam.height = convertSize(176);
		photoParam.setMargins(m, convertSize(10), 0, m);
		
		folderFrame.setLayoutParams(photoParam);
		
		try {
			String imgURL = infoData.getString("img_0_src");
			ThumbnailGenerator gen = new ThumbnailGenerator(application);
			imgURL = gen.getImgURL(imgURL, true, false);
		
			DrawableBackgroundDownloader bgda = new DrawableBackgroundDownloader();
			bgda.loadDrawable(imgURL, imageView, application.getResources().getDrawable(R.drawable.empty));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		ImageView icon = (ImageView)findViewById(R.id.artworkIcon);
		int stringID = getContext().getResources().getIdentifier("type_icon_"+infoType, "string", "com.Seltelor.seltelor");
		String typeString = getContext().getString(stringID);
		int drawableID = getContext().getResources().getIdentifier("icon_"+typeString.toLowerCase(Locale.getDefault()), "drawable", "com.Seltelor.seltelor");
		icon.setImageResource(drawableID);
		
		try{
			TextView text = (TextView)findViewById(R.id.artworkTitle);
			text.setText(infoData.getString("folder_name"));
		}catch(Exception ex){
			ex.printStackTrace();
		}

		try{
			TextView text = (TextView)findViewById(R.id.artworkName);
			text.setText(infoData.getString("folder_category"));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		try{
			TextView text = (TextView)findViewById(R.id.artworkCount);
			text.setText(
					getResources().getString(R.string.text_likes_artworks, "0", "0")
			);
			text.setText(
					getResources().getString(R.string.text_likes_artworks, infoData.getString("like_count"), infoData.getString("artwork_count"))
			);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		jsonString += "<ul class='top_li'><li><img src='event_info_icon_creator.png' width=8 height=9> "+getResources().getString(R.string.info_folder_project)+
				"<ul class='mid_li'>";
		
		String imgString = "artwork_info_thumbnail_artist_default.png";
		try{
			ThumbnailGenerator gen = new ThumbnailGenerator(application);
			imgString = gen.getImgURL(infoData.getString("sns_picture_src"), true, false);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// 이미지
		try{
			jsonString += "<li><ul class='cont_icon' style='padding-bottom:2px;'><li><a href='artist:"+infoData.getString("object_fk")+"'>"+
				"<img src='"+imgString+"' width=30 height=30 valign=middle> "+infoData.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr"
				)+"</a>"+
				"</ul></ul>";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		loadWebView();
	}
	
	private void loadWebView(){
    	webView.loadDataWithBaseURL("file:///android_asset/", jsonString,"text/html", "UTF-8", null);
	}
	
	/**
	 * Resets jsonString to a content-type meta tag and the shared stylesheet, which defines the
	 * top_li, mid_li and cont_* classes every section uses, then calls the draw method for
	 * infoType. With null infoData, or a letter outside A to H, nothing is drawn or rendered.
	 */
	private void drawView() {
		jsonString = "<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>";
		
		jsonString += "<html><head><style>div,table,tr,td,ul,li {font-family:\"sans-serif\";line-height:110%color:#414042;}"+
				"a {color:#414042;text-decoration:none;}"+
				".blue {color:#296a9d;}.large {font-weight:bold;font-size:14px;}.medium {font-weight:bold;font-size:11px;}.small {font-size:12px;}"+
				".top_li {font-size:11px;list-style:none;font-weight:bolder;padding-left:3px;padding-top:0px;padding-bottom:2px;color:#414042;}"+
				".mid_li {list-style:none;font-size:9px;font-weight:normal;padding:5px 5px 0px 11px;color:#414042;}"+
				".cont_narrow {list-style:none;font-size:12px;font-weight:normal;padding:2px 5px 9px 10px;color:#414042;}"+
				".cont_wide {list-style:none;font-size:12px;font-weight:normal;padding:0px 5px 5px 20px;color:#414042;}"+
				".cont_icon {list-style:none;font-size:12px;font-weight:normal;padding:5px 0px 15px 0px;color:#414042;}"+
				".cont_icon2 {list-style:none;font-size:12px;font-weight:normal;padding:5px 0px 15px 10px;color:#414042;}"+
				".cont_dot {list-style:disc;font-size:12px;font-weight:normal;padding:0px 0px 10px 15px;color:#414042;}" +
				"}</style></head><body style='background:#f6f6f6;margin:0px;padding:5px 0px 0px 5px'>";
		if(infoData != null){
			if(infoType.equals("A")){
				drawArtworkInfo();
			}else if(infoType.equals("B")){
				drawEventInfo();
			}else if(infoType.equals("C")){
				drawArtistInfo();
			}else if(infoType.equals("D")){
				drawGalleryInfo();
			}else if(infoType.equals("E")){
				drawSocietyInfo();
			}else if(infoType.equals("F") || infoType.equals("G") || infoType.equals("H")){
				// For folders and projects, the owner check and the title and category for editing
				// come from the nested 'data' object when it is not null, and from the top level
				// otherwise.
				try {
					JSONObject object = infoData;
					
					if(!infoData.isNull("data")){
						object = infoData.getJSONObject("data");
					}
					
					if(infoType.equals("H")){
						titleString = object.getString("folder_name");
						categoryString = object.getString("folder_category");
					}else{
						// A folder without 'title' falls back to the localized title_en or
						// title_kr; if neither exists, titleString keeps its last value.
						try{
							titleString = object.getString("title");
						}catch(JSONException ex){
							try{
								titleString = object.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr");
							}catch(JSONException ex2){
								
							}
						}
						
						try{
							categoryString = object.getString("category");
						}catch(JSONException ex){
						}
					}
					
					// Owner check. If the login info is null, or an id is not numeric, the
					// resulting exception is caught below, and the only effect is that the setting
					// button is not shown.
					if(Integer.parseInt(object.getString("object_fk")) == Integer.parseInt(application.getLoginInfo().userpk)){
			  			ImageButton settingButton = (ImageButton)findViewById(R.id.settingButton);
			  			settingButton.setVisibility(View.VISIBLE);
			  			settingButton.setOnClickListener(new OnClickListener()
			  			{
			  				public void onClick(View v) {
			  					// The edit screen gets the current title, category and idx, with
			  					// isProject set for H.
			  					Intent intent = new Intent(currentActivity.getBaseContext(), EditFolderActivity.class);
			  					intent.putExtra("title", titleString);
			  					intent.putExtra("category", categoryString);
			  					intent.putExtra("isProject", infoType.equals("H"));
			  					intent.putExtra("idx", idx+"");
			  					intent.putExtra("isEditmode", true);
			  					currentActivity.startActivity(intent);
			  				}
			  			});
			  		}	
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				// H uses the project layout; F and G use the folder layout.
				if(infoType.equals("H")){
					drawProjectInfo();
				}else{
					drawFolderInfo();
				}
			}
		}
	}
	
	/**
	 * Shows msg.obj's text as a short toast, centred and raised 80 px. Messages may be sent from
	 * any thread, but they are handled on the thread that built this view.
	 */
	Handler toastMessage = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Toast toast = Toast.makeText(currentActivity.getBaseContext(), msg.obj.toString() , Toast.LENGTH_SHORT);
	      	toast.setGravity( Gravity.CENTER, toast.getXOffset(), toast.getYOffset() - 80 );
	      	toast.show();
			return false;
		}
	});
	
	/**
	 * Handles messages on the thread that built this view, so the draw methods run there even
	 * though the request ran elsewhere. The timer is cancelled and cleared first, so the delayed
	 * retry will not start after an answer has been handled.
	 */
	Handler reloadHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(timer != null){
				timer.cancel();
				timer = null;
			}
			InfoView.this.drawView();
			return false;
		}
	});
	
	/**
	 * Chooses the endpoint and parameter from infoType, sends the request and parses the body into
	 * infoData. It posts to reloadHandler whether or not the request or parse succeeded, so
	 * drawView always runs and shows whatever infoData then holds.
	 */
	private Runnable requestInfo = new Runnable() {
		public void run() {
			try{
				ArrayList<NameValuePair> nameValues = new ArrayList<NameValuePair>();
				
				String urlString = null;
				if(infoType.equals("A")) {
					nameValues.add(new BasicNameValuePair("idx", idx+""));
					urlString = "artwork/detail.json";
				}else if(infoType.equals("B")){
					nameValues.add(new BasicNameValuePair("idx", idx+""));
					urlString = "event/detail.json";
				}else if(infoType.equals("C")){
					nameValues.add(new BasicNameValuePair("idx", idx+""));
					urlString = "artroom/information.json";
				}else if(infoType.equals("D")){
					nameValues.add(new BasicNameValuePair("idx", idx+""));
					urlString = "gallery/detail.json";
				}else if(infoType.equals("E")){
					nameValues.add(new BasicNameValuePair("idx", idx+""));
					urlString = "society/detail.json";
				}else if(infoType.equals("F") || infoType.equals("G")){
					// Folders use folderidx instead of idx, and so do projects below.
					nameValues.add(new BasicNameValuePair("folderidx", idx+""));
					urlString = "rescape/detail.json";
				}else if(infoType.equals("H")){
					nameValues.add(new BasicNameValuePair("folderidx", idx+""));
					urlString = "artwork/projectDetail.json";
				}else {
					// Unknown letters fall back to the artist information endpoint, but drawView
					// has no branch for them, so nothing is drawn.
					nameValues.add(new BasicNameValuePair("idx", idx+""));
					urlString = "artroom/information.json";
				}
				
				String result = parser.sendRequest(urlString, nameValues);
				try {
					// A body that is not a JSON object is only printed; infoData keeps its
					// previous value.
					infoData = new JSONObject(result);
				}catch(JSONException ex){
					System.out.println(ex.toString());
				}
			}catch(Exception e){
				System.out.println(e.toString());
			}
			// Sent outside both try blocks, so the redraw happens even after a failed request.
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
        }
    };
}
