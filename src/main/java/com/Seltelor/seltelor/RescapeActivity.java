/*
 * Shows one folder's items as a paged pull-to-refresh list, with like, comment, info-menu and
 * owner-only edit and delete controls. The folder is a rescape folder, or a project when the
 * "type" extra is "H". Network calls run on plain threads through JSONParser and report back
 * through Handlers, so views and the adapter's rows are changed only on the UI thread. onCreate
 * starts requestInfo, which sets the like button and then sends deleteItemHandler an empty
 * message. That handler resets to page 1 and starts requestList, which builds a new list and hands
 * it to reloadHandler; later pages take the same path when the last row shows. Deletes carry a
 * "type:idx:position" tag from a row's delete button to requestDelete and back to
 * deleteItemHandler.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.Seltelor.seltelor.contents.ArtworkViewActivity;
import com.Seltelor.seltelor.contents.CollectionAdapter;
import com.Seltelor.seltelor.contents.CollectionItemList;
import com.Seltelor.seltelor.module.SwipeDetector;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RescapeActivity extends Activity {
	private PullToRefreshListView listView;
	/**
	 * Rows shown by the adapter; only the UI-thread handlers change it, while requestList works on
	 * a copy.
	 */
	private ArrayList<CollectionItemList> mList;
	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<CollectionItemList> loadedList;
	private CollectionAdapter mAdapter;
	
	JSONParser parser;
	/**
	 * Footer row whose indicator image spins while more pages may come and is hidden once isEnded
	 * is set.
	 */
	View footer;
	/**
	 * Page number sent as pageIndex, starting at 1: reset to 1 by a refresh and by
	 * deleteItemHandler, and raised by one each time the last row shows while isEnded is false.
	 */
	int index;
	
	RelativeLayout mainLayout;
	InfoView infoView;
	/**
	 * True while the info menu is open; afterMenuAnimation flips it at the end of each content
	 * animation.
	 */
	boolean isMenuOpened;
	/**
	 * Set when a menu animation starts and cleared when it ends, so the close button ignores taps
	 * mid-animation.
	 */
	boolean isAnimating;
	private Animation rightInAnim;
	private Animation rightInMenuAnim;
	private Animation rightOutAnim;
	private Animation rightOutMenuAnim;
	/**
	 * Set when a page comes back with fewer than 24 items; it stops further page requests until a
	 * refresh clears it.
	 */
	boolean isEnded;
	
	MainApplication application;
	/**
	 * Whether rows use the edit layout; editButton toggles it.
	 */
	boolean editMode;
	
	RelativeLayout contentLayout;
	Button closeMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rescape);
		
		parser = new JSONParser(this);
		application = (MainApplication)getApplicationContext();
		
		rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_in_anim);
		rightInMenuAnim = AnimationUtils.loadAnimation(this, R.anim.right_in_menu_anim);

		rightOutAnim = AnimationUtils.loadAnimation(this, R.anim.right_out_anim);
		rightOutMenuAnim = AnimationUtils.loadAnimation(this, R.anim.right_out_menu_anim);
		// Only the in animations keep their end state, so the content stays shifted aside while
		// the menu is open.
		rightInAnim.setFillAfter(true);
		rightInMenuAnim.setFillAfter(true);
		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		contentLayout = (RelativeLayout)findViewById(R.id.contentLayout);
		// Only the two content animations have listeners, so afterMenuAnimation runs once per open
		// and once per close.
		rightInAnim.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				afterMenuAnimation();
			}
		});
		rightOutAnim.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				afterMenuAnimation();
			}
		});
		
		ImageButton backButton = (ImageButton)findViewById(R.id.backButton);
		ImageButton infoButton = (ImageButton)findViewById(R.id.infoButton);
		ImageButton likeButton = (ImageButton)findViewById(R.id.likeButton);
		ImageButton commentButton = (ImageButton)findViewById(R.id.commentButton);
		ImageButton editButton = (ImageButton)findViewById(R.id.editButton);
		// Without a login, the like, edit and comment controls are hidden.
		if(application.getLoginInfo() == null){
			likeButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			commentButton.setVisibility(View.GONE);
		}
		
		// Every worker thread reads isProject, so it is set here, before requestInfo starts at the
		// end of onCreate; the "type" extra must be present.
		isProject = getIntent().getExtras().getString("type").equals("H");
		
		// Each tap flips editMode, swaps the icon and lets startEditMode or endEditMode rebuild
		// the adapter with the matching row layout.
		editButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageButton editButton = (ImageButton)findViewById(R.id.editButton);
				if(editMode){
					editMode = false;
					editButton.setImageResource(R.drawable.common_btn_edit_dark_default);
					endEditMode.sendEmptyMessage(0);
				}else{
					editMode = true;
					editButton.setImageResource(R.drawable.common_btn_cancel_dark_default);
					startEditMode.sendEmptyMessage(0);
				}
			}
		});
		/* Hide Edit Button If the user is not owner */
		try{
			// Ids are compared as numbers, so "07" and "7" match; with no login or a non-numeric
			// id the exception is only printed and the button keeps its current visibility.
			if(Integer.parseInt(application.getLoginInfo().userpk) != Integer.parseInt(getIntent().getExtras().getString("userpk")))
				editButton.setVisibility(View.GONE);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		infoButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The menu view is built on the first tap and reused afterwards; every tap then
				// makes it visible and slides it in together with the content.
				if(infoView == null){
					infoView = new InfoView(getBaseContext());
					infoView.infoType = getIntent().getStringExtra("type");
					try{
						infoView.idx = Integer.parseInt(getIntent().getExtras().getString("idx"));
					}catch(NumberFormatException e){
						
					}
					infoView.currentActivity = RescapeActivity.this;
					mainLayout.addView(infoView);
					infoView.drawInfo();
					closeMenu = (Button)infoView.findViewById(R.id.menuClose);
					RelativeLayout.LayoutParams closeParam = (RelativeLayout.LayoutParams)closeMenu.getLayoutParams();
					// The close area is 17% of the screen width, for example 183 pixels on a
					// 1080-pixel-wide screen, since the int cast drops the .6.
					closeParam.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.17);
					closeMenu.setLayoutParams(closeParam);
					closeMenu.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Taps during a running animation are ignored; afterMenuAnimation
							// clears the flag.
							if(!isAnimating){
								isAnimating = true;
								infoView.startAnimation(rightOutMenuAnim);
								contentLayout.startAnimation(rightOutAnim);
							}
						}
					});
				}
				isAnimating = true;
				infoView.setVisibility(View.VISIBLE);
				infoView.startAnimation(rightInMenuAnim);
				contentLayout.startAnimation(rightInAnim);
			}
		});
		likeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The like request runs off the UI thread; its result comes back through
				// setLikeHandler and toastMessage.
				Thread newThread = new Thread(like);
				newThread.start();
			}
		});
		commentButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent newIntent = new Intent(getBaseContext(),CommentActivity.class);
				newIntent.putExtra("type", getIntent().getStringExtra("type"));
				newIntent.putExtra("idx", getIntent().getStringExtra("idx"));
				startActivity(newIntent);
			}
		});
		
		
		listView = (PullToRefreshListView)findViewById(R.id.listView);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull restarts paging from page 1 and shows the footer indicator again;
				// requestList then replaces the rows rather than appending.
				index=1;
				isEnded = false;
				if(footer != null){
					ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
					indicator.setVisibility(View.VISIBLE);
				}
				Thread newThread = new Thread(requestList);
				newThread.start();
			}
		});
		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			public void onLastItemVisible() {
				// Each time the last row shows, the next page is requested unless the previous
				// page was the last.
				if(!isEnded){
					index++;
					Thread newThread = new Thread(requestList);
					newThread.start();
					
					if(footer != null){
						ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
						AnimationDrawable frameAnimation = (AnimationDrawable)indicator.getBackground();
						frameAnimation.start();
					}
				}
			}
		});
		// KK is the hour from 0 to 11, so half past noon reads as "00:30 PM"; reloadHandler
		// rewrites these labels after each load.
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
		String lastUpdate = format.format(new Date());
		listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : " + lastUpdate));
		listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : " + lastUpdate));
		listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : " + lastUpdate));

		ListView actualListView = listView.getRefreshableView();
		actualListView.setSelector(android.R.color.transparent);
		registerForContextMenu(actualListView);

		// The adapter is built over mList itself, so changes to mList show after
		// notifyDataSetChanged.
		mList = new ArrayList<CollectionItemList>();
		mAdapter = new CollectionAdapter(this, R.layout.artwork_item_row, mList);
		mAdapter.mActivity = this;
		actualListView.setAdapter(mAdapter);
		actualListView.setItemsCanFocus(false);
		registerForContextMenu(actualListView);
		actualListView.setDividerHeight(0);
		actualListView.setDivider(null);

		footer = getLayoutInflater().inflate(R.layout.list_footer, null, false);
		actualListView.addFooterView(footer);

		final SwipeDetector swipeDetector = new SwipeDetector();
		actualListView.setOnTouchListener(swipeDetector);
		actualListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Both branches need a reported swipe: a left or right swipe toggles the owner's
				// delete button, and any other reported action on a tagged row opens the viewer.
				// The owner check here compares ids as strings, unlike the numeric check for
				// editButton.
				if(swipeDetector.swipeDetected()){
					if(swipeDetector.getAction() == SwipeDetector.Action.LR || swipeDetector.getAction() == SwipeDetector.Action.RL){
						/* Only the owner may toggle the delete button */
						if(application.isLogined() && application.getLoginInfo().userpk.equals(getIntent().getStringExtra("userpk"))){
							Button del = (Button)view.findViewById(R.id.delItem);
							try{
								del.setVisibility(del.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
								// The button's tag becomes the row tag plus the list position, for
								// example "A:57:3", which requestDelete later splits.
								del.setTag(view.getTag().toString() + ":"  + position);
								del.setOnClickListener(deleteItemListener);
							}catch(NullPointerException e){
								System.out.println(e);
							}
						}
					}else if(view.getTag() != null){
						// The row tag holds type and idx separated by a colon. The viewer also
						// gets the loaded list, the row's index in it (position minus one, the
						// same offset requestDelete subtracts) and the paging state.
						String[] tag = view.getTag().toString().split(":");
						Intent newIntent = new Intent(getBaseContext(), ArtworkViewActivity.class);
						newIntent.putExtra("mList", mList);
						newIntent.putExtra("index", position-1);
						newIntent.putExtra("isEnded", isEnded);
						newIntent.putExtra("urlString", "artwork/list.json");
						newIntent.putExtra("pageIndex", index);
						newIntent.putExtra("type", tag[0]);
						newIntent.putExtra("idx", tag[1]);
						startActivity(newIntent);
					}
				}
			}
		});
		// The first list load is not started here: requestInfo ends by sending deleteItemHandler
		// an empty message, which starts requestList.
		Thread newThread = new Thread(requestInfo);
		newThread.start();
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The footer's frame animation is set and started once the window has focus, because an
		// AnimationDrawable started before its view is attached to a window may not run.
		if(hasFocus && footer != null){
			ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
			indicator.setBackgroundResource(R.drawable.activity_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable)indicator.getBackground();
			frameAnimation.start();
		}
	}
	
	boolean isProject;
	/**
	 * Loads the folder's details only to set the like button: an isliked of "true", read from data
	 * or else from the top level, flips the button to selected.
	 */
	private Runnable requestInfo = new Runnable(){
		public void run() {
			//Working with json
			String resultString;
			JSONObject result;
			ArrayList<NameValuePair> params;
			
			String add = !isProject ? "rescape/detail.json" : "artwork/projectDetail.json";

			params = new ArrayList<NameValuePair>();
			if(isProject)
				params.add(new BasicNameValuePair("folder_fk", getIntent().getExtras().getString("idx")));
			else
				params.add(new BasicNameValuePair("folderidx", getIntent().getExtras().getString("idx")));
			resultString = parser.sendRequest(add, params);
			
			try{
				result = new JSONObject(resultString);
				Message likeMessage = setLikeHandler.obtainMessage();
				try{
					JSONObject data = result.getJSONObject("data");
					likeMessage.obj = data.getString("isliked");
				}catch(JSONException e){
					likeMessage.obj = result.getString("isliked");
				}
				if(likeMessage.obj.equals("true")){
					setLikeHandler.sendMessage(likeMessage);
				}
			}catch(JSONException e){
				System.out.println(e.toString());
			}
			// Sent whether or not the reply parsed, so the first page still loads when the details
			// fail.
			deleteItemHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Sends a like for the folder and flips the button as soon as a reply arrives, before the
	 * reply is read. A reply whose msg is false then shows its reason as a toast; an unparsable
	 * reply is ignored.
	 */
	private Runnable like = new Runnable(){
		public void run() {
			String resultString;
			JSONObject result;
			ArrayList<NameValuePair> params;
			
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(isProject ? "folder_fk" : "folderidx", getIntent().getExtras().getString("idx")));
			resultString = parser.sendRequest(isProject ? "project/like.json" : "rescape/like.json", params);
			
			try{
				Message likeMessage = setLikeHandler.obtainMessage();
				setLikeHandler.sendMessage(likeMessage);
				
				result = new JSONObject(resultString);
				if(!result.getBoolean("msg")){
					Message msg = toastMessage.obtainMessage();
					msg.obj = result.getString("reason");
					toastMessage.sendMessage(msg);
				}
			}catch(JSONException e){
			}
		}
	};
	
	private Runnable requestList = new Runnable(){
		public void run() {
			// The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
			ArrayList<CollectionItemList> mList = new ArrayList<CollectionItemList>(RescapeActivity.this.mList);
			String resultString;
			JSONObject result;
			ArrayList<NameValuePair> params;
			// Project items come from project/artworks.json, which also takes the owner's userpk
			// as idx; rescape folders send only the folder and the page.
			String add = !isProject ? "rescape/list.json" : "project/artworks.json";
			try {
				if(add.equals("project/artworks.json")){
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("idx", getIntent().getExtras().getString("userpk")));
					params.add(new BasicNameValuePair("folderidx", getIntent().getExtras().getString("idx")));
					params.add(new BasicNameValuePair("pageIndex", index+""));
					resultString = parser.sendRequest(add, params);
				}else{
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("folderidx", getIntent().getExtras().getString("idx")));
					params.add(new BasicNameValuePair("pageIndex", index+""));
					resultString = parser.sendRequest(add, params);
				}
				
				result = new JSONObject(resultString);
				JSONArray itemArray = result.getJSONArray("data");
				// Page 1 replaces the rows, so a refresh or a reload from deleteItemHandler starts
				// over.
				if(index == 1) mList.clear();
				if(itemArray.length() > 0){
					for(int i=0;i<itemArray.length();i++){
						JSONObject item = itemArray.getJSONObject(i);
						CollectionItemList addItem = new CollectionItemList();
						addItem.isFolder = false;
						try{
							// Each field is read on its own, so a missing key leaves that field
							// unset instead of dropping the item; type is "A" for object_type A
							// and "B" for anything else.
							addItem.type = item.getString("object_type").equals("A") ? "A" : "B";
						}catch(JSONException e){}
						try{
							addItem.isMedia = item.getString("artwork_content_type").equals("M");
						}catch(JSONException e){}
						try{
							addItem.title = item.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr");
						}catch(JSONException e){}
						try{
							// The prefix is "by " for object_type A and "@ " otherwise, inside an
							// HTML font tag; artist names are used over plain names when present.
							addItem.username = "<font color='#414042'>" + (item.getString("object_type").equals("A") ? "by " : "@ ") + "</font>";
							if(item.has("artist_name_en"))
								addItem.username += item.getString(MainApplication.isLocale("en") ? "artist_name_en" : "artist_name_kr");
							else
								addItem.username += item.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr");
						}catch(JSONException e){
							System.out.println("error1:" + e);
						}
						try{
							String hashtag = "";
							// Tags are comma-separated entries of three bar-separated parts, and
							// entries with another count are skipped. Part 1 is used for Korean
							// and part 2 otherwise, so "5|x|y" gives "x" or "y".
							String[] tempHashtag = item.getString("tags").split("\\,");
							for(int j=0;j<tempHashtag.length;j++){
								String[] tagInfo = tempHashtag[j].split("\\|");
								if(tagInfo.length == 3) 
									hashtag += (j == 0 ? "" : ",") + tagInfo[MainApplication.isLocale("ko") ? 1: 2];
							}
							addItem.text1 = hashtag;
						}catch(JSONException e){}
						/* A failure here aborts the whole page */
						if(item.has("event_type"))
							addItem.subType = item.getString("event_type");
						if(item.has("like_count") && item.has("rescape_count")){
							addItem.text2 = getResources().getString(R.string.text_likes_rescapes, item.getString("like_count"), item.getString("rescape_count"));
						}
						if(item.has("img_0_src")){
							addItem.url = item.getString("img_0_src");
						}
						// When rescape_fk is present it becomes the row idx instead of idx.
						if(item.has("rescape_fk")){
							addItem.idx = item.getString("rescape_fk");
						}else{
							addItem.idx = item.getString("idx");
						}
						if(item.has("create_object_fk")){
							addItem.userIdx = item.getString("create_object_fk");
						}
						mList.add(addItem);
					}
				}
				// A full page is 24 items: 24 keeps paging on, while 10 or 0 marks the end.
				if(itemArray.length() < 24) isEnded = true;
			}catch (JSONException e) {
				System.out.println(e.toString());
			}
			// Posted even after a JSONException, so the refresh still completes and the rows
			// become the copy as it stood, including any items added before the failure.
			loadedList = mList;
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		}
	};
	
	/**
	 * what 1 removes one deleted row in place; any other what, such as the empty message from
	 * requestInfo, reloads from page 1.
	 */
	Handler deleteItemHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			// The field set by deleteItemListener is cleared on every message.
			infoToDelete = null;
			if(msg.what == 1){
				// The row is looked up by its "type:idx": a delete finished since the tap may have moved it up.
				for(int i = 0; i < mList.size(); i++) if((mList.get(i).type + ":" + mList.get(i).idx).equals(msg.obj)) msg.arg1 = i;
				// If no row matches, arg1 keeps the position-based index from requestDelete; if
				// several match, the last one is removed.
				mList.remove(msg.arg1);
				mAdapter.notifyDataSetChanged();
			}else{
				index = 1;
				// Clears the adapter's rows at once, so the list stays empty until requestList's
				// page arrives.
				mAdapter.clear();
				Thread newThread = new Thread(requestList);
				newThread.start();
			}
			return false;
		}
	});
	
	/**
	 * Runs on a thread named with the delete button's tag "type:idx:position" and asks the server
	 * to remove idx.
	 */
	private Runnable requestDelete = new Runnable(){
		public void run() {
			// This tap's own tag, carried as the thread's name: a later tap or a finished delete replaces the field meanwhile.
			String[] infoToDelete = Thread.currentThread().getName().split("\\:");
			if(infoToDelete != null){
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("idx", infoToDelete[1]));
				// A project's item is removed through the project endpoint; rescape/remove.json only
				// takes items out of rescape folders.
				String resultString = parser.sendRequest(isProject ? "project/remove.json" : "rescape/remove.json", params);
				try{
					JSONObject result = new JSONObject(resultString);
					if(result.getBoolean("msg")){
						Message msg = deleteItemHandler.obtainMessage();
						msg.what = 1;
						// Position minus one gives the row's index in mList; for example "A:57:3"
						// sends idx 57, arg1 2 and obj "A:57".
						msg.arg1 = Integer.parseInt(infoToDelete[infoToDelete.length - 1]) - 1;
						msg.obj = infoToDelete[0] + ":" + infoToDelete[1];
						deleteItemHandler.sendMessage(msg);
					}else{
						Message msg = toastMessage.obtainMessage();
						msg.obj = result.getString("reason");
						toastMessage.sendMessage(msg);
					}
				}catch(JSONException e){
					// An unparsable reply shows a fixed error toast; the row stays, and its delete
					// button stays hidden.
					Message msg = toastMessage.obtainMessage();
					msg.obj = "Sorry. Some Error was Occured.";
					toastMessage.sendMessage(msg);
				}
			}
		}
	};
	
	String infoToDelete[];
	/**
	 * Hides the tapped delete button at once and starts requestDelete on a thread named with the
	 * button's tag.
	 */
	View.OnClickListener deleteItemListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			infoToDelete = v.getTag().toString().split("\\:");
			v.setVisibility(View.GONE);
			
			Thread newThread = new Thread(requestDelete, v.getTag().toString());
			newThread.start();
		}
	};
	
	Handler toastMessage = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
			// Centred toast, lifted 80 pixels above the middle.
			toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset()-80);
			toast.show();
			return false;
		}
	});
	/**
	 * Flips the like button's selection; each message toggles it, and any exception is ignored.
	 */
	Handler setLikeHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			try{
				findViewById(R.id.likeButton).setSelected(!findViewById(R.id.likeButton).isSelected());
			}catch(Exception e){
				
			}
			return false;
		}
	});
	/**
	 * Runs after each requestList pass. It refreshes the time in the pull labels, sets the
	 * empty-list text once, hides the footer indicator when the last page came, then swaps in
	 * loadedList and ends the refresh animation.
	 */
	Handler reloadHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
			String lastUpdate = format.format(new Date());
			
			listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : " + lastUpdate));
			listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : " + lastUpdate));
			listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : " + lastUpdate));
			if(((ListView)listView.getRefreshableView()).getEmptyView() == null){
				LayoutInflater factory = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				TextView emptyView = (TextView)factory.inflate(R.layout.empty_listview_text_view, null);
				emptyView.setText(getString(isProject ? R.string.no_item_message_artwork : R.string.no_item_message_rescape));
				((ListView)listView.getRefreshableView()).setEmptyView(emptyView);
			}
			
			if(footer != null && isEnded){
				ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
				indicator.setVisibility(View.INVISIBLE);
			}
			// mList is replaced rather than appended to, because loadedList already holds the
			// earlier pages.
			mList.clear();
			mList.addAll(loadedList);
			mAdapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			return false;
		}
	});
	
	/**
	 * Opens ArtRoomActivity with the given type, sending the given userpk as its idx extra.
	 */
	public void openArtroom(String userpk, String type){
		Intent newIntent = new Intent(getBaseContext(),ArtRoomActivity.class);
		newIntent.putExtra("type", type);
		newIntent.putExtra("idx", userpk);
		startActivity(newIntent);
	}
	
	/**
	 * Toggles the row's delete button and tags it with the row tag plus the row's list position,
	 * as the swipe in onCreate does.
	 */
	public void delItem(View v){
		Button del = (Button)v.findViewById(R.id.delItem);
		try{
			del.setVisibility(del.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			// getPositionForView gives a list position of the same kind the swipe uses, so
			// requestDelete's minus one applies here too.
			del.setTag(v.getTag().toString() + ":" + ((ListView)listView.getRefreshableView()).getPositionForView(v));
			del.setOnClickListener(deleteItemListener);
		}catch(NullPointerException e){
			System.out.println(e);
		}
	}
	
	/**
	 * Called when a content animation ends. It flips isMenuOpened, so it relies on each open and
	 * each close firing exactly one listener; after a close the menu is hidden, and a missing
	 * infoView is ignored.
	 */
	public void afterMenuAnimation(){
		isMenuOpened = !isMenuOpened;
		isAnimating = false;
		if(!isMenuOpened) try{infoView.setVisibility(View.GONE);}catch(NullPointerException e){}
	}
	
	/**
	 * Disables the other header buttons, shows their inactive icons and rebuilds the adapter over
	 * the same mList with the edit row layout; endEditMode undoes both.
	 */
	Handler startEditMode = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			ImageButton infoButton = (ImageButton)findViewById(R.id.infoButton);
			ImageButton likeButton = (ImageButton)findViewById(R.id.likeButton);
			ImageButton commentButton = (ImageButton)findViewById(R.id.commentButton);
			
			infoButton.setEnabled(false);
			likeButton.setEnabled(false);
			commentButton.setEnabled(false);
			
			infoButton.setImageResource(R.drawable.common_btn_info_dark_inactive);
			likeButton.setImageResource(R.drawable.common_btn_like_dark_inactive);
			commentButton.setImageResource(R.drawable.common_btn_comment_dark_inactive);
			
			// The row layout is passed to the constructor, so switching layouts takes a new
			// adapter over the same mList.
			mAdapter = new CollectionAdapter(getBaseContext(), R.layout.edit_item_row, mList);
			mAdapter.mActivity = RescapeActivity.this;
			((ListView)listView.getRefreshableView()).setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			return false;
		}
	});
	Handler endEditMode = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			ImageButton infoButton = (ImageButton)findViewById(R.id.infoButton);
			ImageButton likeButton = (ImageButton)findViewById(R.id.likeButton);
			ImageButton commentButton = (ImageButton)findViewById(R.id.commentButton);
			
			infoButton.setEnabled(true);
			likeButton.setEnabled(true);
			commentButton.setEnabled(true);
			
			infoButton.setImageResource(R.drawable.common_btn_info_dark_default);
			likeButton.setImageResource(R.drawable.common_btn_like_dark_default);
			commentButton.setImageResource(R.drawable.common_btn_comment_dark_default);
			
			// Restores the normal row layout over the same mList.
			mAdapter = new CollectionAdapter(getBaseContext(), R.layout.artwork_item_row, mList);
			mAdapter.mActivity = RescapeActivity.this;
			((ListView)listView.getRefreshableView()).setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			return false;
		}
	});
}
