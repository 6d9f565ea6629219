/*
 * Builds the navigation menu from menu_layout and wires each entry to open its screen from
 * currentActivity, which the host must set before any click. Most entries start their target with
 * NEW_TASK and then finish the host, so the menu's owner is replaced. Search, about, QR, sign-in
 * and the user button open on top of the host instead. The constructor asks MainApplication for
 * the stored login: with one it shows the user's name and picture. Without one the lookup throws,
 * and the menu falls back to a sign-in button with the user, QR, news and settings rows hidden.
 * reloadHandler repeats the name and picture step when it gets a message, and setSelectedItem
 * marks the current entry.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.Seltelor.seltelor.contents.ArtistListActivity;
import com.Seltelor.seltelor.contents.ArtworkListActivity;
import com.Seltelor.seltelor.contents.EventListActivity;
import com.Seltelor.seltelor.contents.QRRescapeActivity;
import com.Seltelor.seltelor.contents.newsfeed.NewsFeedActivity;
import com.Seltelor.seltelor.contents.userswitch.UserSwitchItem;
import com.Seltelor.seltelor.contents.userswitch.UserSwitchView;

public class MenuView extends LinearLayout{
	/**
	 * Each value maps to exactly one button in setSelectedItem; all twelve have a branch there.
	 */
	public enum SelectedMenu{DISCOVER,SELTELOR_PICK,NEWS_FEED,EVENT,GALLERY,ARTIST,ARTWORK,SOCIETY,SETTING,TERMS,HELP,ABOUT};
	
	RelativeLayout contentLayout;
	
	/**
	 * Public and assigned by the host. Every click handler and setSelectedItem dereference it, so
	 * it must be set before the menu is used.
	 */
	public Activity currentActivity;
	String username;
	/**
	 * Set false in both catch blocks and true once a stored login is read successfully.
	 */
	boolean isLogined;

	private MainApplication application;
	
	boolean isMenuOpened;
	
	/**
	 * Runs on the thread that built the menu and refreshes only the name and picture. The layout
	 * visibility and sign button chosen in the constructor stay as they were. With no stored
	 * login, reading name_en or name_kr throws, and the catch just sets isLogined to false.
	 */
	public Handler reloadHandler = new Handler(new Handler.Callback(){
		
		@Override
		public boolean handleMessage(Message msg) {
			try{
				// Type "A" gets the artist placeholder and any other type the gallery one. The
				// placeholder is used both when no thumbnail is stored and while the download
				// runs.
				int noImgid = R.drawable.artist_list_thumbnail_default;
				UserSwitchItem currentItem = application.getLoginInfo();
				username = MainApplication.isLocale("en") ? currentItem.name_en : currentItem.name_kr;
				isLogined = currentItem != null;
				Button userButton = (Button)findViewById(R.id.user);
				userButton.setText(username);
				ImageView imageView = (ImageView)findViewById(R.id.userImage);
				
				if(currentItem.thumbnail == null) {
					imageView.setImageResource(currentItem.userType.equals("A") ? noImgid :R.drawable.gallery_list_thumbnail_default);
				} else {
					ThumbnailGenerator generator = new ThumbnailGenerator(application);
					String url = generator.getImgURL(currentItem.thumbnail, true);
					DrawableBackgroundDownloader loader = new DrawableBackgroundDownloader();
					loader.loadDrawable(url, imageView, application.getResources().getDrawable(currentItem.userType.equals("A") ? noImgid :R.drawable.gallery_list_thumbnail_default));
				}
					
			}catch(Exception e){
				isLogined = false;
			}
			return false;
		}
	});

	public MenuView(Context context) {
		super(context);
		
		// The cast needs MainApplication to be the process's application class; otherwise
		// construction throws ClassCastException.
		application = (MainApplication) context.getApplicationContext();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent and then added as the only child, so findViewById on this
		// layout reaches every menu widget.
		View view = inflater.inflate(R.layout.menu_layout, null, false);
		this.addView(view);

		RelativeLayout signLayout = (RelativeLayout)findViewById(R.id.signLayout);
		RelativeLayout userLayout = (RelativeLayout)findViewById(R.id.userLayout);
		
		RelativeLayout qrLayout = (RelativeLayout)findViewById(R.id.qrLayout);
		RelativeLayout newsLayout = (RelativeLayout)findViewById(R.id.newsLayout);
		RelativeLayout settingLayout = (RelativeLayout)findViewById(R.id.settingLayout);

		ImageButton searchButton = (ImageButton)findViewById(R.id.search);
		Button signButton = (Button)findViewById(R.id.sign);
		Button userButton = (Button)findViewById(R.id.user);
		Button qrButton = (Button)findViewById(R.id.qr);
		Button newsButton = (Button)findViewById(R.id.news);
		Button disButton = (Button)findViewById(R.id.discover);
		Button pickButton = (Button)findViewById(R.id.pick);
		Button eventButton = (Button)findViewById(R.id.events);
		Button galButton = (Button)findViewById(R.id.galleries);
		Button artistButton = (Button)findViewById(R.id.artists);
		Button artworkButton = (Button)findViewById(R.id.artworks);
		Button soButton = (Button)view.findViewById(R.id.societies);
		
		Button setButton = (Button)findViewById(R.id.setting);
		Button termButton = (Button)findViewById(R.id.terms);
		Button helpButton = (Button)findViewById(R.id.help);
		Button aboutButton = (Button)findViewById(R.id.about);
		
		ImageButton userSwitchButton = (ImageButton)findViewById(R.id.userSwitch);
		
		float screenWidth  = context.getResources().getDisplayMetrics().widthPixels;
		TextView tv2 = (TextView)findViewById(R.id.textView1);
		// Title text scales with the screen width in pixels; for example, 1080 px wide gives
		// floor(1080/25) = 43 px.
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor(screenWidth/25));

		searchButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity.getBaseContext(), SearchActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				currentActivity.startActivity(intent);
			}
		});
		
		setButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity
						.getBaseContext(), SimpleListActivity.class);
				// Setting, terms and help all open SimpleListActivity. "type" picks the list, and
				// "title" carries a string resource id, not the text itself.
				intent.putExtra("left", "menu");
				intent.putExtra("right", "none");
				intent.putExtra("title",R.string.menu_settings);
				intent.putExtra("type", "setting");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				currentActivity.startActivity(intent);
				
				currentActivity.finish();
			}
		});
		
		termButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity
						.getBaseContext(), SimpleListActivity.class);
				intent.putExtra("left", "menu");
				intent.putExtra("right", "none");
				intent.putExtra("title",R.string.menu_terms);
				intent.putExtra("type", "terms");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				currentActivity.startActivity(intent);
				
				currentActivity.finish();
			}
		});
		
		helpButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity
						.getBaseContext(), SimpleListActivity.class);
				intent.putExtra("left", "menu");
				// Help differs from settings and terms only in its "type" and in asking for a
				// "bug" right-side button instead of none.
				intent.putExtra("right", "bug");
				intent.putExtra("title",R.string.menu_help);
				intent.putExtra("type", "help");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				currentActivity.startActivity(intent);
				
				currentActivity.finish();
			}
		});
		
		aboutButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity
						.getBaseContext(), AboutActivity.class);
				
				currentActivity.startActivity(intent);
			}
		});
		
		qrButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity.getBaseContext(), QRRescapeActivity.class);
				// No NO_HISTORY here: it would keep the scanner's result from reaching onActivityResult.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				currentActivity.startActivity(intent);
			}
		});

		newsButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity.getBaseContext(), NewsFeedActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				currentActivity.startActivity(intent);
				currentActivity.finish();
			}
		});
		
		disButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Discover and Pick open the same activity, told apart by the "discover" extra
				// ("list" or "pick").
				Intent intent = new Intent(currentActivity.getBaseContext(), DiscoverActivity.class);
				intent.putExtra("discover", "list");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				currentActivity.startActivity(intent);

				currentActivity.finish();
			}
		});
		
		pickButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity.getBaseContext(), DiscoverActivity.class);
				intent.putExtra("discover", "pick");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				currentActivity.startActivity(intent);

				currentActivity.finish();
			}
		});
		
		artistButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity.getBaseContext(),ArtistListActivity.class);					
				// Artists, galleries and societies share ArtistListActivity and differ only in the
				// string resource id passed as "type"; only the artists entry adds the task flags.
				intent.putExtra("type",R.string.title_activity_artist_list);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				currentActivity.startActivity(intent);
				currentActivity.finish();
			}
		});
		
		eventButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Events and artworks start without extras or flags and then finish the host.
				Intent intent = new Intent(currentActivity.getBaseContext(),EventListActivity.class);
				currentActivity.startActivity(intent);
				currentActivity.finish();
			}
		});
		
		artworkButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity.getBaseContext(),ArtworkListActivity.class);
				currentActivity.startActivity(intent);
				currentActivity.finish();
			}
		});
		
		galButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity.getBaseContext(),ArtistListActivity.class);					
				intent.putExtra("type",R.string.title_activity_galleries);
				currentActivity.startActivity(intent);
				currentActivity.finish();
			}
		});
		
		soButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity.getBaseContext(),ArtistListActivity.class);					
				intent.putExtra("type",R.string.title_activity_societies);
				currentActivity.startActivity(intent);
				currentActivity.finish();
			}
		});
		
		// Read once at construction; the switch button keeps this visibility until a new menu is
		// built.
		if(application.enableSwitchType()){
			userSwitchButton.setVisibility(View.VISIBLE);
		}else{
			userSwitchButton.setVisibility(View.GONE);
		}
		userSwitchButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// A fresh switch view is built on every tap and given a reference back to this
				// menu before it is shown.
				UserSwitchView userSwitchView = UserSwitchView.fromXml(currentActivity);
				userSwitchView.setAdapter(application, currentActivity);
				userSwitchView.menu = MenuView.this;
				userSwitchView.show();			

			}
		});

		// Logged-in path. If getLoginInfo returns null, reading name_en or name_kr throws before
		// any view changes, and the catch below builds the signed-out menu.
		try{
			UserSwitchItem currentItem = application.getLoginInfo();
			username = MainApplication.isLocale("en") ? currentItem.name_en : currentItem.name_kr;
			isLogined = currentItem != null;
			signLayout.setVisibility(View.GONE);
			userButton.setText(username);
			ImageView imageView = (ImageView)findViewById(R.id.userImage);
			
			if(currentItem.thumbnail == null) {
				imageView.setImageResource(currentItem.userType.equals("A")?R.drawable.artist_list_thumbnail_default:R.drawable.gallery_list_thumbnail_default);
			} else {
				ThumbnailGenerator generator = new ThumbnailGenerator(application);
				String url = generator.getImgURL(currentItem.thumbnail, true);
				DrawableBackgroundDownloader loader = new DrawableBackgroundDownloader();
				// In this path the placeholder during download is the artist image whatever the
				// user type.
				loader.loadDrawable(url, imageView, application.getResources().getDrawable(R.drawable.artist_list_thumbnail_default));
			}
			
			userButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(currentActivity.getBaseContext(),ArtRoomActivity.class);
					// Login is read again at tap time, so a profile made active after construction
					// is used. Type "A" opens as "C" and anything else as "D"; with no login the
					// extras are skipped and the activity still starts.
					try{
						intent.putExtra("type", application.getLoginInfo().userType.equals("A")?"C":"D");
						intent.putExtra("idx",application.getLoginInfo().userpk);
					}catch(NullPointerException e){
						e.printStackTrace();
					}
					
					currentActivity.startActivity(intent);
				}
			});
		}catch(Exception e){
			isLogined = false;
			signButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(currentActivity.getBaseContext(),
							LoginActivity.class);
					intent.putExtra("showSNS", true);
					// CLEAR_TOP brings back an existing LoginActivity in the task, clearing what
					// sits above it, instead of stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					currentActivity.startActivity(intent);
				}
			});

			// Signed-out users lose the profile, QR, news feed and settings rows; signLayout stays
			// visible only on this path.
			userLayout.setVisibility(View.GONE);

			qrLayout.setVisibility(View.GONE);
			newsLayout.setVisibility(View.GONE);
			settingLayout.setVisibility(View.GONE);
		}
		
		
	}



	/**
	 * For null no button matches and nothing changes. Each call adds a new marker image to the
	 * chosen button's parent, which must be a RelativeLayout, so repeated calls add further
	 * markers.
	 */
	public void setSelectedItem(SelectedMenu menu){
		Button view = null;
		if(menu == SelectedMenu.NEWS_FEED){	//newsfeed
			view = (Button)findViewById(R.id.news);
		}else if(menu == SelectedMenu.DISCOVER){
			view = (Button)findViewById(R.id.discover);
		}else if(menu == SelectedMenu.SELTELOR_PICK){
			view = (Button)findViewById(R.id.pick);
		}else if(menu == SelectedMenu.EVENT){
			view = (Button)findViewById(R.id.events);
		}else if(menu == SelectedMenu.GALLERY){
			view = (Button)findViewById(R.id.galleries);
		}else if(menu == SelectedMenu.ARTIST){
			view = (Button)findViewById(R.id.artists);
		}else if(menu == SelectedMenu.ARTWORK){
			view = (Button)findViewById(R.id.artworks);
		}else if(menu == SelectedMenu.SOCIETY){
			view = (Button)findViewById(R.id.societies);
		}else if(menu == SelectedMenu.SETTING){
			view = (Button)findViewById(R.id.setting);
		}else if(menu == SelectedMenu.TERMS){
			view = (Button)findViewById(R.id.terms);
		}else if(menu == SelectedMenu.HELP){
			view = (Button)findViewById(R.id.help);
		}else if(menu == SelectedMenu.ABOUT){
			view = (Button)findViewById(R.id.about);
		}
		if(view != null){
			DisplayMetrics metrics = new DisplayMetrics();
			currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int w = metrics.widthPixels;
			int marginToRightEnd = 0;
			// For a 1080 px wide screen, 1080*0.83*104/596*0.23 ≈ 35.98, which truncates to 35.
			// The marker is then 35x35 px and sits 70 px left of the parent's right edge.
			int size = (int) (w*0.83*104d/596d*0.23);
			marginToRightEnd = size*2;
			RelativeLayout layout = (RelativeLayout)view.getParent();
			ImageView imgView = new ImageView(currentActivity.getBaseContext());
			imgView.setImageResource(R.drawable.nav_menu_icon_selected);
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(size,size);
			// Pinned to the parent's right edge and centred vertically in the row, then pushed
			// left by the margin of twice its size.
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			layoutParam.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			layoutParam.setMargins(0, 0,marginToRightEnd, 0);
			imgView.setLayoutParams(layoutParam);
			layout.addView(imgView);
		}
	}
}
