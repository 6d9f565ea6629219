/*
 * Shows a paged, pull-to-refresh list of rows loaded from a JSON service, with a slide-in menu or
 * a back button, a filter screen, and per-row follow or join toggling. The int "type" extra, a
 * string resource id, picks the title, the endpoint that requestList calls and how each row is
 * built. Every load runs requestList on a new thread, which fills a copy of mList and hands it
 * over through loadedList. reloadHandler then swaps that copy into mList on the UI thread and
 * clears isLoading. While isLoading is true, neither pull-to-refresh nor reaching the last row
 * starts another load.
 */
package com.Seltelor.seltelor.contents;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Seltelor.seltelor.FilterActivity;
import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.MenuView;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.WebViewActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistListActivity extends Activity{

	JSONParser parser;
	
	/**
	 * String resource id from the "type" extra, compared with R.string ids to choose the endpoint,
	 * the row type and the selected menu item.
	 */
	int typeInt;
	/**
	 * Resolved title text, or "Error" when the intent has no extras; compared with the literal
	 * "Societies" to turn off paging and the footer.
	 */
	String typeString;
	/**
	 * Sent as the "idx" parameter by the member, societies, followers and following endpoints.
	 */
	String idxString;
	/**
	 * Page number sent with each request: 1 replaces the list, and any higher value appends to it.
	 */
	int index;
	/**
	 * Running count of server items loaded so far, not counting ads; ad placement for galleries
	 * uses it, and it resets to 0 whenever index goes back to 1.
	 */
	int lastItemCount;
	/**
	 * Fetched on the first gallery load and then reused; it stays null when parsing fails, so the
	 * next gallery load asks again.
	 */
	JSONArray adArray;
	
	private PullToRefreshListView listView;
	/**
	 * Backing list of mAdapter; the code here changes it only on the UI thread.
	 */
	private ArrayList<CollectionItemList> mList;
	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<CollectionItemList> loadedList;
	private CollectionAdapter mAdapter;
	/**
	 * Set when a page comes back with fewer than 24 items; it blocks last-row loading and hides
	 * the footer.
	 */
	boolean isEnded;
	/**
	 * Guards against overlapping loads; it is set before each worker starts and cleared only in
	 * reloadHandler.
	 */
	boolean isLoading;
	/**
	 * True while the menu slides in or out, so menu and close clicks are ignored until
	 * afterMenuAnimation runs.
	 */
	boolean isAnimating;
	/**
	 * Flipped at the end of every menu animation, so it depends on open and close animations
	 * alternating.
	 */
	boolean isMenuOpened;
	
	RelativeLayout mainLayout;
	RelativeLayout contentLayout;
	MenuView menuView;

	private ImageButton menuButton;
	ImageButton closeMenu;
	
	private Animation leftInAnim;
	private Animation leftInMenuAnim;
	private Animation leftOutAnim;
	private Animation leftOutMenuAnim;
	
	TextView emptyView;
	/**
	 * Row holding the loading indicator; it stays null when typeString is "Societies".
	 */
	View footer;
	
	/**
	 * Follow button of the last row that was opened or toggled; its tag splits on ":" into type,
	 * idx and the row's position in mList.
	 */
	public ImageButton lastFollowButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist_list);

		parser = new JSONParser(this);
		TextView naviTitle = ((TextView)findViewById(R.id.naviTitle));
		
		try {
			// Without extras, getExtras() returns null and the catch sets the title to "Error".
			typeInt = getIntent().getExtras().getInt("type");
			typeString = getString(typeInt);
			
			if(typeInt == R.string.title_activity_artist_list) {
				// Replaces the int extra with a letter code under the same key, so the copy of the
				// extras passed to FilterActivity carries the letter. Types not listed here keep
				// the int.
				getIntent().putExtra("type", "C");
			}
			
			else if(typeInt == R.string.title_activity_galleries) {
				getIntent().putExtra("type", "D");
			}
			
			else if(typeInt == R.string.info_society_member) {
				getIntent().putExtra("type", "C");
			}
			
			else if(typeInt == R.string.button_societies) {
				getIntent().putExtra("type", "E");
			}
		} catch(NullPointerException ex) {
			typeString = "Error";
		}
		naviTitle.setText(typeString);
		
		try {
			// Left null when the intent has no extras or no such key.
			idxString = getIntent().getExtras().getString("idxString");
		} catch(NullPointerException ex) {
			
		}
		
		leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_anim);
		leftInMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_menu_anim);
		leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_anim);
		leftOutMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_menu_anim);
		
		// Fill-after keeps the content and menu at their slid-in positions; the out animations
		// have no fill-after, so the views return to their layout positions.
		leftInAnim.setFillAfter(true);
		leftInMenuAnim.setFillAfter(true);
		
		mainLayout = ((RelativeLayout)findViewById(R.id.mainLayout));
		contentLayout = (RelativeLayout)findViewById(R.id.contentLayout);
		
		// The in and out listeners both call afterMenuAnimation, which toggles the open state
		// rather than setting it.
		leftInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				afterMenuAnimation();
			}
		});
		leftOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				afterMenuAnimation();
			}
		});
		
		menuButton = ((ImageButton)findViewById(R.id.menuButton));
		// With this extra the button closes the screen, and no menu is ever built.
		if(getIntent().hasExtra("need_back_button")) {
			menuButton.setImageResource(R.drawable.back_button);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		else {
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isAnimating) return;
					// The menu view is built on the first open only and reused afterwards.
					if(menuView == null) {
						menuView = new MenuView(getBaseContext());
						menuView.currentActivity = ArtistListActivity.this;
						mainLayout.addView(menuView);
	
						if(typeInt == R.string.title_activity_galleries) {
							menuView.setSelectedItem(MenuView.SelectedMenu.GALLERY);
						}
						else if(typeInt == R.string.title_activity_societies) {
							menuView.setSelectedItem(MenuView.SelectedMenu.SOCIETY);
						}
						else if(typeInt == R.string.title_activity_artist_list) {
							menuView.setSelectedItem(MenuView.SelectedMenu.ARTIST);
						}
						
						closeMenu = (ImageButton)findViewById(R.id.menuClose);
						RelativeLayout.LayoutParams closeParam = (RelativeLayout.LayoutParams)closeMenu.getLayoutParams();
						// The close strip is 17% of the screen width; for example, 1080 px gives
						// (int)183.6 = 183 px.
						closeParam.width = (int)(getResources().getDisplayMetrics().widthPixels*0.17);
						closeMenu.setLayoutParams(closeParam);
						
						closeMenu.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(isAnimating) return;
								
								menuButton.setSelected(false);
								isAnimating = true;
								menuView.startAnimation(leftOutMenuAnim);
								contentLayout.startAnimation(leftOutAnim);
							}
						});
					}
					menuButton.setSelected(true);
					isAnimating = true;
					menuView.setVisibility(View.VISIBLE);
					menuView.startAnimation(leftInMenuAnim);
					contentLayout.startAnimation(leftInAnim);
				}
			});
		}
		
		ImageButton filterButton = ((ImageButton)findViewById(R.id.filterButton));
		// Filtering is hidden for these titles, so no filter result can come back for them.
		if(typeString.equals(getString(R.string.title_activity_societies))
				|| typeString.equals(getString(R.string.button_followers))
				|| typeString.equals(getString(R.string.button_following))
				|| typeString.equals(getString(R.string.info_society_member))) {
			filterButton.setVisibility(View.GONE);
		}
		else {
			filterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(), FilterActivity.class);
					try {
						Bundle extras = getIntent().getExtras();
						// Renames only the first key other than "type" by dropping "_param" (for
						// example "x_param" becomes "x"). The break ends the loop right after the
						// bundle is changed, so iteration does not continue over a modified key
						// set.
						for(String _key : extras.keySet()) {
							String value = extras.getString(_key);
							if(_key.equals("type")) continue;
							extras.remove(_key);
							extras.putString(_key.replace("_param", ""), value);
							break;
						}
						intent.putExtras(extras);
					} catch(NullPointerException ex) {
						
					}
					startActivityForResult(intent, 0);
				}
			});
		}
		
		listView = (PullToRefreshListView)findViewById(R.id.listView);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh starts over at page 1, and the worker then clears the copied list
				// before filling it.
				if(!isLoading) {
					isLoading = true;
					index = 1;
					lastItemCount = 0;
					if(footer != null) {
						footer.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
					}
					isEnded = false;
					Thread newThread = new Thread(requestList);
					newThread.start();
				}
			}
		});
		
		// KK gives hours 00 to 11, so 13:05 shows as "01:05 PM".
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
		String str = format.format(new Date());
		listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : " + str));
		listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : " + str));
		listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : " + str));
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads the next page only when no load is running, paging is on, and the last
				// page has not arrived.
				if(!isLoading && !typeString.equals("Societies") && !isEnded) {
					if(footer != null) {
						ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
						// The cast relies on the footer background being the animation drawable
						// set when the footer is created.
						AnimationDrawable frameAnimation = (AnimationDrawable)indicator.getBackground();
						frameAnimation.start();
					}
					isLoading = true;
					index++;
					Thread newThread = new Thread(requestList);
					newThread.start();
				}
			}
		});
		
		ListView actualListView = listView.getRefreshableView();
		actualListView.setSelector(android.R.color.transparent);
		registerForContextMenu(actualListView);
		actualListView.setOnItemClickListener(listListener);
		actualListView.setDividerHeight(0);
		actualListView.setDivider(null);
		// Inflated without a parent; reloadHandler attaches it as the list's empty view only when
		// a finished load is empty.
		emptyView = (TextView)((LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_listview_text_view, null);
		emptyView.setText(getString(R.string.no_item_message_result));
		
		mList = new ArrayList<CollectionItemList>();
		mAdapter = new CollectionAdapter(this, R.layout.artist_item_row, mList);
		actualListView.setAdapter(mAdapter);
		mAdapter.mActivity = this;
		if(!typeString.equals("Societies")) {
			footer = getLayoutInflater().inflate(R.layout.list_footer, null, false);
			actualListView.addFooterView(footer);
			((ImageView)footer.findViewById(R.id.indicator)).setBackgroundResource(R.drawable.activity_animation);
		}
		
		// The first load uses the same reset and thread path as a refresh.
		index = 1;
		lastItemCount = 0;
		isEnded = false;
		isLoading = true; // no page 2 while page 1 loads
		Thread newThread = new Thread(requestList);
		newThread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(resultCode == RESULT_OK) {
			// Request 0 is the filter screen: all old extras are replaced with the returned ones.
			// The handler message redraws the cleared list while loadedList is still null, so the
			// request below keeps isLoading true.
			if(requestCode == 0) {
				try {
					mAdapter.clear();
					Bundle extras = getIntent().getExtras();
					for(String _key : extras.keySet()) {
						getIntent().removeExtra(_key);
					}
					
					getIntent().putExtras(intent.getExtras());
					
					index = 1;
					lastItemCount = 0;
					isEnded = false;
					isLoading = true;
					reloadHandler.sendEmptyMessage(0);
					
					Thread newThread = new Thread(requestList);
					newThread.start();
				} catch(NullPointerException ex) {
					
				}
			}
			else if(requestCode == 9999) {
				// Request 9999 is the row screen; its followResult sets the stored button's state.
				if(intent != null && lastFollowButton != null) {
					boolean result = intent.getBooleanExtra("followResult", false);
					lastFollowButton.setSelected(result);
					// The row's item follows too, so redrawing the row (getView) keeps the new state.
					mList.get(Integer.parseInt(lastFollowButton.getTag().toString().split(":")[2])).isFollowable = !result;
				}
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The frame animation is started once the window has focus, when the footer view is
		// attached.
		if(hasFocus && footer != null) {
			ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
			AnimationDrawable frameAnimation = (AnimationDrawable)indicator.getBackground();
			frameAnimation.start();
		}
	}
	
	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View clickedView, int position, long id) {
			// Rows without a tag, such as the footer, do nothing when clicked.
			if(clickedView.getTag() == null) return;
			String[] tag = clickedView.getTag().toString().split(":");
			
			// An ad row's tag is "Ad" followed by its page URL; other tags start with the row type
			// and idx.
			if(tag[0].equals("Ad")) {
				Intent newIntent = new Intent(getBaseContext(), WebViewActivity.class);
				newIntent.putExtra("type", "direct");
				newIntent.putExtra("url", tag[1]);
				startActivity(newIntent);
			}
			else {
				// Kept so that the 9999 result can update this row's follow state.
				lastFollowButton = (ImageButton)clickedView.findViewById(R.id.followButton);
				Intent newIntent = new Intent(getBaseContext(), ArtRoomActivity.class);
				newIntent.putExtra("type", tag[0]);
				newIntent.putExtra("idx", tag[1]);
				startActivityForResult(newIntent, 9999);
			}
		}
	};
	
	public void afterMenuAnimation() {
		isMenuOpened = !isMenuOpened;
		isAnimating = false;
		// After the close animation the menu is hidden, so it no longer covers the content.
		if(!isMenuOpened) {
			menuView.setVisibility(View.GONE);
		}
	}
	
	private Runnable requestList = new Runnable() {
		@Override
		public void run() {
			// The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
			ArrayList<CollectionItemList> mList = new ArrayList<CollectionItemList>(ArtistListActivity.this.mList);
			JSONObject result;
			JSONArray itemArray;
			String resultString;
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			try {
				Bundle extras = getIntent().getExtras();
				// Each extra other than "type" becomes a request parameter. A value containing ":"
				// keeps only its first part, so "5:abc" sends "5". Any key containing "type" is
				// sent as "type", and other keys lose "_param".
				for(String _key : extras.keySet()) {
					if(_key.equals("type")) continue;
					String value = extras.getString(_key);
					// Skips a non-String extra (need_back_button), and the filters after it still apply.
					if(value == null) continue;
					if(value.contains(":")) value = value.split(":")[0];
					if(_key.contains("type")) {
						params.add(new BasicNameValuePair("type", value));
					} else {
						params.add(new BasicNameValuePair(_key.replace("_param", ""), value));
					}
				}
			} catch(Exception ex) {
				
			}

			// Every branch sends pageIndex except the default artist list, which sends the page
			// number as "index".
			if(typeInt == R.string.title_activity_galleries) {
				params.add(new BasicNameValuePair("pageIndex", "" + index));
				resultString = parser.sendRequest("gallery/list.json", params);
			}
			else if(typeInt == R.string.title_activity_societies) {
				params.add(new BasicNameValuePair("pageIndex", "" + index));
				resultString = parser.sendRequest("society/list.json", params);
			}
			else if(typeInt == R.string.info_society_member) {
				params.add(new BasicNameValuePair("pageIndex", "" + index));
				params.add(new BasicNameValuePair("idx", idxString));
				resultString = parser.sendRequest("society/artist.json", params);
			}
			else if(typeInt == R.string.button_societies) {
				params.add(new BasicNameValuePair("pageIndex", "" + index));
				params.add(new BasicNameValuePair("idx", idxString));
				resultString = parser.sendRequest("common/societies.json", params);
			}
			else if(typeInt == R.string.button_followers) {
				params.add(new BasicNameValuePair("pageIndex", "" + index));
				params.add(new BasicNameValuePair("idx", idxString));
				resultString = parser.sendRequest("common/follower.json", params);
			}
			else if(typeInt == R.string.button_following) {
				params.add(new BasicNameValuePair("pageIndex", "" + index));
				params.add(new BasicNameValuePair("idx", idxString));
				resultString = parser.sendRequest("common/following.json", params);
			}
			else {
				params.add(new BasicNameValuePair("index", "" + index));
				resultString = parser.sendRequest("artist/list.json", params);
			}
			
			try {
				// If parsing fails, the catch below prints the error and the unchanged copy is
				// still handed over, so the load still ends.
				result = new JSONObject(resultString);
				itemArray = result.getJSONArray("data");
				
				// A full page is taken to be 24 items: 24 items allow another request, and 23 end
				// paging.
				if(itemArray.length() < 24) {
					isEnded = true;
				}

				if(index == 1) {
					mList.clear();
				}
				
				for(int i=0; i<itemArray.length(); i++) {
					JSONObject object = itemArray.getJSONObject(i);
					
					CollectionItemList item = new CollectionItemList();
					item.isFolder = false;

					// Galleries always give "D" and societies give "E"; other lists read
					// object_type, where "G" maps to "D" and anything else or null to "C".
					if(typeInt == R.string.title_activity_galleries) {
						item.type = "D";
					}
					else if(typeInt == R.string.title_activity_societies || typeInt == R.string.button_societies) {
						item.type = "E";
					}
					else {
						if(object.isNull("object_type")) {
							item.type = "C";
						}
						else {
							if("G".equals(object.getString("object_type"))) {
								item.type = "D";
							}
							else {
								item.type = "C";
							}
						}
					}
					
					try {
						if(typeInt == R.string.title_activity_societies || typeInt == R.string.button_societies) {
							// The English keys are used when the locale is "en", and the "_kr"
							// keys otherwise.
							item.username = object.getString(MainApplication.isLocale("en")?"title_en":"title_kr");
						}
						else {
							item.username = object.getString(MainApplication.isLocale("en")?"name_en":"name_kr");
						}
					} catch(JSONException ex) {}
					
					try {
						if(item.type.equals("E")) {
							String tagString = "";
							// Tags look like "a|b|c" joined by commas. Under "ko" the second part
							// is shown, and under other locales the third, so "1|x|Art,2|y|Music"
							// gives "Art,Music" outside "ko". Entries without exactly three parts
							// are dropped.
							String[] tags = object.getString("tags").split("\\,");
							for(int j=0; j<tags.length; j++) {
								String[] tagInfo = tags[j].split("\\|");
								if(tagInfo.length == 3) {	 
									tagString += (j==0?"":",") + tagInfo[MainApplication.isLocale("ko")?1:2];
								}
							}
							
							item.text1 = tagString;
						}
						else if(item.type.equals("D")) {
							item.text1 = object.getString(MainApplication.isLocale("en")?"location_en":"location_kr");
						}
						else {
							item.text1 = object.getString(MainApplication.isLocale("en")?"current_location_en":"current_location_kr");
						}
					} catch(JSONException ex) {}
					
					try {
						if(item.type.equals("E")) {
							item.text2 = object.getString("user_count") + " Active Members";
						}
						else if(item.type.equals("D")) {
							String galType = "";
							try {
								// Each gallery_type_N value names a string resource
								// "gallery_type_<value>". A missing key leaves its part out, and
								// the second and third parts are joined with ", ".
								// So does a value with no such string (getIdentifier gives 0, which
								// getString would throw on).
								int stringId = getResources().getIdentifier("gallery_type_" + object.getString("gallery_type_1"), "string", "com.Seltelor.seltelor");
								if(stringId != 0) galType += getString(stringId);
							} catch(JSONException ex) {}
							try {
								int stringId = getResources().getIdentifier("gallery_type_" + object.getString("gallery_type_2"), "string", "com.Seltelor.seltelor");
								if(stringId != 0) galType += ", " + getString(stringId);
							} catch(JSONException ex) {}
							try {
								int stringId = getResources().getIdentifier("gallery_type_" + object.getString("gallery_type_3"), "string", "com.Seltelor.seltelor");
								if(stringId != 0) galType += ", " + getString(stringId);
							} catch(JSONException ex) {}
							
							item.text2 = galType;
						}
						else {
							// Shown as the position, a space, "@", then the company name.
							item.text2 = object.getString("company_position") + " " + "@" +
									object.getString(MainApplication.isLocale("en")?"company_name_en":"company_name_kr");
						}
					} catch(JSONException ex) {}
					
					try {
						item.url = item.type.equals("E")?object.getString("logo_img_src"):object.getString("sns_picture_src");
					} catch(JSONException ex) {}
					
					try {
						// If neither idx nor object_fk is present, the exception reaches the outer
						// catch. Parsing stops there, and the items added before it stay.
						item.idx = object.getString("idx");
					} catch(JSONException ex) {
						item.idx = object.getString("object_fk");
					}

					int userIdx = ((MainApplication)getApplicationContext()).getCurrentUserIdx();
					// Follow flags are read only for a positive user idx; otherwise they keep
					// their default.
					if(userIdx > 0) {
						if(item.type.equals("E")) {
							try {
								item.isFollowable = object.getBoolean("is_joinable");
							} catch(JSONException ex) {
								
							}
						}
						else {
							// A row whose idx equals the current user's idx keeps the default
							// flag.
							if(userIdx != Integer.parseInt(item.idx)) {
								try {
									// The flag comes from "isfollowable" ("Y" or "true"), or
									// failing that from "followed" being 0.
									item.isFollowable = object.getString("isfollowable").equals("Y") || object.getString("isfollowable").equals("true");
								} catch(JSONException ex) {
									try {
										item.isFollowable = object.getInt("followed") == 0;
									} catch(JSONException ex2) {
										
									}
								}
							}
						}
					}
					
					mList.add(item);
				}
				
				// Ads are added only to the galleries list.
				if(typeString.equals(getString(R.string.title_activity_galleries))) {
					if(adArray == null) {
						ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>();
						params2.add(new BasicNameValuePair("type", "B"));
						
						String resultString2 = parser.sendRequest("marketing/ad.json", params2);
						
						try {
							JSONObject adObject = new JSONObject(resultString2);
							adArray = adObject.getJSONArray("data");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// Insert a random ad at every 20th position of the newly loaded items
					if(adArray != null && adArray.length() > 0) {
						int count = 0;
						lastItemCount += itemArray.length();
						// i runs over the new items' positions. For example, page 1 has 24 items,
						// so the list size is 24 and lastItemCount is 24; i=20 inserts an ad at
						// 20. Page 2 adds 24 more, so the size is 49, i runs from 25 to 47, and
						// i=40 inserts an ad at 40.
						for(int i=mList.size()-itemArray.length(); i<lastItemCount; i++) {
							if(i % 20 == 0 && i > 0) {
								Random r = new Random();
								int randomNumber = r.nextInt(adArray.length());
								CollectionItemList item = new CollectionItemList();
								item.type = "Ad";
								item.title = adArray.getJSONObject(randomNumber).getString("title");
								item.text1 = adArray.getJSONObject(randomNumber).getString("description");
								item.text2 = adArray.getJSONObject(randomNumber).getString("page_url");
								item.url = adArray.getJSONObject(randomNumber).getString("ad_image_src");
								// Stops before an index past the list's end, which add would
								// reject.
								if((i + count) > mList.size()) break;
								else mList.add(i + count, item);
								count++;
							}
						}
					}
				}
				
			} catch (JSONException e) {
				System.out.println(e.toString());
			}
			
			// reloadHandler, created on the UI thread, reads this copy there.
			loadedList = mList;
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		}
	};
	
	/**
	 * Shows msg.obj as a short toast, centred and raised 80 px.
	 */
	Handler toastMessage = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset() - 80);
			toast.show();
			return false;
		}
	});
	
	Handler reloadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
			String str = format.format(new java.util.Date());
			listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : " + str));
			listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : " + str));
			listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : " + str));
			// loadedList is non-null only after a worker finishes; it is cleared once used, so a
			// later message does not apply it twice.
			if(loadedList != null) {
				mList.clear();
				mList.addAll(loadedList);
				loadedList = null;
				// Only the worker's own message ends the load: the message that redraws the list
				// cleared by a new filter comes while its request still runs.
				isLoading = false;
			}
			mAdapter.notifyDataSetChanged();
			
			// The footer stays in the list while hidden, so the list layout keeps its space.
			if(isEnded) {
				if(footer != null) {
					footer.setVisibility(View.INVISIBLE);
				}
			}
			else {
				if(footer != null) {
					footer.setVisibility(View.VISIBLE);
				}
			}
			
			// While loading, an empty list shows no "no items" text; that text appears only after
			// a load ends empty.
			if(mList.isEmpty()) {
				if(isLoading) {
					((ListView)listView.getRefreshableView()).setEmptyView(null);
					emptyView.setVisibility(View.INVISIBLE);
				}
				else {
					((ListView)listView.getRefreshableView()).setEmptyView(emptyView);
					emptyView.setVisibility(View.VISIBLE);
				}
			}
			else {
				((ListView)listView.getRefreshableView()).setEmptyView(null);
				emptyView.setVisibility(View.INVISIBLE);
			}
			
			// Ends the pull-to-refresh animation when this load came from a pull.
			if(listView.isRefreshing()) {
				listView.onRefreshComplete();
			}
			return false;
		}
	});
	
	/**
	 * Opens the URL only for tags that start with "Ad"; any other tag is ignored.
	 */
	public void openAdActivity(String[] tag) {
		if(tag[0].equals("Ad")) {
			Intent newIntent = new Intent(getBaseContext(), WebViewActivity.class);
			newIntent.putExtra("type", "direct");
			newIntent.putExtra("url", tag[1]);
			startActivity(newIntent);
		}
	}
	
	public Runnable follow = new Runnable() {
		@Override
		public void run() {
			// Each request is built from lastFollowButton's tag "type:idx:position"; a selected
			// button means the row is currently followed or joined, so the opposite request is
			// sent.
			String[] tag = lastFollowButton.getTag().toString().split("\\:");
			
			JSONObject result;
			String resultString;
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idx", tag[1]));

			// Type "E" uses society/member.json with isjoin; "D" and every other type use
			// artist/follow.json with isfollow.
			if(tag[0].equals("E")) {
				if(lastFollowButton.isSelected()) {
					params.add(new BasicNameValuePair("isjoin", "false"));
				} else {
					params.add(new BasicNameValuePair("isjoin", "true"));
				}
				resultString = parser.sendRequest("society/member.json", params);
			}
			else if(tag[0].equals("D")) {
				if(lastFollowButton.isSelected()) {
					params.add(new BasicNameValuePair("isfollow", "false"));
				} else {
					params.add(new BasicNameValuePair("isfollow", "true"));
				}
				resultString = parser.sendRequest("artist/follow.json", params);
			}
			else {
				if(lastFollowButton.isSelected()) {
					params.add(new BasicNameValuePair("isfollow", "false"));
				} else {
					params.add(new BasicNameValuePair("isfollow", "true"));
				}
				resultString = parser.sendRequest("artist/follow.json", params);
			}
			
			try {
				result = new JSONObject(resultString);
				// The boolean "msg" field reports success; missing or unparsable JSON ends in the
				// empty catch, with no toast.
				boolean isSucceed = result.getBoolean("msg");
				
				if(isSucceed) {
					if(tag[0].equals("E")) {
						Message msg = toastMessage.obtainMessage();
						// The text is chosen before the toggle, so a selected button, meaning
						// already joined, gets the exit message.
						msg.obj = getString(lastFollowButton.isSelected()?R.string.message_exit:R.string.message_join);
						toastMessage.sendMessage(msg);
					}
					
					Runnable r = new Runnable() {
						@Override
						public void run() {
							// Flips the button and its row item together on the UI thread;
							// removing and re-adding at the same position keeps the list order.
							lastFollowButton.setSelected(!lastFollowButton.isSelected());
							int idx = Integer.parseInt(lastFollowButton.getTag().toString().split("\\:")[2]);
							CollectionItemList item = mList.get(idx);
							item.isFollowable = !item.isFollowable;
							mList.remove(idx);
							mList.add(idx, item);
						}
					};
					runOnUiThread(r);
				} else {
					Message msg = toastMessage.obtainMessage();
					if(tag[0].equals("E")) {
						msg.obj = "Can't join this Society";
					} else {
						msg.obj = "Can't follow this Artist";
					}
					toastMessage.sendMessage(msg);
				}
			} catch(JSONException ex) {
				
			}
		}
	};
}
