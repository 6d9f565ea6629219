/*
 * Shows a discover screen: a carousel of featured cards in the list header above a pull-to-refresh
 * list, both filled from one JSON request. onCreate builds the views, the slide-in menu and both
 * lists, then starts requestList on a worker thread; each later pull starts it again unless
 * isLoading is set. The worker parses the response into fresh lists and posts to reloadHandler,
 * which on the UI thread rebuilds the carousel cards, hands them to the SwipeView and refills the
 * adapter's list. The "discover" extra picks the mode: "list" loads event items, any other value
 * loads picked artworks. Taps on cards or rows open the artwork viewer, and taps on a card's name
 * tag open an art room.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Seltelor.seltelor.common.SwipeView;
import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.Seltelor.seltelor.contents.ArtworkViewActivity;
import com.Seltelor.seltelor.contents.CollectionAdapter;
import com.Seltelor.seltelor.contents.CollectionItemList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverActivity extends Activity {
	
	/**
	 * Set while a menu slide runs; the menu and close buttons ignore taps until afterMenuAnimation
	 * clears it.
	 */
	boolean isAnimating;

	/**
	 * Flipped by afterMenuAnimation once per finished slide: true after an opening slide ends,
	 * false after a closing one.
	 */
	boolean isMenuOpened;
	
	/**
	 * Created on the first menu tap and kept afterwards; null until then.
	 */
	MenuView menuView;
	
	RelativeLayout mainLayout;
	
	RelativeLayout contentLayout;
	
	ImageButton closeMenu;
	
	/**
	 * The In pair slides the content and the menu when opening; the Out pair reverses them when
	 * closing.
	 */
	private Animation leftInAnim;
	
	private Animation leftInMenuAnim;
	
	private Animation leftOutAnim;
	
	private Animation leftOutMenuAnim;
	
	/**
	 * Header row of the list that holds the carousel; listListener compares against it so a header
	 * tap opens nothing.
	 */
	private View header;
	
	/**
	 * Frame inside the header holding the carousel cards, which reloadHandler places by left
	 * margin.
	 */
	private FrameLayout topScroll;
	
	private ImageView menuButton;
	
	/**
	 * Receives the card views from reloadHandler and is told to set its position when a touch on
	 * the carousel ends.
	 */
	private SwipeView swipe;
	
	JSONParser parser;
	
	/**
	 * The adapter's backing list; created once in onCreate and afterwards only cleared and
	 * refilled, so the adapter keeps the same object.
	 */
	private ArrayList<CollectionItemList> mList;
	
	/**
	 * Carousel items in card order; the card click handler passes this list to the viewer, with
	 * the card's place as the index.
	 */
	private ArrayList<CollectionItemList> topList;
	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<CollectionItemList> loadedList;
	// The worker's finished carousel list, put into topList by reloadHandler on the UI thread.
	private ArrayList<CollectionItemList> loadedTopList;
	
	private PullToRefreshListView listView;
	
	/**
	 * Set before each worker start and cleared in reloadHandler, so the pull listener never starts
	 * a second load while one runs.
	 */
	boolean isLoading;
	
	private CollectionAdapter mAdapter;
		
	
	/**
	 * Opens the artwork viewer on a tapped list row, passing the whole list so the viewer can page
	 * from that row.
	 */
	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parentView, View clickedView,
				int position, long id) {
			if(clickedView.getTag()!=null){
				if(!clickedView.equals(header)){
					// The row tag is read as "type:idx"; field 0 becomes the type extra and field
					// 1 the idx extra.
					String[] tag = clickedView.getTag().toString().split(":");
					Intent newIntent = new Intent(getBaseContext(),ArtworkViewActivity.class);
					newIntent.putExtra("mList",mList);
					// The position counts the rows ahead of the data; subtracting 2 turns position
					// 2 into index 0 of mList.
					newIntent.putExtra("index",(position-2));
					newIntent.putExtra("isEnded",true);
					newIntent.putExtra("type",tag[0]);
					newIntent.putExtra("idx",tag[1]);
					startActivity(newIntent);
				}
			}
		}
    };
	
	/**
	 * Runs on a worker thread: fetches the discover data, builds new item lists and hands them to
	 * reloadHandler without touching any view.
	 */
	private Runnable requestList = new Runnable(){
		public void run(){
			// The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
			ArrayList<CollectionItemList> mList = new ArrayList<CollectionItemList>(DiscoverActivity.this.mList);
			ArrayList<CollectionItemList> topList = new ArrayList<CollectionItemList>(DiscoverActivity.this.topList);
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only the first index is requested, so each refresh replaces the whole data set
			// rather than appending.
			params.add(new BasicNameValuePair("index", "1"));
		
			// The "discover" extra names the endpoint as well as the mode, e.g. "list" requests
			// discover/list.json.
			String type = getIntent().getExtras().getString("discover");
			String resultString = parser.sendRequest("discover/"+type+".json", params);
			// Both copies are emptied before parsing, so the handler gets only this response's
			// items; if parsing stops part way it gets what was added before, e.g. carousel items
			// but an empty list when the second array is missing.
			topList.clear();
			mList.clear();
			// List mode builds event items of type B from "topitems" and "data"; the other branch
			// builds artwork items of type A.
			if(type.equals("list")){
				try {
					JSONObject result = new JSONObject(resultString);
					JSONArray itemArray1 = result.getJSONArray("topitems");
					 for (int i = 0; i < itemArray1.length(); i++) {
						
						JSONObject topObject = itemArray1.getJSONObject(i);
						CollectionItemList topitem = new CollectionItemList();
						topitem.isFolder = false;
						topitem.type = "B";
						// Each field has its own try, so a missing key leaves only that field at
						// its default and the item is still added.
						try{
							topitem.subType = topObject.getString("event_type");	
						}catch (JSONException e){
						}
						try{
							topitem.title = topObject.getString(MainApplication.isLocale("en")?"title_en":"title_kr");
						}catch (JSONException e){}
						try{
							boolean isArtist = topObject.getString("object_type").equals("A");
							topitem.userType = topObject.getString("object_type");
							String prefix = isArtist?"by ":"@ ";
							// The username holds HTML: a grey "by " prefix when object_type is A
							// and "@ " otherwise, rendered later through Html.fromHtml.
							topitem.username ="<font color='#414042'>"+ prefix+"</font>"+topObject.getString(MainApplication.isLocale("en")?"name_en":"name_kr");
						}catch (JSONException e){}
						
						try{
							String start = topObject.getString("start_date");
							String end = topObject.getString("end_date");
							
							// The first eight characters are read as a four-digit year, a
							// two-digit month and a two-digit day, then joined with dots. If
							// either date key is missing, the JSONException sends the code to the
							// info6 fallback, as a date shorter than eight characters does.
							start = start.substring(0, 4)+"."+start.substring(4, 6)+"."+start.substring(6, 8);
							end = end.substring(0, 4)+"."+end.substring(4, 6)+"."+end.substring(6, 8);
							
							topitem.text1 = start+" ~ "+end;
						}catch (JSONException | StringIndexOutOfBoundsException e){
							try{
								String infoValue = "";
								// info6 holds comma-separated entries of three pipe-separated
								// fields; entries without exactly three fields are skipped.
								String[] infoList = topObject.getString("info6").split("\\,");
								for(int j=0;j<infoList.length;j++){
									String[] info = infoList[j].split("\\|");
									if(info.length==3){
										// A Korean ("ko") locale reads field 1, any other field 2.
										int index = MainApplication.isLocale("ko")?1:2;
										// For example "a|b|c,d|e|f" gives "b,e" under a Korean
										// locale and "c,f" under any other.
										infoValue+=(((j==0)?"":",")+info[index]);
									}
								}
								topitem.text1 = infoValue;
							}catch (JSONException ex){}
						}
						
						// The like and rescape counts fill a string resource format; if either key
						// is missing, text2 stays unset.
						try{topitem.text2 = getResources().getString(R.string.text_likes_rescapes,topObject.getString("like_count"),topObject.getString("rescape_count"));}catch (JSONException e){}
						try{topitem.url = topObject.getString("cover_img_src");}catch (JSONException e){}
						try{topitem.idx = topObject.getString("idx");}catch (JSONException e){}
						try{topitem.userIdx = topObject.getString("object_fk");}catch (JSONException e){}
						topList.add(topitem);
				      }
					// The main list is parsed like the carousel, except that its info6 fallback
					// reads field 2 whatever the locale.
					JSONArray itemArray = result.getJSONArray("data");
					 for (int i = 0; i < itemArray.length(); i++) {
						JSONObject topObject = itemArray.getJSONObject(i);
						CollectionItemList topitem = new CollectionItemList();
						topitem.isFolder = false;
						topitem.type = "B";
						try{
							topitem.subType = topObject.getString("event_type");
						}catch (JSONException e){
						}
						try{
							topitem.title = topObject.getString(MainApplication.isLocale("en")?"title_en":"title_kr");
						}catch (JSONException e){}
						try{
							boolean isArtist = topObject.getString("object_type").equals("A");
							topitem.userType = topObject.getString("object_type");
							String prefix = isArtist?"by ":"@ ";
							topitem.username ="<font color='#414042'>"+ prefix+"</font>"+topObject.getString(MainApplication.isLocale("en")?"name_en":"name_kr");
						}catch (JSONException e){}
						
						try{
							String start = topObject.getString("start_date");
							String end = topObject.getString("end_date");
							
							start = start.substring(0, 4)+"."+start.substring(4, 6)+"."+start.substring(6, 8);
							end = end.substring(0, 4)+"."+end.substring(4, 6)+"."+end.substring(6, 8);
							
							topitem.text1 = start+" ~ "+end;
						}catch (JSONException | StringIndexOutOfBoundsException e){
							try{
								String infoValue = "";
								String[] infoList = topObject.getString("info6").split("\\,");
								for(int j=0;j<infoList.length;j++){
									String[] info = infoList[j].split("\\|");
									if(info.length==3){
										infoValue+=(((j==0)?"":",")+info[2]);
									}
								}
								topitem.text1 = infoValue;
							}catch (JSONException ex){}
						}
						
						try{topitem.text2 = getResources().getString(R.string.text_likes_rescapes,topObject.getString("like_count"),topObject.getString("rescape_count"));}catch (JSONException e){}
						try{topitem.url = topObject.getString("cover_img_src");}catch (JSONException e){}
						try{topitem.idx = topObject.getString("idx");}catch (JSONException e){}
						try{topitem.userIdx = topObject.getString("object_fk");}catch (JSONException e){}
						mList.add(topitem);
				      }
					
					 // Both lists are shuffled in list mode, so card and row order change on every
					 // load; the pick branch keeps the response order.
					 Collections.shuffle(topList);
					 Collections.shuffle(mList);

				} catch (JSONException e) {
					// A JSONException ends parsing here; the handler is still posted below, so the
					// load still finishes.
					System.out.println(e.toString());
				}
			}else{
				try {
					JSONObject result = new JSONObject(resultString);
					JSONArray itemArray1 = result.getJSONArray("topitems");
					 for (int i = 0; i < itemArray1.length(); i++) {
						JSONObject topObject = itemArray1.getJSONObject(i);
						CollectionItemList topitem = new CollectionItemList();
						topitem.isFolder = false;
						// Pick items are artworks: media content (artwork_content_type M) later
						// shows the video badge, and the viewer id comes from contents_fk.
						topitem.type = "A";
						try{topitem.isMedia = topObject.getString("artwork_content_type").equals("M");}catch (JSONException e){}
						try{topitem.title = topObject.getString(MainApplication.isLocale("en")?"title_en":"title_kr");}catch (JSONException e){}
						try{topitem.username = "<font color='#414042'>by </font>"+topObject.getString(MainApplication.isLocale("en")?"name_en":"name_kr");}catch (JSONException e){}
						// With no date fallback in this mode, text1 is the locale-dependent info6
						// join whenever the key exists.
						try{
							String infoValue = "";
							String[] infoList = topObject.getString("info6").split("\\,");
							for(int j=0;j<infoList.length;j++){
								String[] info = infoList[j].split("\\|");
								if(info.length==3){
									int index = MainApplication.isLocale("ko")?1:2;
									infoValue+=(((j==0)?"":",")+info[index]);
								}
							}
							topitem.text1 = infoValue;
						}catch (JSONException e){}
						try{
							String infoValue = "";
							String[] infoList = topObject.getString("info6").split("\\,");
							for(int j=0;j<infoList.length;j++){
								String[] info = infoList[j].split("\\|");
								if(info.length==3){
									int index = MainApplication.isLocale("ko")?1:2;
									infoValue+=(((j==0)?"":",")+info[index]);
								}
							}
							topitem.text1 = infoValue;
						}catch (JSONException e){}
						try{topitem.text2 = getResources().getString(R.string.text_likes_rescapes,topObject.getString("like_count"),topObject.getString("rescape_count"));}catch (JSONException e){}
						
						try{topitem.url = topObject.getString("img_src");}catch (JSONException e){}
						try{topitem.idx = topObject.getString("contents_fk");}catch (JSONException e){}
						try{topitem.userIdx = topObject.getString("object_fk");}catch (JSONException e){}
						topList.add(topitem);
				      }
					// The main list comes from "listitems" in this mode rather than "data".
					JSONArray itemArray = result.getJSONArray("listitems");
					 for (int i = 0; i < itemArray.length(); i++) {
						JSONObject topObject = itemArray.getJSONObject(i);
						CollectionItemList topitem = new CollectionItemList();
						topitem.isFolder = false;
						topitem.type = "A";
						try{topitem.isMedia = topObject.getString("artwork_content_type").equals("M");}catch (JSONException e){}
						try{topitem.title = topObject.getString(MainApplication.isLocale("en")?"title_en":"title_kr");}catch (JSONException e){}
						try{topitem.username = "<font color='#414042'>by </font>"+topObject.getString(MainApplication.isLocale("en")?"name_en":"name_kr");}catch (JSONException e){}
						try{
							String infoValue = "";
							String[] infoList = topObject.getString("info6").split("\\,");
							for(int j=0;j<infoList.length;j++){
								String[] info = infoList[j].split("\\|");
								if(info.length==3){
									int index = MainApplication.isLocale("ko")?1:2;
									infoValue+=(((j==0)?"":",")+info[index]);
								}
							}
							topitem.text1 = infoValue;
						}catch (JSONException e){}
						try{
							String infoValue = "";
							String[] infoList = topObject.getString("info6").split("\\,");
							for(int j=0;j<infoList.length;j++){
								String[] info = infoList[j].split("\\|");
								if(info.length==3){
									int index = MainApplication.isLocale("ko")?1:2;
									infoValue+=(((j==0)?"":",")+info[index]);
								}
							}
							topitem.text1 = infoValue;
						}catch (JSONException e){}
						try{topitem.text2 = getResources().getString(R.string.text_likes_rescapes,topObject.getString("like_count"),topObject.getString("rescape_count"));}catch (JSONException e){}
						
						try{topitem.url = topObject.getString("img_src");}catch (JSONException e){}
						try{topitem.idx = topObject.getString("contents_fk");}catch (JSONException e){}
						try{topitem.userIdx = topObject.getString("object_fk");}catch (JSONException e){}
						mList.add(topitem);
				      }
					
				} catch (JSONException e) {
					System.out.println(e.toString());
				}
			}

			// The lists go out through fields set before the message is sent, and only
			// reloadHandler reads them, on the UI thread.
			loadedList = mList;
			loadedTopList = topList;
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		}
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so its callback runs there; it
	 * applies a finished load to the views and always returns false.
	 */
	Handler reloadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Cleared first, which re-enables pulls for the next load.
			isLoading = false;
			// topList keeps its identity because the card click handlers built below read it
			// directly.
			topList.clear();
			topList.addAll(loadedTopList);
			
			float screenWidth = getResources().getDisplayMetrics().widthPixels;
			// The margin is 6% of the screen width, e.g. 64 px on a 1080 px screen (64.8
			// truncated).
			int margin = (int) (screenWidth * 0.06);
			
			View[] viewList = new View[topList.size()];
			try{
				// Old cards are removed before the new set is added, so a refresh does not stack
				// cards.
				topScroll.removeAllViews();
			}catch (Exception e){}
			
			try{
				View sizeMaker = findViewById(R.id.size_maker);
				FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) sizeMaker.getLayoutParams();
				// The size view is widened to span every card; the cast truncates only the
				// per-card term, before the multiplication. For 1080 px and five cards:
				// (int)(950.4 - 128) = 822, and 256 + 822 * 5 = 4366 px.
				p.width = (margin*4)+(int) (screenWidth*0.88 - margin*2) * topList.size();
			}catch (NullPointerException e){
				
			}
			
			
			// KK is the 0 to 11 hour, shown with an AM/PM marker; the labels stamp the time of
			// this load.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd, KK:mm a",Locale.getDefault());
			String date = dateFormat.format(new Date());
            listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : "+date+"</center>"));
            listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : "+date));
            listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : "+date));

			
			 for (int i = 0; i < topList.size(); i++) {
				View topitem;
				CollectionItemList item = topList.get(i);
				LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the card's layout params come from addView's
				// defaults until they are replaced below.
				topitem = inflater.inflate(R.layout.discover_item_row, null);
				topScroll.addView(topitem);
				
				// viewList keeps the cards in topList order for the SwipeView.
				viewList[i] = topitem;
				
				
				if(item.isMedia){
					topitem.findViewById(R.id.video_thumb).setVisibility(View.VISIBLE);
				}
				
				Button btn = (Button)topitem.findViewById(R.id.discoverButton);
				// The tag packs type, idx, title and position joined by "::"; the click handler
				// reads the position back as field 3.
				btn.setTag(item.type+"::"+item.idx+"::"+item.title+"::"+i);
				btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(v.getTag()!=null){
							String[] tag = v.getTag().toString().split("::");
							Intent newIntent = new Intent(getBaseContext(),ArtworkViewActivity.class);
							// The viewer gets the full carousel list and the card's position, e.g.
							// the third card opens index 2.
							newIntent.putExtra("mList",topList);
							newIntent.putExtra("index",Integer.parseInt(tag[3]));
							newIntent.putExtra("isEnded",true);
							newIntent.putExtra("type",tag[0]);
							newIntent.putExtra("idx",tag[1]);
							startActivity(newIntent);
						}
					}		
				});

		    	FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(topitem.getLayoutParams());
		    	// Cards are 90% of the screen wide and margin/2 taller than the frame; getHeight
		    	// returns 0 before the frame's first layout.
		    	param.width = (int) ( screenWidth*0.9);
		    	param.height = (int) ( topScroll.getHeight()+(margin/2));
		    	if(i==0){
		    		param.setMargins(margin, 0, 0, 0);	
		    	}else{
		    		// Later cards step right by (int)(i * (0.86 * width - 2 * margin)) plus 2 *
		    		// margin and sit margin/4 higher. On 1080 px the step is 800.8, so card 1
		    		// starts at 928 and card 2 at 1729; each card is 972 px wide, so neighbours
		    		// overlap.
		    		param.setMargins((int) ( ((i*( (screenWidth*0.86 - margin*2) ))))+(margin*2), (-margin/4), 0, 0);
		    	}
			    	
				topitem.setLayoutParams(param);
				
				try{
					TextView titleText = (TextView) topitem.findViewById(R.id.itemTitle);
					// Text sizes scale with the width in pixels: 1080/25 floors to 43 px for the
					// title, and 1080/30 to 36 px for the other lines.
					titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(Math.floor((screenWidth/25.0))));
					titleText.setText(item.title);
				}catch (NullPointerException e){
				}
				try{
					TextView nameText= (TextView) topitem.findViewById(R.id.itemInfo1);
					nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(Math.floor((screenWidth/30.0))));
					nameText.setText(Html.fromHtml(item.username));
					
					ImageView nameTag = (ImageView) topitem.findViewById(R.id.nameTag);
					
					// Event cards (type B) open the owner's room with type D, or C when an artist
					// made them; all other cards use type C.
					nameTag.setTag((item.type.equals("B")&&!"A".equals(item.userType)?"D":"C")+":"+item.userIdx);
					nameTag.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							System.out.println("??:"+v.toString());
							if(v.getTag()!=null){
								String[] tag = v.getTag().toString().split(":");
								
								// The tag is "type:userIdx" and openArtroom takes the id first, so
								// the fields are passed in reverse order.
								openArtroom(tag[1],tag[0]);
							}
						}		
					});
				}catch (NullPointerException e){
				}
				try{
					TextView text2 = (TextView) topitem.findViewById(R.id.itemInfo2);
					text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(Math.floor((screenWidth/30.0))));
					text2.setText(item.text1);
				}catch (NullPointerException e){
				}
				try{
					TextView text3 = (TextView) topitem.findViewById(R.id.itemInfo3);
					text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(Math.floor((screenWidth/30.0))));
					text3.setText(item.text2);
				}catch (NullPointerException e){
				}
				try{
					ImageView thumbImage = (ImageView) topitem.findViewById(R.id.thumbImage);
					DrawableBackgroundDownloader loader = new DrawableBackgroundDownloader();
					
					String imgURL = item.url;
					
					ThumbnailGenerator tg = new ThumbnailGenerator( (MainApplication) getBaseContext().getApplicationContext() );
					// The item URL goes through ThumbnailGenerator before loading; any exception
					// on this path shows the empty drawable instead.
					imgURL = tg.getImgURL(imgURL, true,true);
					
					loader.loadDrawable(imgURL, thumbImage, getResources().getDrawable(R.drawable.empty));
				}catch(Exception e){
					ImageView thumbImage = (ImageView) topitem.findViewById(R.id.thumbImage);
					thumbImage.setImageResource(R.drawable.empty);
				}
				
				try {
				String type = item.type;
				String subType = item.subType;
				ImageView artworkFrame = (ImageView) topitem.findViewById(R.id.artworkFrame);
				ImageView eventFrame = (ImageView) topitem.findViewById(R.id.eventFrame);
				if(type.equals("B")){
					artworkFrame.setVisibility(View.INVISIBLE);
					// Event cards look up their label by name: event_type_<subType> gives the
					// string, and that string, lowercased with spaces turned into underscores,
					// names the frame drawable, e.g. a label "Group Show" selects
					// discover_event_a_group_show. An unknown subType gives id 0, and getString
					// throws for it; the catch below then leaves the card's frames as they were at
					// that point.
					int id = getResources().getIdentifier("event_type_"+subType, "string", "com.Seltelor.seltelor");
					String typeString = getString(id);
					id = getResources().getIdentifier("discover_event_a_"+typeString.toLowerCase(Locale.ENGLISH).replace(' ', '_'), "drawable", "com.Seltelor.seltelor");
					eventFrame.setImageResource(id);
					
					TextView typeText = (TextView) topitem.findViewById(R.id.eventType);
					id = getResources().getIdentifier("event_type_"+subType, "string", "com.Seltelor.seltelor");
					typeText.setText(getString(id));
				}else{
					// Non-event cards hide the event frame and keep the artwork frame.
					eventFrame.setVisibility(View.INVISIBLE);
				};
				}catch (Exception e){
					e.printStackTrace();
				}
				
				
		 }
			 
			 // Trace with cards A, B, C: i=2 moves C to the end, i=1 moves B, i=0 moves A, giving
			 // C, B, A. The first card is then drawn last, so where cards overlap each one lies
			 // above the card to its right.
			 for(int i=(topScroll.getChildCount()-1);i>=0;i--){
				 topScroll.bringChildToFront(topScroll.getChildAt(i));
			 }
			 
			 // The SwipeView gets the new cards only after they are placed and reordered.
			 swipe.viewList = viewList;
			 
			
			// The adapter's own list is refilled in place on the UI thread and then notified, as a
			// ListView requires.
			mList.clear();
			mList.addAll(loadedList);
			mAdapter.notifyDataSetChanged();
            // Ends the pull indicator for a pull as well as for the initial load.
            listView.onRefreshComplete();       
			return false;
		} 
	});

	/**
	 * The lists and the adapter must exist before requestList runs, because the worker copies both
	 * lists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover);
		
		parser = new JSONParser(this);

		
		TextView naviTitle = (TextView) findViewById(R.id.naviTitle);
		// The "discover" extra must be present; "list" selects the discover title and any other
		// value the pick title.
		if(getIntent().getExtras().getString("discover").equals("list")){
			naviTitle.setText(getResources().getString(R.string.title_activity_discover));
		}else{
			naviTitle.setText(getResources().getString(R.string.title_activity_pick));
		}
		
		//animations
		leftInAnim = AnimationUtils.loadAnimation(this,R.anim.left_in_anim);
		leftInMenuAnim = AnimationUtils.loadAnimation(this,R.anim.left_in_menu_anim);
		leftOutAnim = AnimationUtils.loadAnimation(this,R.anim.left_out_anim);
		leftOutMenuAnim = AnimationUtils.loadAnimation(this,R.anim.left_out_menu_anim);

		// Only the opening animations keep their end state, so the content stays shifted while the
		// menu is open; the closing ones leave the views at their laid-out place.
		leftInAnim.setFillAfter(true);
		leftInMenuAnim.setFillAfter(true);

		
		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		contentLayout = (RelativeLayout)findViewById(R.id.contentLayout);

		
		// Only the content animations report their end, so afterMenuAnimation runs once per slide
		// and not once per animation.
		leftInAnim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				afterMenuAnimation();
			}
		});
		leftOutAnim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				afterMenuAnimation();
			}
		});
		
		menuButton = (ImageButton)findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!isAnimating){
					
					// The menu is built on the first tap only; later taps reuse it and replay the
					// opening slide.
					if(menuView==null){
						menuView = new MenuView(getBaseContext());
						menuView.currentActivity = DiscoverActivity.this;
						
						mainLayout.addView(menuView);
						
						menuView.setSelectedItem(getIntent().getExtras().getString("discover").equals("list")?MenuView.SelectedMenu.DISCOVER:MenuView.SelectedMenu.SELTELOR_PICK);
									
						// The close button is looked up after the menu is added and set to 17% of
						// the screen width, e.g. 183 px on 1080 px.
						closeMenu = (ImageButton)findViewById(R.id.menuClose);
						
					    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) closeMenu.getLayoutParams();
						float screenWidth = getResources().getDisplayMetrics().widthPixels;

					    param.width = ((int)(screenWidth*0.17));
					    closeMenu.setLayoutParams(param);
						
						closeMenu.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								if(!isAnimating){
									menuButton.setSelected(false);
									isAnimating = true;
									menuView.startAnimation(leftOutMenuAnim);
									contentLayout.startAnimation(leftOutAnim);
								}
							}
						});
						
					}
					
					// Raised before the slide starts, so a second tap during the slide is ignored.
					isAnimating = true;
					
					menuButton.setSelected(true);
					menuView.setVisibility(View.VISIBLE);
					
					menuView.startAnimation(leftInMenuAnim);
					contentLayout.startAnimation(leftInAnim);
				}
			}
		});
		
		
			listView = (PullToRefreshListView) findViewById(R.id.listView);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd, KK:mm a",Locale.getDefault());
			String date = dateFormat.format(new Date());
            listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : "+date+"</center>"));
            listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : "+date));
            listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : "+date));

            // A pull starts a new worker only when no load is running.
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                	if(!isLoading){
                		isLoading = true;
                    	Thread newThread = new Thread(requestList);
                		newThread.start();
                	}
                }
            });
            
            
            ListView actualListView = listView.getRefreshableView();
    		actualListView.setOnItemClickListener(listListener);
    		registerForContextMenu(actualListView);
    		
            actualListView.setDividerHeight(0);
            actualListView.setDivider(null);
   		 
   		 header = getLayoutInflater().inflate(R.layout.discover_header, null, false);
   		 // addHeaderView runs before setAdapter, which ListView requires before Android 4.4.
   		 actualListView.addHeaderView(header);
   		 
   		topScroll = (FrameLayout) header.findViewById(R.id.contentScroll);
   		
   		swipe = (SwipeView) findViewById(R.id.discoverScroll);
   		
   		// While a finger is on the carousel the list stops acting as a scroll container; on
   		// release this is restored and the SwipeView sets its position. Returning true keeps every
   		// carousel touch for this listener.
   		topScroll.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("Scroll Exeption", "down");
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.i("Scroll Exeption", "down");
					listView.setScrollContainer(false);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.i("Scroll Exeption", "up");
					listView.setScrollContainer(true);
					swipe.setPosition();
				}			
				return true;
			}		
   		});
		  
		  //initial
		  mList = new ArrayList<CollectionItemList>();
		  topList = new ArrayList<CollectionItemList>();
		  
		    mAdapter = new CollectionAdapter(this,
		    		R.layout.artwork_item_row, mList);
		    mAdapter.isNeedShadow =true;
		    mAdapter.mActivity = this;

			actualListView.setAdapter(mAdapter);
			
			// Set before the first start, so a pull during the initial load is ignored.
			isLoading = true;
			Thread newThread = new Thread(requestList);
			newThread.start();
		  
	}
	
	/**
	 * Opens the art room for a user id; type is the D or C code chosen for the name tag.
	 */
	public void openArtroom(String userpk,String type){
		Intent newIntent = new Intent(getBaseContext(),ArtRoomActivity.class);
		newIntent.putExtra("type",type);
		newIntent.putExtra("idx",userpk);
		startActivity(newIntent);
	}
	
	/**
	 * Called at the end of each content slide; the menu is hidden only after a closing slide, so
	 * it stays visible throughout the slide-out.
	 */
	public void afterMenuAnimation(){
		isMenuOpened = !isMenuOpened;
		isAnimating = false;
		if(!isMenuOpened){
			menuView.setVisibility(View.GONE);
		}
	}
}
