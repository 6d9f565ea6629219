/*
 * Shows the room screen for an artist (type "C"), a gallery ("D") or a society (any other type, in
 * practice "E"). The screen has a header with the room's profile and a follow or join button, tabs
 * that choose which list is fetched, and a pull-to-refresh list that pages as it is scrolled.
 * Network work runs in Runnables on new threads, each calling JSONParser.sendRequest, and the
 * results come back to the UI thread through Handlers that draw the header, swap in list rows,
 * flip the follow button or show toasts. The threads share several fields: currentURL picks the
 * endpoint, index picks the page, the Intent's extras carry filter values, and request timestamps
 * let a newer request discard an older reply. Startup runs in order: the info request (preceded by
 * the society strip for type "E") picks the first tab and URL, and only then does a list load
 * begin.
 */
package com.Seltelor.seltelor.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Seltelor.seltelor.DrawableBackgroundDownloader;
import com.Seltelor.seltelor.FilterActivity;
import com.Seltelor.seltelor.InfoView;
import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.RescapeActivity;
import com.Seltelor.seltelor.ThumbnailGenerator;
import com.Seltelor.seltelor.common.SwipeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching Intent must carry "type" and "idx" string extras; onCreate reads both before
 * anything else, and later code keeps idx in idxString because the tab handlers clear the Intent's
 * extras.
 */
public class ArtRoomActivity extends Activity {

	/**
	 * Set when a list page comes back with fewer than 24 rows; it stops onLastItemVisible from
	 * asking for more pages and hides the footer indicator.
	 */
	boolean isEnded;
	DisplayImageOptions options;
	SwipeView swipe;

	/**
	 * afterMenuAnimation flips isMenuOpened at the end of each content slide; isAnimating blocks
	 * the close button from starting a second slide while one is running.
	 */
	boolean isMenuOpened, isAnimating;


	TextView emptyView;
	ImageButton filterButton;
	String typeString;
	private PullToRefreshListView listView;
	private Animation rightInAnim, rightInMenuAnim, rightOutAnim, rightOutMenuAnim;
	InfoView infoView;
	RelativeLayout mainLayout, contentLayout;
	Button closeMenu;
	private CollectionAdapter mAdapter;
	/**
	 * Backing list of the adapter, shared by reference with each CollectionAdapter built here; it
	 * is replaced wholesale only on the UI thread, in reloadHandler.
	 */
	private ArrayList<CollectionItemList> mList;
	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<CollectionItemList> loadedList;
	boolean lastTypeIsUser;
	/**
	 * index is the 1-based page number sent as "pageindex"; totalCount is summed by requestList
	 * from folder and page counts; indexNumber is the strip position of the society named by
	 * idxString.
	 */
	int totalCount, index, objectWidth, indexNumber;
	/**
	 * Parsed reply of the last accepted info request, read by drawViewHandler and by requestInfo's
	 * tab choice.
	 */
	JSONObject userInfo;
	/**
	 * Room id sent as "idx" with every request; on a society screen it changes when another card
	 * in the strip is tapped.
	 */
	String idxString;
	/**
	 * HTML text for the header's total label; reloadHandler also treats a value containing " 0"
	 * together with an empty list as "no items".
	 */
	String totalString;
	/**
	 * True from the moment a page request starts until reloadHandler installs an accepted reply;
	 * it keeps onLastItemVisible from starting overlapping page loads.
	 */
	boolean isLoading;
	Button followButton;
	JSONParser parser;
	MainApplication application;
	TextView totalCountText;
	View footer, header;
	/**
	 * Strip position whose society info is currently shown; a card tap compares it with
	 * swipe.lastIndex to decide between reloading the list and loading a new society.
	 */
	int lastIndex;
	/**
	 * itemIsUserType picks the artist row layout in resetAdapter; isInfoLoaded keeps the tab
	 * buttons inert until requestInfo has chosen the first tab.
	 */
	boolean itemIsUserType, isInfoLoaded, isFollowing;

	Button[] tabArray;
	/**
	 * Each request stores its start time here and keeps a local copy; a reply is used only if the
	 * field still holds that copy, so a newer request makes older replies stale.
	 */
	public long lastInfoRequestedTime, lastInteractedTime;
	HorizontalScrollView mScrollView;
	FrameLayout topScroll;
	/**
	 * Endpoint path for the next list or info request; its text also decides the filter type, the
	 * empty-list message and the string key of the total label.
	 */
	String currentURL;

	boolean isNotFirstLoading = false;

	/**
	 * Rows carry a "type:idx" tag. Types A and B open the artwork viewer, C and D open another
	 * room of that type, and any other type opens RescapeActivity. Untagged views, such as
	 * headers, do nothing when tapped.
	 */
	OnItemClickListener listListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parentView, View clickedView, int position, long arg3) {
			if(clickedView.getTag() != null) {
				String[] tag = clickedView.getTag().toString().split(":");
				if(tag[0].equals("A") || tag[0].equals("B")) {
					Intent newIntent = new Intent(getBaseContext(), ArtworkViewActivity.class);
					newIntent.putExtra("mList", mList);
					// Positions count the header views ahead of the rows (the pull-to-refresh
					// header and the room header), so position 2 becomes row 0 of mList.
					newIntent.putExtra("index", position-2);
					newIntent.putExtra("urlString", currentURL);
					newIntent.putExtra("pageIndex", 1);
					// The viewer asks currentURL for the next page itself, which needs the room's idx.
					Bundle paramDict = new Bundle();
					paramDict.putString("idx", idxString);
					newIntent.putExtra("paramDict", paramDict);
					newIntent.putExtra("type", tag[0]);
					newIntent.putExtra("idx", tag[1]);
					startActivity(newIntent);	
				} else if(tag[0].equals("C") || tag[0].equals("D")) {
					Intent newIntent = new Intent(getBaseContext(), ArtRoomActivity.class);
					newIntent.putExtra("type", tag[0]);
					newIntent.putExtra("idx", tag[1]);
					startActivity(newIntent);
				} else {
					Intent newIntent = new Intent(getBaseContext(), RescapeActivity.class);
					newIntent.putExtra("type", tag[0]);
					newIntent.putExtra("idx", tag[1]);
					// RescapeActivity receives this room's idx as "userpk".
					newIntent.putExtra("userpk", idxString);
					startActivity(newIntent);
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A single space rather than empty text, so reloadHandler's " 0" check cannot match before
		// a count has arrived.
		totalString = " ";

		// Options for the header cover image in drawViewHandler: cached in memory and on disc,
		// scaled exactly, decoded as RGB_565, with the empty drawable shown if loading fails.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY) 
		.resetViewBeforeLoading(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageOnFail(R.drawable.empty) 
		.build();


		typeString = getIntent().getExtras().getString("type");
		idxString = getIntent().getExtras().getString("idx");

		// Artist and gallery rooms use the art room layout; every other non-null type gets the
		// society layout.
		if(typeString != null && !typeString.equals("C") && !typeString.equals("D")) setContentView(R.layout.activity_society_room);
		else setContentView(R.layout.activity_art_room);
		parser = new JSONParser(this);
		application = (MainApplication) getBaseContext().getApplicationContext();


		// Gallery rooms start with the Current period filter in the Intent extras. requestList
		// sends only the part before the first colon, so "Current:<label>:null" becomes
		// period=Current.
		if(typeString.equals("D")) {
			Bundle extra = new Bundle();
			extra.putString("period", "Current" + ":" + getString(R.string.filter_period_Current) + ":" + "null");
			getIntent().putExtras(extra);
		}

		// fillAfter keeps the info panel and the content at their end positions once the
		// in-animations finish. Only the two content animations have listeners, so they alone
		// drive afterMenuAnimation.
		rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_in_anim); 
		rightInMenuAnim = AnimationUtils.loadAnimation(this, R.anim.right_in_menu_anim); 
		rightOutAnim = AnimationUtils.loadAnimation(this, R.anim.right_out_anim); 
		rightOutMenuAnim = AnimationUtils.loadAnimation(this, R.anim.right_out_menu_anim); 
		rightInAnim.setFillAfter(true);
		rightInMenuAnim.setFillAfter(true);

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);

		rightInAnim.setAnimationListener(new AnimationListener() {            

			@Override            
			public void onAnimationEnd(Animation animation) {            
				afterMenuAnimation();
			}            
			@Override            
			public void onAnimationRepeat(Animation animation) {}            
			@Override            
			public void onAnimationStart(Animation animation) {} 
		});  

		rightOutAnim.setAnimationListener(new AnimationListener() {            

			@Override            
			public void onAnimationEnd(Animation animation) {            
				afterMenuAnimation();
			}            
			@Override            
			public void onAnimationRepeat(Animation animation) {}            
			@Override            
			public void onAnimationStart(Animation animation) {} 
		});  


		ImageButton backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}

		});


		// The InfoView is built on the first tap. Society rooms reconfigure it on every tap
		// because idxString may have changed since the last one.
		ImageButton infoButton = (ImageButton)findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(infoView == null || typeString.equals("E")) {
					if(infoView == null) {
					infoView = new InfoView(getBaseContext());
					infoView.infoType = getIntent().getStringExtra("type");
					mainLayout.addView(infoView);
					infoView.currentActivity = ArtRoomActivity.this;
					}
					try {
						// The tab handlers may have removed the "idx" extra, so parsing failure
						// falls back to idxString; for example, idx "12" gives infoView.idx 12
						// either way.
						infoView.idx = Integer.parseInt(getIntent().getExtras().getString("idx"));
					} catch(Exception exep) {
						infoView.idx = Integer.parseInt(idxString);
					}
					infoView.drawInfo();
					closeMenu = (Button) infoView.findViewById(R.id.menuClose);
					RelativeLayout.LayoutParams closeParam = (RelativeLayout.LayoutParams) closeMenu.getLayoutParams();
					// The close button takes 17% of the screen width; on a 1080-pixel-wide screen
					// that is 183 pixels.
					closeParam.width = (int) (getResources().getDisplayMetrics().widthPixels*0.17);
					closeMenu.setLayoutParams(closeParam);
					closeMenu.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(!isAnimating) {
								isAnimating = true;
								infoView.startAnimation(rightOutMenuAnim);
								contentLayout.startAnimation(rightOutAnim);
							}
						}
						
					});
				}
				// Opening has no isAnimating guard; the slide-in end callback clears isAnimating
				// and marks the menu as open.
				isAnimating = true;
				infoView.setVisibility(View.VISIBLE);

				infoView.startAnimation(rightInMenuAnim);
				contentLayout.startAnimation(rightInAnim);
			}

		});



		// Pull to refresh resets paging and shows the footer indicator; requestList clears its
		// copy of the rows when index is 1.
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				index = 1; // a refresh reloads from page 1, which replaces the list
				isLoading = true;
				isEnded = false;
				Thread newThread = new Thread(requestList);
				newThread.start();

				if(footer != null) {
					View indicator = footer.findViewById(R.id.indicator);

					indicator.setVisibility(View.VISIBLE);
				}
			}
		});

		// KK gives hours 0 to 11, and "a" adds the AM/PM marker; reloadHandler rewrites these
		// labels with the same pattern after each load.
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
		String str = format.format(new Date());
		listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : " + str));
		listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : " + str));
		listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : " + str));

		// Loads the next page only when no load is running and the last page has not been reached;
		// reloadHandler clears isLoading once the new rows are in.
		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if(!isLoading && !isEnded) {
					isLoading = true;

					++index; 
					Thread newThread = new Thread(requestList);
					newThread.start();

					if(footer != null) {
						ImageView indicator = (ImageView) footer.findViewById(R.id.indicator);

						// The indicator's background was set to the frame animation later in
						// onCreate, so this cast to AnimationDrawable holds.
						AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
						frameAnimation.start();
					}
				}
			}  
		});

		ListView actualListView = listView.getRefreshableView();
		actualListView.setSelector(android.R.color.transparent);
		actualListView.setOnItemClickListener(listListener);
		registerForContextMenu(actualListView);

		mList = new ArrayList<CollectionItemList>();
		mAdapter = new CollectionAdapter(this, R.layout.artwork_item_row, mList);
		mAdapter.mActivity = this;

		// Society rooms use the discover header, whose swipe strip lists societies; the filter
		// button is hidden there.
		if(typeString.equals("E")) {
			header = getLayoutInflater().inflate(R.layout.discover_header,null,false);
			mAdapter.isNeedShadow = false;
			actualListView.addHeaderView(header);

			mScrollView = (HorizontalScrollView) header.findViewById(R.id.discoverScroll);
			RelativeLayout infoTab = (RelativeLayout) header.findViewById(R.id.infoLayout);
			infoTab.setVisibility(View.VISIBLE);
			RelativeLayout statusTab = (RelativeLayout) header.findViewById(R.id.discover_status_layout);
			statusTab.setVisibility(View.VISIBLE);

			totalCountText = (TextView) header.findViewById(R.id.total_text);
			filterButton = (ImageButton) header.findViewById(R.id.filter_button);
			filterButton.setVisibility(View.GONE);

			topScroll = (FrameLayout) header.findViewById(R.id.contentScroll);
			swipe = (SwipeView) header.findViewById(R.id.discoverScroll);
			swipe.isSociety = true;
			
			// While a finger is down on the card strip, the list is told it is not a scroll
			// container; returning true consumes every touch on the strip.
			topScroll.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						listView.setScrollContainer(false);
					}
					
					if(event.getAction() == MotionEvent.ACTION_UP) {
						listView.setScrollContainer(true);
					}
					return true;
				}
			});
		}
		else  {
			// Artist and gallery rooms get the art room header, whose filter button opens
			// FilterActivity with the current extras.
			header = getLayoutInflater().inflate(R.layout.artroom_header,null,false);
			actualListView.addHeaderView(header);

			totalCountText = (TextView) header.findViewById(R.id.total_text);
			filterButton = (ImageButton) header.findViewById(R.id.filter_button);
			filterButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(), FilterActivity.class);
					String filterType = "A";

					try {
						intent.putExtras(getIntent().getExtras());
					} catch (NullPointerException exep) {

					}
					// The filter type follows the endpoint: "artroom/collections.json" gives
					// "collection", "gallery/artist.json" gives "gallery_artist",
					// "artroom/artworks.json" gives "A", and "artroom/events.json" gives "B". The
					// reply arrives in onActivityResult under request code 0.
					if(currentURL.contains("collection")) filterType = "collection";
					else if(currentURL.contains("gallery/artist")) filterType = "gallery_artist";
					else if(currentURL.contains("artwork")) filterType = "A";
					else if(currentURL.contains("event")) filterType = "B";

					intent.putExtra("type", filterType);	    	
					startActivityForResult(intent, 0);
				}

			});
		}


		actualListView.setAdapter(mAdapter);

		LayoutInflater inflater = this.getLayoutInflater();

		footer = inflater.inflate(R.layout.list_footer,null,false);
		actualListView.addFooterView(footer);

		// The same animation is set again in onWindowFocusChanged before it is started.
		ImageView indicator = (ImageView) footer.findViewById(R.id.indicator);
        indicator.setBackgroundResource(R.drawable.activity_animation); 
		registerForContextMenu(actualListView);

		actualListView.setDividerHeight(0);
		actualListView.setDivider(null);

		followButton = (Button)header.findViewById(R.id.followButton);

		// userpk stays 0 when login info is missing or not numeric; idxNumber keeps its preset
		// value when idx is not numeric.
		int userpk = 0 ;
		try {
			userpk = Integer.parseInt(application.getLoginInfo().userpk);
		} catch (Exception e) {

		}
		int idxNumber = 1242351265;
		try {
			idxNumber = Integer.parseInt(idxString);
		} catch (Exception e) {

		}

		// The follow control appears only when logged in and the room is not the user's own.
		// Society rooms always show it (as a join button) to logged-in users.
		if(application.getLoginInfo() != null && (idxNumber != userpk || typeString.equals("E"))) {

			// Layouts that wrap the button in a followFrame toggle the frame; the others toggle
			// the button itself.
			View followFrame = header.findViewById(R.id.followFrame);
			if(followFrame != null) {
				followFrame.setVisibility(View.VISIBLE);
			} else {
				followButton.setVisibility(View.VISIBLE);
			}
			followButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Selected means already following or joined. Leaving asks for confirmation
					// first, while following starts the request at once; the follow Runnable reads
					// the selection to choose which request to send.
					if(followButton.isSelected()) {

						int stringId;
						if(typeString.equals("E")) stringId = R.string.alert_exit;
						else stringId = R.string.alert_unfollow;

						AlertDialog.Builder alertDlg = new AlertDialog.Builder( ArtRoomActivity.this );
						if(typeString.equals("E")) alertDlg.setTitle(getString(R.string.button_leave));
						else alertDlg.setTitle(getString(R.string.text_unfollow));
						alertDlg.setMessage(getString(stringId));
						alertDlg.setPositiveButton(getString(R.string.button_confirm),
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {


								Thread newThread = new Thread(follow);
								newThread.start();
							}
						});
						alertDlg.setNegativeButton(getString(R.string.button_cancel),
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {

							}
						});
						alertDlg.show();
					} else {
						Thread newThread = new Thread(follow);
						newThread.start();			
					}

				}

			});

		} else {

			View followFrame = header.findViewById(R.id.followFrame);
			if(followFrame != null) {
				followFrame.setVisibility(View.GONE);
			} else {
				followButton.setVisibility(View.GONE);
			}
		}
		
		// Gallery rooms swap the header's thumbnail frame for the gallery user frame.
		if(typeString.equals("D")) {
			ImageView frame = (ImageView)header.findViewById(R.id.thumbFrame);
			frame.setImageResource(R.drawable.common_thumbnail_gallery_user);
		}

		TextView naviTitle = (TextView)findViewById(R.id.naviTitle);

		String titleString;
		try {
			// The title comes from the string resource named "type_icon_" plus the type. The
			// English labels Artist, Gallery and Society are then replaced by the matching screen
			// titles.
			int stringId = getBaseContext().getResources().getIdentifier("type_icon_" + typeString, "string", "com.Seltelor.seltelor");
			titleString = getBaseContext().getString(stringId);
			if(titleString.equals("Artist")) titleString = getString(R.string.title_activity_art_room);
			else if(titleString.equals("Gallery")) titleString = getString(R.string.title_activity_gallery);
			else if(titleString.equals("Society")) titleString = getString(R.string.info_society_title);
		} catch (NullPointerException exep) {
			titleString = getString(R.string.title_activity_art_room);
		}
		naviTitle.setText(titleString);

		// The first list load, whichever path starts it, asks for page 1.
		index = 1;

		// Society rooms first fetch the society list; drawSocietyList then builds the strip and
		// starts requestInfo.
		if(typeString.equals("E")) {
			(new Thread(requestSociety)).start();
			
		} else {
			// Artist rooms show three tabs (collections, artworks, events); gallery rooms show two
			// (events, artists).
			LinearLayout artistTab = (LinearLayout) header.findViewById(R.id.artroom_tab);
			LinearLayout galleryTab = (LinearLayout) header.findViewById(R.id.gallery_tab);

			artistTab.setVisibility(typeString.equals("C") ? View.VISIBLE : View.GONE);
			galleryTab.setVisibility(typeString.equals("C") ? View.GONE : View.VISIBLE);

			ImageView imgView = (ImageView) header.findViewById(R.id.tab_bg);
			imgView.setImageResource(typeString.equals("C") ? R.drawable.artroom_tab_default : R.drawable.gallery_tab_default);

			if(typeString.equals("C")) {
				Button tab1 = (Button)header.findViewById(R.id.tab1);
				Button tab2 = (Button)header.findViewById(R.id.tab2);
				Button tab3 = (Button)header.findViewById(R.id.tab3);

				tabArray = new Button[3];
				tabArray[0] = tab1;
				tabArray[1] = tab2;
				tabArray[2] = tab3;

				tab1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tabs are ignored until requestInfo has set isInfoLoaded, so a tap cannot
						// race the first tab that requestInfo picks.
						if(isInfoLoaded) {
							index = 1;
							totalString = "";
							totalCountText.setText(totalString);
							isEnded = false;
							if(footer != null) {
								View indicator = footer.findViewById(R.id.indicator);
								indicator.setVisibility(View.VISIBLE);
							}

							// Every extra goes, "type" and "idx" included, so no filter from an
							// earlier tab is sent; idxString still carries the room id for the
							// requests.
							Bundle extra = getIntent().getExtras();
							if(extra != null) {
								for(String _key : extra.keySet()) {
									getIntent().removeExtra(_key);
								}
							}

							if(tabArray != null) {
								for(int i=0; i<tabArray.length; i++) {
									tabArray[i].setSelected(false);
								}
							}             	
							v.setSelected(true);
							itemIsUserType = false;

							// The list and adapter are emptied before currentURL changes, so rows
							// of the old tab never stay under the new one.
							resetAdapter();



							// Collections tab; requestList adds folder rows to page 1 when the
							// reply has a "folder" array.
							currentURL = "artroom/collections.json";
							Thread newThread = new Thread(requestList);
							newThread.start();

						}
					}

				});

				tab2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(isInfoLoaded) {
							index = 1;
							totalString = "";
							totalCountText.setText(totalString);
							isEnded = false;
							if(footer != null) {
								View indicator = footer.findViewById(R.id.indicator);
								indicator.setVisibility(View.VISIBLE);

							}



							Bundle extra = getIntent().getExtras();
							if(extra != null) {
								for(String _key : extra.keySet()) {
									getIntent().removeExtra(_key);
								}
							}            

							if(tabArray != null) {
								for(int i=0; i<tabArray.length; i++) {
									tabArray[i].setSelected(false);
								}
							}              
							v.setSelected(true);
							itemIsUserType = false;
							resetAdapter();

							currentURL = "artroom/artworks.json";
							Thread newThread = new Thread(requestList);
							newThread.start();

						}
					}

				});

				tab3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(isInfoLoaded) {
							index = 1;


							Bundle extra = getIntent().getExtras();
							if(extra != null) {
								for(String _key : extra.keySet()) {
									getIntent().removeExtra(_key);
								}
							} 

							if(tabArray != null) {
								for(int i=0; i<tabArray.length; i++) {
									tabArray[i].setSelected(false);
								}
							}              
							v.setSelected(true);
							isEnded = false;
							if(footer != null) {
								View indicator = footer.findViewById(R.id.indicator);
								indicator.setVisibility(View.VISIBLE);

							}
							itemIsUserType = false;
							resetAdapter();
							totalString = "";
							totalCountText.setText(totalString);

							// The events tab goes through requestEvent, which picks a period with
							// events and then starts requestList.
							currentURL = "artroom/events.json";
							Thread newThread = new Thread(requestEvent);
							newThread.start();

						}
					}

				});
			} else {

				Button tab1 = (Button)header.findViewById(R.id.gal_tab1);
				Button tab2 = (Button)header.findViewById(R.id.gal_tab2);

				tabArray = new Button[2];
				tabArray[0] = tab1;
				tabArray[1] = tab2;

				// Gallery events tab, with the same flow as the artist events tab.
				tab1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						System.out.println("11111");
						if(isInfoLoaded) {
							index = 1;


							Bundle extra = getIntent().getExtras();
							if(extra != null) {
								for(String _key : extra.keySet()) {
									getIntent().removeExtra(_key);
								}
							} 

							if(tabArray != null) {
								for(int i=0; i<tabArray.length; i++) {
									tabArray[i].setSelected(false);
								}
							}              
							v.setSelected(true);
							isEnded = false;
							if(footer != null) {
								View indicator = footer.findViewById(R.id.indicator);
								indicator.setVisibility(View.VISIBLE);

							}
							itemIsUserType = false;
							resetAdapter();
							totalString = "";
							totalCountText.setText(totalString);

							currentURL = "artroom/events.json";
							Thread newThread = new Thread(requestEvent);
							newThread.start();

						}
					}
				});

				// Gallery artists tab: it sets the "affiliated" filter, whose presence makes
				// requestList parse rows as artist items of type C.
				tab2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						System.out.println("22222");
						if(isInfoLoaded) {
							index = 1;

							Bundle extra = getIntent().getExtras();
							if(extra != null) {
								for(String _key : extra.keySet()) {
									getIntent().removeExtra(_key);
								}
							}   

							// The value becomes affiliated=total in requestList, because only the
							// text before the first colon is sent.
							Bundle newExtra = new Bundle();
							newExtra.putString("affiliated", "total" + ":" + getString(R.string.filter_gallery_artist_type_total) + ":" + "null");
							getIntent().putExtras(newExtra);


							if(tabArray != null) {
								for(int i=0; i<tabArray.length; i++) {
									tabArray[i].setSelected(false);
								}
							}              
							v.setSelected(true);
							isEnded = false;
							if(footer != null) {
								View indicator = footer.findViewById(R.id.indicator);
								indicator.setVisibility(View.VISIBLE);

							}
							// Setting this before resetAdapter makes the new adapter use the
							// artist row layout.
							itemIsUserType = true;
							resetAdapter();
							totalString = "";
							totalCountText.setText(totalString);

							currentURL = "gallery/artist.json";
							Thread newThread = new Thread(requestList);
							newThread.start();

						}
					}

				});
			}

			// The info endpoint depends on the room type; requestInfo later replaces currentURL
			// with the list endpoint of the chosen tab.
			if(typeString.equals("D")) {
				currentURL = "gallery/detail.json";
			}
			else currentURL = "artroom/view.json";
			(new Thread(requestInfo)).start();
		}
	}

	/**
	 * A frame animation started before the window has focus may not run, so the footer indicator
	 * is set again and restarted each time focus returns.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus && footer != null) {
			ImageView indicator = (ImageView) footer.findViewById(R.id.indicator);

			indicator.setBackgroundResource(R.drawable.activity_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
			frameAnimation.start();
		}
	}

	/**
	 * Opens another room; the given user key is passed as that room's "idx" extra.
	 */
	public void openArtroom(String userpk, String type) {
		Intent newIntent = new Intent(getBaseContext(), ArtRoomActivity.class);
		newIntent.putExtra("type", type);
		newIntent.putExtra("idx", userpk);
		startActivity(newIntent);
	}

	/**
	 * Empties mList and the adapter's lists, then installs a new adapter over the same mList with
	 * the row layout that itemIsUserType selects.
	 */
	public void resetAdapter() {
		mList.clear();
		mAdapter.clear();
		mAdapter.mList.clear();
		ListView actualListView = listView.getRefreshableView();
		// The list view is detached from the old adapter before the new one is built, so it never
		// shows rows through a cleared adapter.
		actualListView.setAdapter(null);
		lastTypeIsUser = itemIsUserType;

		mAdapter = null; 
		mAdapter = new CollectionAdapter(this, lastTypeIsUser ? R.layout.artist_item_row : R.layout.artwork_item_row, mList);
		mAdapter.mActivity = this;

		// Hides the "no items" text until reloadHandler decides again, and starts the footer
		// indicator for the coming load.
		TextView emptyText = (TextView) header.findViewById(R.id.no_item_text);
		emptyText.setVisibility(View.GONE);
		if(footer != null) {
			ImageView indicator = (ImageView) footer.findViewById(R.id.indicator);

			AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
			frameAnimation.start();
		}
		actualListView.setAdapter(mAdapter);

	}

	/**
	 * Request code 0 is the filter screen. On OK, the Intent's extras are replaced by the filter
	 * result so that requestList sends the chosen filters, and paging restarts at page 1.
	 */
	@Override
	protected void onActivityResult(int requestCode,    
			int resultCode, Intent intent) 
	{

		if (requestCode == 0) {

			if (resultCode == RESULT_OK) {

				mAdapter.clear();
				try {
					Bundle extras = getIntent().getExtras();
					for(String _key : extras.keySet()) {
						getIntent().removeExtra(_key);
					}
				} catch (NullPointerException exep) {}
				// Filter values arrive as "key:label:..." strings; requestList turns each into a
				// parameter from the text before the first colon.
				getIntent().putExtras(intent.getExtras());

				index = 1;
				isEnded = false; // the filtered list pages again, whatever the previous list reached
				Thread newThread = new Thread(requestList);
				newThread.start();    
			}    
		}
	}

	/**
	 * Sends the follow or join toggle for the room and asks for the opposite of the current state.
	 * For example, a selected (following) button sends isfollow=false. Artist and gallery rooms
	 * use artist/follow.json; societies use society/member.json with "isjoin".
	 */
	private Runnable follow = new Runnable(){

		@Override
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idx", idxString));

			boolean exit = followButton.isSelected();
			String resultString;
			if(typeString.equals("C")) {
				params.add(new BasicNameValuePair("isfollow", exit ? "false" : "true"));
				resultString = parser.sendRequest("artist/follow.json", params);
			} else if(typeString.equals("D")){
				params.add(new BasicNameValuePair("isfollow", exit ? "false" : "true"));
				resultString = parser.sendRequest("artist/follow.json", params);
			} else{
				params.add(new BasicNameValuePair("isjoin", exit ? "false" : "true"));
				resultString = parser.sendRequest("society/member.json", params);
			}
			try {
				JSONObject object = new JSONObject(resultString);
				boolean result = object.getBoolean("msg");
				// The button flips only for a "msg" of true while logged in; a false, failed or
				// unparsable reply leaves it as it was.
				if(result && ((MainApplication) getApplicationContext()).isLogined()) {
					changeFollowButton.sendEmptyMessage(1);
				}
			} catch (JSONException e) {
			}
		}

	};

	/**
	 * Set by the row's click code before rowFollow starts, so the Runnable knows which row button
	 * to act on.
	 */
	public ImageButton lastFollowButton;

	/**
	 * Follows or unfollows the artist of the row whose follow button was tapped last (the gallery
	 * Artists tab), as ArtistListActivity does for its rows. The button tag is
	 * "type:idx:position", and position indexes mList.
	 */
	public Runnable rowFollow = new Runnable() {
		@Override
		public void run() {
			final ImageButton button = lastFollowButton;
			// For example, the tag "C:42:3" sends idx 42, and on success updates the row at mList
			// position 3.
			final String[] tag = button.getTag().toString().split("\\:");
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idx", tag[1]));
			params.add(new BasicNameValuePair("isfollow", button.isSelected() ? "false" : "true"));
			String resultString = parser.sendRequest("artist/follow.json", params);
			try {
				if(new JSONObject(resultString).getBoolean("msg")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread. isFollowable is stored as the inverse of the
							// new selection, so a row just followed is marked as not followable.
							button.setSelected(!button.isSelected());
							mList.get(Integer.parseInt(tag[2])).isFollowable = !button.isSelected();
						}
					});
				} else {
					// A refusal is shown through toastMessage, because a Toast must be made on the
					// main thread.
					Message msg = toastMessage.obtainMessage();
					msg.obj = "Can't follow this Artist";
					toastMessage.sendMessage(msg);
				}
			} catch (JSONException e) {
			}
		}
	};

	/**
	 * Fetches page 1 of the society list and hands the raw reply to drawSocietyList on the UI
	 * thread.
	 */
	private Runnable requestSociety = new Runnable(){

		@Override
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pageindex", "1"));

			String resultString = parser.sendRequest("society/list.json", params);
			Message msg = drawSocietyList.obtainMessage();
			msg.obj = resultString;
			drawSocietyList.sendMessage(msg);

		}

	};
	/**
	 * Loads the room's profile from currentURL, sends it to drawViewHandler, then chooses the list
	 * endpoint and starts the first list load.
	 */
	private Runnable requestInfo = new Runnable(){

		@Override
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idx", idxString));

			lastInfoRequestedTime = System.currentTimeMillis();
			// A local copy of the start time; if another info request starts meanwhile, the field
			// changes and this reply is dropped.
			long infoRequestedTime = lastInfoRequestedTime;	

			String resultString = parser.sendRequest(currentURL, params);
			// only the latest info request updates the screen
			if(infoRequestedTime == lastInfoRequestedTime) {
				try {
					// When the reply does not parse, nothing is drawn, but the tab choice and list
					// load below still run.
					userInfo = new JSONObject(resultString);
					drawViewHandler.sendMessage(drawViewHandler.obtainMessage());
				} catch (JSONException e) {

				}

				// Gallery rooms open on the events tab: it is marked selected on the UI thread,
				// and requestEvent picks the period.
				if(typeString.equals("D")) {
					Runnable r = new Runnable() {

						@Override
						public void run() {

							if(tabArray != null) {
								for(int i=0; i<tabArray.length; i++) {
									tabArray[i].setSelected(false);
								}
							}
							header.findViewById(R.id.gal_tab1).setSelected(true);
						}
						
					};
					runOnUiThread(r);
					currentURL = "artroom/events.json";
					Thread newThread2 = new Thread(requestEvent);
					newThread2.start();
					
					// Set after the event thread starts, so tab taps are accepted from here on.
					isInfoLoaded = true;
				} else if(typeString.equals("E")) {
					// Society rooms load their artworks unless the swipe strip says the list must
					// not load.
					if(!swipe.noNeedToLoadList) {
					
						currentURL = "society/artworks.json";
						Thread newThread2 = new Thread(requestList);
						newThread2.start();
					}
				} else {
					try {
						// Artists whose account type is C, or callers passing "openCollection",
						// open on the collection tab. Everything else, including a missing field,
						// opens on artworks.
						// So does info that failed to load (userInfo still null).
						if(userInfo != null && userInfo.getString("artist_account_type").equals("C") || getIntent().getBooleanExtra("openCollection", false) == true) {
							currentURL = "artroom/collections.json";
							Runnable r = new Runnable() {

								@Override
								public void run() {

									if(tabArray != null) {
										for(int i=0; i<tabArray.length; i++) {
											tabArray[i].setSelected(false);
										}
									}
									header.findViewById(R.id.tab1).setSelected(true);
								}

							};
							runOnUiThread(r);
						} else {
							currentURL = "artroom/artworks.json";
							Runnable r = new Runnable() {

								@Override
								public void run() {
									header.findViewById(R.id.tab2).setSelected(true);
								}

							};
							runOnUiThread(r);
						}
					} catch (JSONException e) {
						currentURL = "artroom/artworks.json";
					}

					// The list load starts only after currentURL names the chosen tab;
					// isInfoLoaded then lets the tab buttons work.
					Thread newThread2 = new Thread(requestList);
					newThread2.start();
					isInfoLoaded = true;
				}
			}
		}

	};

	/**
	 * Shows msg.obj as a short toast centred on screen and raised 80 pixels.
	 */
	Handler toastMessage = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset()-80); 
			toast.show();
			return false;
		}

	});

	/**
	 * Flips the follow button and updates its text and colour, and it also sets this activity's
	 * result with "followResult" for a caller that started it for a result.
	 */
	Handler changeFollowButton = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// drawViewHandler first sets the inverse of the server state and then sends this
			// message. For example, isfollowable "true" is set as selected, flipped here to
			// unselected, and shows "follow".
			followButton.setSelected(!followButton.isSelected());
			Intent intnt = new Intent();
			intnt.putExtra("followResult", followButton.isSelected());
			setResult(Activity.RESULT_OK,intnt);

			if(typeString.equals("E")) {
				if(followButton.isSelected()) {
					followButton.setTextColor(Color.WHITE);
					followButton.setText(R.string.button_joined);
					followButton.setTextSize(13);
				} else {
					followButton.setTextColor(getApplication().getResources().getColor(R.color.seltelor_green));
					followButton.setText(R.string.button_join);
					followButton.setTextSize(13);
				}
			} else {
				if(followButton.isSelected()) {
					followButton.setTextColor(Color.WHITE);
					followButton.setText(R.string.button_unfollow);
					// The English unfollow label is drawn at size 11, while every other label uses
					// size 13.
					if(MainApplication.isLocale("en")) {
						followButton.setTextSize(11);
					} else {
						followButton.setTextSize(13);
					}
				} else {
					followButton.setTextColor(getApplication().getResources().getColor(R.color.seltelor_blue));
					followButton.setText(R.string.button_follow);
					followButton.setTextSize(13);
				}
			}
			return false;
		}

	});



	/**
	 * Tries the Current, Upcoming and Past periods in that order. The first period with a positive
	 * total_count is stored as the "period" extra, and requestNew starts the list load. If none
	 * has events, a zero total is shown instead.
	 */
	private Runnable requestEvent = new Runnable(){

		@Override
		public void run() {

			int count = 0;
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idx", idxString));
			params.add(new BasicNameValuePair("period", "Current"));

			// Reset so reloadHandler's " 0" check only matches the count set at the end of this
			// search.
			totalString = " ";

			lastInteractedTime = System.currentTimeMillis();

			// try the Current, Upcoming and Past periods in turn until one has events
			String result1 = parser.sendRequest("artroom/events.json", params);
			try {
				JSONObject tempObj = new JSONObject(result1);
				count = tempObj.getInt("total_count");
			} catch (JSONException exep) { }

			// If currentURL no longer names events, because another tab was chosen while this
			// request ran, the search ends without starting a list load.
			if(!currentURL.contains("events")) {
				if(getIntent().hasExtra("period")) {
					getIntent().getExtras().remove("period");
				}

			} else if(count > 0) {
				if(getIntent().hasExtra("period")) {
					getIntent().getExtras().remove("period");
				}
				// Stored as "key:label:null" like the filter screen's values, so requestList sends
				// period=Current.
				getIntent().putExtra("period", "Current" + ":" + getString(R.string.filter_period_Current) + ":" + "null");

				requestNew.sendEmptyMessage(0);
				return;

			} else {
				// Index 1 is the period pair added after idx; it is replaced by the next period to
				// try.
				params.remove(1);
				params.add(new BasicNameValuePair("period", "Upcoming"));

				String result2 = parser.sendRequest("artroom/events.json", params);
				try {
					JSONObject tempObj = new JSONObject(result2);
					count = tempObj.getInt("total_count");
				} catch (JSONException exep) { }

				if(!currentURL.contains("events")) {
					if(getIntent().hasExtra("period")) {
						getIntent().getExtras().remove("period");
					} 

				} else if(count > 0) {
					getIntent().putExtra("period", "Upcoming" + ":" + getString(R.string.filter_period_Upcoming) + ":" + "null");

					requestNew.sendEmptyMessage(0);
					return;

				} else {

					params.remove(1);
					params.add(new BasicNameValuePair("period", "Past"));

					String result3 = parser.sendRequest("artroom/events.json", params);
					try {
						JSONObject tempObj = new JSONObject(result3);
						count = tempObj.getInt("total_count");
					} catch (JSONException exep) { }

					if(!currentURL.contains("events")) {
						if(getIntent().hasExtra("period")) {
							getIntent().getExtras().remove("period");
						} 

					} else if(count > 0) {
						if(getIntent().hasExtra("period")) {
							getIntent().getExtras().remove("period");
						}
						getIntent().putExtra("period", "Past" + ":" + getString(R.string.filter_period_Past) + ":" + "null");

						requestNew.sendEmptyMessage(0);
					} else {
						// The label key comes from the endpoint: "artroom/events.json" gives
						// "text_total_events", formatted here with "0".
						String str = "text_total_" + currentURL.split("/")[1].replace(".json", "");
						totalString = getString(getResources().getIdentifier(str, "string", "com.Seltelor.seltelor"), "" + 0);
						reloadHandler.sendEmptyMessage(0);
					}
				}
			}
		}

	};

	/**
	 * Starts requestList from the main thread after requestEvent has stored the period it chose.
	 */
	Handler requestNew = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			Thread newThread = new Thread(requestList);
			newThread.start();
			return false;
		}

	});

	private Runnable requestList = new Runnable(){

		@Override
		public void run() {
			// The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
			ArrayList<CollectionItemList> mList = new ArrayList<CollectionItemList>(ArtRoomActivity.this.mList);

			// Stamps this request. A reply whose stamp has been overtaken is discarded, which also
			// covers a tab switch made during the request.
			lastInteractedTime = System.currentTimeMillis();
			long requestedTime = lastInteractedTime;
			mAdapter.requestedTime = lastInteractedTime;

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idx", idxString));
			// Page number as text; for example, after two scroll loads, index 3 sends pageindex=3.
			params.add(new BasicNameValuePair("pageindex", "" + index));


			// Turns Intent extras into parameters, skipping "type" and "idx". Each value is cut to
			// the text before its first colon, any key containing "type" is sent as "type", and a
			// "_param" suffix is dropped from keys. An exception ends the loop and keeps the pairs
			// added so far.
			try {
				Bundle extras = getIntent().getExtras();
				Iterator<String> iterator = extras.keySet().iterator();
				while (iterator.hasNext()) {
					String _key;
					String _value; 

					_key = iterator.next();
					if(!_key.equals("type") && !_key.equals("idx")) {
						_value = extras.getString(_key);
						if(_value.contains(":")) _value = _value.split(":")[0];
						if(_key.contains("type")) {
							params.add(new BasicNameValuePair("type", _value));
						} else  {
							_key = _key.replace("_param", "");
							params.add(new BasicNameValuePair(_key, _value));
						}
					}
				}
			} catch (Exception exep) {

			}

			// Reset before the request so reloadHandler shows no stale count if parsing fails
			// below.
			totalString = " ";
			String resultString = parser.sendRequest(currentURL, params);

			// drop the result if a newer request was started meanwhile
			if(lastInteractedTime == requestedTime) {
				try {


					// isLoading is cleared by reloadHandler, for an accepted reply only. A superseded reply leaves
					// isLoading as set by the newer request.
					JSONObject result = new JSONObject(resultString);

					// Page 1 replaces the rows; later pages append to the copied list.
					if(index==1) mList.clear();

					totalCount = 0;
					// Folder rows exist only on page 1. A null rescape_type gives type H, "M"
					// gives G, and anything else gives F. Each folder's contents_count, or else
					// artwork_count, is added to the total.
					if(index == 1 && result.has("folder")) {
						JSONArray folderArray = result.getJSONArray("folder");
						for(int i=0; i<folderArray.length(); i++) {
							JSONObject object = folderArray.getJSONObject(i);
							CollectionItemList item = new CollectionItemList();
							item.isFolder = true;
							try {
								if(object.isNull("rescape_type")) 
									item.type = "H";
								else if(object.getString("rescape_type").equals("M"))
									item.type = "G";
								else 
									item.type = "F";
							} catch (JSONException exep) {

							}

							try {
								// Multi-rescaper folders (type G) show a fixed byline instead of a
								// name.
								if(item.type.equals("G")) item.username = "<font color='#414042'>by </font>Multiple Rescapers";
								else item.username = "<font color='#414042'>by </font>" + object.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr");
							} catch (JSONException exep) {

							}
							
							try { item.title = object.getString("folder_name"); } catch (JSONException e) {};
							try { item.text1 = object.getString(MainApplication.isLocale("en") ? "category_en" : "category_kr"); } catch (JSONException e) {
								item.text1 = "Category";
							};
							try { item.text2 = getResources().getString(R.string.text_likes_artworks, object.getString("like_count"), object.getString("contents_count"));
							totalCount += object.getInt("contents_count");
							} catch (JSONException e) {
								try { item.text2 = getResources().getString(R.string.text_likes_artworks, object.getString("like_count"), object.getString("artwork_count"));
								totalCount += object.getInt("artwork_count");
								} catch (JSONException e2) {
								}
							};
							try { item.url = object.getString("img_0_src"); } catch (JSONException e) {};
							try { item.idx = object.getString("idx"); } catch (JSONException e) {};
							try { item.userIdx = object.getString("object_fk"); } catch (JSONException e) {};
							mList.add(item);
						}
					}

					// The reply's total_count is added to the folder counts; for example, folders
					// with 5 and 7 items plus a total_count of 30 show 42.
					JSONArray array = result.getJSONArray("data");
					totalCount += result.getInt("total_count");

					// A short page marks the end; for example, 10 rows stop further loads, while a
					// full 24 leaves paging open.
					if(array.length() < 24) isEnded = true;
					// With the "affiliated" filter present, rows are artists (type C): name,
					// location, position at a company, picture, idx (or object_fk) and follow
					// state.
					if(getIntent().getStringExtra("affiliated") != null) {
					
						for(int i=0; i<array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							CollectionItemList item = new CollectionItemList();
							item.isFolder = false;
							item.type = "C";
							try { item.username = object.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr"); } catch (JSONException e) {};
							try { item.text1 = object.getString(MainApplication.isLocale("en") ? "current_location_en" : "current_location_kr"); } catch (JSONException e) {};
							try { item.text2 = object.getString("company_position") + " @" + object.getString(MainApplication.isLocale("en") ? "company_name_en" : "company_name_kr"); } catch (JSONException e) {};
							try { item.url = object.getString("sns_picture_src"); } catch (JSONException e) {};
							try { item.idx = object.getString("idx"); } catch (JSONException e) {
								item.idx = object.getString("object_fk");
							};
							try { item.isFollowable = object.getBoolean("isfollowable"); } catch (JSONException e) {};
							mList.add(item);
						}
					
					} else {
						for(int i=0; i<array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							CollectionItemList item = new CollectionItemList();
							item.isFolder = false;

							// contents_type "E" gives type B and any other value gives A; rows
							// without contents_type are B when they have an event_type and A
							// otherwise.
							if(object.has("contents_type")) {
								System.out.println("type:" + object.getString("contents_type"));
								item.type = object.getString("contents_type").equals("E") ? "B" : "A";
							}
							else if(object.has("event_type")) item.type = "B";
							else item.type = "A";


							try { item.isMedia = object.getString("artwork_content_type").equals("M"); } catch (JSONException exep) {}
							try { item.title = object.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr"); } catch (JSONException e) {};
							// object_type "A" gets the "by " prefix and anything else "@ ".
							// Without object_type, artist_name is used with "@", and failing that
							// the plain name with "by ".
							try { item.username = "<font color='#414042'>" + (object.getString("object_type").equals("A") ? "by " : "@ ") + "</font>" + object.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr"); } catch (JSONException e) {
								if(object.has("artist_name_en")) {
									item.username = "<font color='#414042'>" + "@ " + " " + "</font>" + object.getString(MainApplication.isLocale("en") ? "artist_name_en" : "artist_name_kr");
								}
								else { try { item.username = "<font color='#414042'>by </font>" + object.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr"); } catch (JSONException e2) {System.out.println("error2:" + e2); };}
							};
							// Tags come as comma-separated "id|korean|english" entries; only
							// entries with exactly three parts count, and the Korean or English
							// label is picked by locale. Rows without tags fall through to the
							// event date range.
							try { 
								String[] tags;
								try { tags = object.getString("artworks_tags").split("\\,"); } catch (JSONException exep) { tags = object.getString("tags").split("\\,"); }
								String tagString = "";
								for(int j=0; j<tags.length; j++) {
									String[] tagInfo = tags[j].split("\\|");
									if(tagInfo.length == 3) {
										tagString += (j == 0 ? "" : ",") + tagInfo[MainApplication.isLocale("ko") ? 1 : 2];
									}
								}
								item.text1 = tagString; 

							} catch (JSONException e) {
								try {
									String start = object.getString("start_date");
									String end = object.getString("end_date");
									// Eight-digit values are split as 4+2+2 digits, so "12345678"
									// becomes "1234.56.78".
									start = start.substring(0,4) + "." + start.substring(4,6) + "." +start.substring(6,8);
									end = end.substring(0,4) + "." + end.substring(4,6) + "." +end.substring(6,8);
									item.text1 = start + " ~ " + end;
									item.subType = object.getString("event_type");
								} catch(JSONException e2) {
								}
							};
							try { item.text2 = getResources().getString(R.string.text_likes_rescapes, object.getString("like_count"), object.getString("rescape_count")); } catch (JSONException e) {};
							// The image URL falls back to cover_img_src, and the idx to
							// rescape_fk, for rows that lack the first field.
							try { item.url = object.getString("img_0_src"); } catch (JSONException e) {
								try { item.url = object.getString("cover_img_src"); } catch (JSONException e2) {}
							};
							try { item.idx = object.getString("idx"); } catch (JSONException e) {
								try { item.idx = object.getString("rescape_fk"); } catch (JSONException e2) {}
							};
							try { item.userIdx = object.getString("create_object_fk"); } catch (JSONException e) {};
							mList.add(item);
						}
					}

					// Detail endpoints show no total. Others use a label key built from the path,
					// such as "artroom/artworks.json" giving "text_total_artworks", formatted with
					// totalCount.
					if(currentURL.contains("detail")) {
						totalString = "";
					} else {

						String str = "text_total_" + currentURL.split("/")[1].replace(".json", "");
						totalString = getString(getResources().getIdentifier(str, "string", "com.Seltelor.seltelor"), totalCount);

					}
				} catch (JSONException e) { 
					// On a parse error, any rows added before the error are still handed to
					// reloadHandler.
					System.out.println("" + e.toString());
				}

				// Published for reloadHandler, which copies it into mList on the UI thread.
				loadedList = mList;
				reloadHandler.sendMessage(reloadHandler.obtainMessage());
			}
		}

	};

	/**
	 * Builds the society card strip from the list reply, selects the card for idxString, and then
	 * starts the info request for the current society.
	 */
	Handler drawSocietyList = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			try {
				JSONObject obj = new JSONObject(msg.obj.toString());
				JSONArray array = obj.getJSONArray("data");
				float screenWidth = getResources().getDisplayMetrics().widthPixels;
				// With a screen width W of 1000 pixels, the margin is 60.
				int margin = (int) (screenWidth * 0.06);
				View[] viewList = new View[array.length()];
				
				FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) findViewById(R.id.size_maker).getLayoutParams();
				// The strip's content width is 4 margins plus one step per card; for W=1000 each
				// step is 880-120=760, so 3 cards need 240+2280=2520 pixels.
				p.width = margin*4 + (int) (screenWidth * 0.88-margin*2)*array.length();
				
				for(int i=0; i<array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					LayoutInflater layoutInflater = (LayoutInflater)getBaseContext()  
	                        .getSystemService(LAYOUT_INFLATER_SERVICE);
					View topitem = layoutInflater.inflate(R.layout.society_item_row, null);
	    			topScroll.addView(topitem);
	    			
	    			viewList[i] = topitem;
	    			
	    			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(topitem.getLayoutParams());
	    			param.width = (int) (screenWidth*0.9);
	    			// Cards are 0.9W wide and overlap. Card 0 sits one margin in; card i sits at
	    			// i*(0.86W-2m)+2m and 15 pixels higher at W=1000, so card 1 starts at 860 and
	    			// card 2 at 1600.
	    			param.height = topScroll.getHeight()+margin/2;
	    			if(i==0) param.setMargins(margin, 0, 0, 0);
	    			else param.setMargins((int) (i*(screenWidth * 0.86-margin*2)+margin*2), -margin/4, 0, 0);

	    			topitem.setLayoutParams(param);
	    			// The card whose idx matches the room's becomes the starting position of the
	    			// strip.
	    			if(object.getString("idx").equals(idxString)) {
	    				indexNumber = i;	
	    				objectWidth = topitem.getWidth();
	    				
	    			}
	    			

					Button btn = (Button) topitem.findViewById(R.id.discoverButton);
					// The tag "idx:position" lets the tap handler tell which society the card is
					// and where it sits.
					btn.setTag(object.getString("idx") + ":" + i);
					btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							
							String[] str = v.getTag().toString().split(":");
							
							// Only a tap on the card the strip has centred (swipe.lastIndex) acts.
							// Unless the strip forbids list loads, the list is emptied at once and
							// the empty state is drawn.
							if(v.getTag() != null && swipe.lastIndex == Integer.parseInt(str[1])) {
								if(!swipe.noNeedToLoadList) {
									mList.clear();
									isLoading = true;
									isEnded = false;
									totalString = "";
									reloadHandler.sendEmptyMessage(0);
									mAdapter.clear();
								}
								TextView nameText = (TextView) header.findViewById(R.id.nameText);
								// If the same society is still shown and its name has loaded, only
								// its artworks are reloaded.
								if(swipe.lastIndex == lastIndex && nameText.getText().toString().length() != 0) {
									if(!swipe.noNeedToLoadList) {
										currentURL = "society/artworks.json";
										Thread newThread2 = new Thread(requestList);
										newThread2.start();
									}
								} else {
								// Otherwise the header is blanked and idxString and the Intent
								// switch to the tapped society; requestInfo then draws it and
								// loads its list.
								lastIndex = swipe.lastIndex;
								ImageView thumbView = (ImageView) header.findViewById(R.id.thumb);
								nameText.setText("");
								thumbView.setImageResource(R.drawable.empty);
								header.findViewById(R.id.regionText).setVisibility(View.INVISIBLE);
								View followFrame = header.findViewById(R.id.followFrame);
								if(followFrame != null) {
									followFrame.setVisibility(View.GONE);
								} else {
									followButton.setVisibility(View.GONE);
								}
								idxString = str[0];
								currentURL = "society/detail.json";
								getIntent().putExtra("idx", idxString);
								getIntent().putExtra("type", "E");
								Thread newThread = new Thread(requestInfo);
								newThread.start();
								}
							}
						}
					});

					// Card covers go through ThumbnailGenerator; any failure leaves the empty
					// drawable.
					try {
						ImageView thumbImage = (ImageView) topitem.findViewById(R.id.thumbImage);
						DrawableBackgroundDownloader downloader = new DrawableBackgroundDownloader();
						String imgURL = object.getString("cover_img_src");
						ThumbnailGenerator generator = new ThumbnailGenerator((MainApplication) getBaseContext().getApplicationContext());
						imgURL = generator.getImgURL(imgURL, false);
						downloader.loadDrawable(imgURL, thumbImage, getResources().getDrawable(R.drawable.empty));
					} catch (Exception e) {
						ImageView thumbImage = (ImageView) topitem.findViewById(R.id.thumbImage);
						thumbImage.setImageResource(R.drawable.empty);
					}

				}
				
				// Walking from the last child to the first and bringing each to the front reverses
				// the order; children [0,1,2] become [2,1,0], so card 0 is drawn on top of its
				// overlapping neighbours.
				for(int i=topScroll.getChildCount()-1; i >= 0; i--) {
					topScroll.bringChildToFront(topScroll.getChildAt(i));
				}
				
				swipe.viewList = viewList;
				swipe.lastIndex = indexNumber;
				lastIndex = indexNumber;
				
				// Posted so the scroll runs after layout; the strip moves to indexNumber steps of
				// swipe.width minus two swipe margins.
				mScrollView.post(new Runnable() {
		            @Override
		            public void run() {
		                mScrollView.scrollTo(indexNumber*(swipe.width-2*swipe.margin), 0);
		            }
		        });
				
			} catch (JSONException e) {}
			// The info request runs even when the list reply did not parse.
			currentURL = "society/detail.json";
			(new Thread(requestInfo)).start();
			return false;
		}

	});

	/**
	 * Draws the header from userInfo on the UI thread: join state, title and logo for societies;
	 * follow state, name, location, thumbnail and cover image for artists and galleries.
	 */
	Handler drawViewHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {


			ThumbnailGenerator generator = new ThumbnailGenerator(application);

			if(typeString.equals("E")) {


				TextView nameText = (TextView) header.findViewById(R.id.nameText);
				ImageView thumbView = (ImageView) header.findViewById(R.id.thumb);

				header.findViewById(R.id.regionText).setVisibility(View.VISIBLE);

				try {
					if(((MainApplication) getApplicationContext()).isLogined()) {
						View followFrame = header.findViewById(R.id.followFrame);
						if(followFrame != null) {
							followFrame.setVisibility(View.VISIBLE);
						} else {
							followButton.setVisibility(View.VISIBLE);
						}
						followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.society_room_follow_button));
						// joined 1 is set as unselected, and the queued changeFollowButton message
						// flips it, so the button ends selected and shows "joined".
						followButton.setSelected(userInfo.getInt("joined") == 0);
						changeFollowButton.sendEmptyMessage(0);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try { nameText.setText(userInfo.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr")); } catch (JSONException e) { }
				try {
					// The logo loads in the background, with the thumbnail's current drawable as
					// the placeholder.
					String imgURL = generator.getImgURL(userInfo.getString("logo_img_src"), false);
					DrawableBackgroundDownloader downloader = new DrawableBackgroundDownloader();
					downloader.loadDrawable(imgURL, thumbView, thumbView.getDrawable());
				}  catch (JSONException e) { }



			} else {

				// The follow button background follows the room type: gallery rooms get the
				// gallery style, and all others the artist style.
				if(typeString.equals("D")) {
					followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gallery_room_follow_button));
				} else {
					followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.artroom_follow_button));
				}

				TextView nameText = (TextView) header.findViewById(R.id.nameText);
				TextView regionText = (TextView) header.findViewById(R.id.regionText);
				ImageView thumbView = (ImageView) header.findViewById(R.id.thumb);
				ImageView coverView = (ImageView) header.findViewById(R.id.coverImage);

				try {
					if(((MainApplication) getApplicationContext()).isLogined()) {
						followButton.setSelected(userInfo.getString("isfollowable").equals("true"));
						changeFollowButton.sendEmptyMessage(0);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try { nameText.setText(userInfo.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr")); } catch (JSONException e) { }
				try {
				// Artists show current_location, while galleries show location, in the locale's
				// language.
				if(typeString.equals("C"))
					regionText.setText(userInfo.getString(MainApplication.isLocale("en") ? "current_location_en" : "current_location_kr"));
				else
					regionText.setText(userInfo.getString(MainApplication.isLocale("en") ? "location_en" : "location_kr"));
				} catch (JSONException e) { }
				// The type's default thumbnail shows until ImageLoader replaces it with the
				// picture.
				try { String imgURL = generator.getImgURL(userInfo.getString("sns_picture_src"), true);

					thumbView.setImageResource(typeString.equals("C") ? R.drawable.artist_list_thumbnail_default: R.drawable.gallery_list_thumbnail_default);
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(imgURL, thumbView);
					thumbView.setVisibility(View.VISIBLE);

				} catch (JSONException e) {}

				// The cover uses artist_theme_image, then theme_image; with neither, ImageLoader
				// gets an empty URL.
				String imgURL = "";
				try {
					imgURL = generator.getImgURL(userInfo.getString("artist_theme_image"), false);
				} catch (JSONException e) {
					try {
						imgURL = generator.getImgURL(userInfo.getString("theme_image"), false);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				try {
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(imgURL, coverView, options);
				} catch(Exception e) {
				}


			}
			return false;
		}

	});





	/**
	 * Runs after every list load and after a few UI resets. It installs the worker's rows, stops
	 * the pull-to-refresh spinner, updates the pull labels, the footer indicator, the empty
	 * message and the total label.
	 */
	Handler reloadHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// Messages sent without a new list, such as the society tap and the no-events path,
			// only refresh the views.
			if(loadedList != null) {
				mList.clear();
				mList.addAll(loadedList);
				loadedList = null;
				// Cleared here, not on the worker: a page started before these rows were in would lose them.
				isLoading = false;
			}
			try {
				mAdapter.notifyDataSetChanged(); 
			}catch (Exception e) { }

			listView.onRefreshComplete();

			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
			String str = format.format(new Date());

			listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : " + str));
			listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : " + str));
			listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : " + str));
			TextView emptyText = (TextView) header.findViewById(R.id.no_item_text);

			if(footer != null) {
				ImageView indicator = (ImageView) footer.findViewById(R.id.indicator);

				// The indicator shows only while a page is loading and more pages remain.
				if(isEnded) {
					indicator.setVisibility(View.INVISIBLE);
				} else if(isLoading) {
					indicator.setVisibility(View.VISIBLE);
				} else {
					indicator.setVisibility(View.INVISIBLE);
				}
			}

			// The empty message needs both zero rows and a total of zero, so an empty list still
			// waiting on its count shows no message.
			if(mList.size() == 0 && totalString.contains(" 0")) {
				emptyText.setVisibility(View.VISIBLE);

				String text = getString(R.string.no_item_message_result);
				// The message follows the endpoint: collections, gallery artists, artworks and
				// events each have their own text, with a generic one otherwise.
				if(currentURL.contains("collection")) text = getString(R.string.no_item_message_rescape);
				else if(currentURL.contains("gallery/artist")) text = getString(R.string.no_item_message_artist);
				else if(currentURL.contains("artwork")) text = getString(R.string.no_item_message_artwork);
				else if(currentURL.contains("event")) text = getString(R.string.no_item_message_event);
				emptyText.setText(text);
			} else {
				emptyText.setVisibility(View.GONE);
			}

			try {
				totalCountText.setText(Html.fromHtml(totalString));
			} catch (Exception e) {
			}

			return false;
		}

	});


	/**
	 * Called at the end of each content slide. It toggles the open state and clears isAnimating,
	 * and it hides the info panel after a close; an open followed by a close leaves isMenuOpened
	 * false with the panel gone.
	 */
	public void afterMenuAnimation() {

		isMenuOpened=!isMenuOpened;
		isAnimating=false;

		if(!isMenuOpened){
			try {
				infoView.setVisibility(View.GONE);	
			} catch (Exception exep) {

			}
		}
	}

}
