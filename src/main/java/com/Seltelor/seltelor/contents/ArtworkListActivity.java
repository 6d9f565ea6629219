/*
 * Shows a paged list of artworks from the artwork/list.json request, with pull-to-refresh, a
 * further page whenever the list end comes into view, a filter screen and a slide-in menu. Each
 * load runs requestList on a new thread. It turns the intent extras plus the page number index
 * into request parameters, parses the reply into a copy of mList and hands that over through
 * loadedList to reloadHandler, which puts it into the adapter's list on the UI thread. isLoading
 * allows one load at a time. isEnded stops paging once a page returns fewer than 24 rows. Filter
 * results are merged into the intent extras and reload from page 1.
 */
package com.Seltelor.seltelor.contents;

import android.app.Activity;
import android.content.Context;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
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

public class ArtworkListActivity extends Activity {
	/**
	 * Footer holding the frame-animated loading indicator; made invisible once isEnded is set.
	 */
	View footer;
	
	MenuView menuView;
	RelativeLayout mainLayout;
	RelativeLayout contentLayout;
	ImageButton closeMenu;
	private Animation leftInAnim,leftOutAnim,leftInMenuAnim,leftOutMenuAnim;
	private ImageButton menuButton;
	/**
	 * Set when a load starts and cleared when reloadHandler takes in the worker's rows; pull and
	 * next-page triggers do nothing while it is set.
	 */
	boolean isLoading;
	/**
	 * Flipped by afterMenuAnimation at the end of each content slide.
	 */
	boolean isMenuOpened;
	/**
	 * Blocks menu and close taps from the start of a slide until afterMenuAnimation runs.
	 */
	boolean isAnimating;	
	/**
	 * Set when a page returns fewer than 24 rows; a pull or a new filter clears it.
	 */
	boolean isEnded;	
	TextView emptyView;
	private PullToRefreshListView listView;
	private CollectionAdapter mAdapter;
	private ArrayList<CollectionItemList> mList;
	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<CollectionItemList> loadedList;
	JSONParser parser;
	/**
	 * Page sent as the index parameter: 1 for a fresh load, raised by one for each further page.
	 */
	int index;
	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() { 
		@Override 
		public void onItemClick(AdapterView<?> parent, View view, 
				int position, long id) { 
			// The row tag is read as "type:idx"; a row without a tag opens nothing.
			if(view.getTag() != null) {
				String[] tag = view.getTag().toString().split(":");
				Intent newIntent = new Intent(getBaseContext(), ArtworkViewActivity.class);
				newIntent.putExtra("mList", mList);	// 지금 리스트에 있는 항목을 넘겨줌				
				newIntent.putExtra("index", position-1);	// Header View 무시
				newIntent.putExtra("isEnded", isEnded);
				newIntent.putExtra("urlString", "artwork/list.json");
				newIntent.putExtra("pageIndex",index);
				try {
					Bundle extras = getIntent().getExtras();

					// Every key except "type" is stored without its "_param" suffix, and its value
					// is cut at the first ':'. This mirrors the request parameters. A missing
					// extras bundle ends in the caught NullPointerException.
					// The loop runs over a copy of the keys, as it removes and adds keys.
					for(String _key : new ArrayList<String>(extras.keySet()))  {
						String value = extras.getString(_key);
						if(value.contains(":")) {
							value = value.split(":")[0];
						}
						if(!_key.equals("type")) {
							extras.remove(_key);
							extras.putString(_key.replace("_param", ""),value );
						}
					}

					newIntent.putExtra("paramDict", extras);
				} catch(NullPointerException e) {
					System.out.println(e);
				}


				newIntent.putExtra("type", tag[0]);
				newIntent.putExtra("idx", tag[1]);
				
				startActivity(newIntent);
			}
		} 
	}; 
	private Runnable requestList = new Runnable()
	{		
		@Override
		public void run() {
			// The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
			ArrayList<CollectionItemList> mList = new ArrayList<CollectionItemList>(ArtworkListActivity.this.mList);
			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
				Bundle extras = getIntent().getExtras();
				// One parameter per extra except "type": the key loses "_param" and the value is
				// cut at its first ':', so tag_param="5:blue" becomes tag=5. With no extras, the
				// exception is swallowed and only index is sent.
				for(String _key : extras.keySet())  {
					if(!_key.equals("type")) {
						String value = extras.getString(_key);
						if(value.contains(":")) {
							value = value.split(":")[0];
						}
						params.add(new BasicNameValuePair(_key.replace("_param", ""), value));
					}
				}
			} catch(Exception e) {

			}
			params.add(new BasicNameValuePair("index", index+""));

			final String resultString = parser.sendRequest("artwork/list.json", params);
			try {
				final JSONObject result = new JSONObject(resultString);
				final JSONArray itemArray = result.getJSONArray("data");
				// Page 1 replaces the rows instead of appending, because a pull and a new filter
				// both start over.
				if(index == 1) {
					mList.clear();
				}
				if(itemArray.length() > 0) {
					for(int i = 0; i < itemArray.length();i++) {
						final JSONObject object = (itemArray.getJSONObject(i));
						CollectionItemList item = new CollectionItemList();
						item.isFolder = false;

						// Each field is read in its own try, so a missing key leaves only that
						// field at its default and the row is still added.
						try {
							item.isMedia = object.getString("artwork_content_type").equals("M");
						} catch(JSONException e) {

						}
						item.type = "A";
						try {
							// Every English locale (en, en_US, ...) reads the _en fields.
							if(MainApplication.isLocale("en")) {
								item.title = object.getString("title_en");
							} else {
								item.title = object.getString("title_kr");
							}
						} catch(JSONException ex) {

						}
						try {
							if(MainApplication.isLocale("en")) {
								item.username = "<font color='#414042'>by </font>"+object.getString("name_en");
							} else {
								item.username = "<font color='#414042'>by </font>"+object.getString("name_kr");
							}
						} catch(JSONException ex) {
						}
						try {
							String tagString = "";
							// "artworks_tags" is a comma list of '|' entries, and only entries
							// with exactly three parts are used. Korean locales take the second
							// part and all others the third, so "a|b|c,d|e|f" gives "c,f". Titles
							// and names switch on English instead, so any other locale reads the
							// _kr fields.
							String[] tags = object.getString("artworks_tags").split("\\,");
							for(int j = 0; j < tags.length; j++) {
								String[] tagInfo = tags[j].split("\\|");
								if(tagInfo.length == 3) {
									tagString += ((j == 0) ? "" : ",")+tagInfo[MainApplication.isLocale("ko") ? 1 : 2];
								}
							}
							item.text1 = tagString;
						} catch(JSONException ex) {
						}						
						try {
							item.text2 = getResources().getString(R.string.text_likes_rescapes, object.getString("like_count"),object.getString("rescape_count"));
						} catch(JSONException ex) {

						}
						try {
							item.url = object.getString("img_0_src");
						} catch(JSONException ex) {
						}						
						try {
							item.idx = object.getString("idx");
						} catch(JSONException ex) {
						}						
						try {
							item.userIdx = object.getString("object_fk");
						} catch(JSONException ex) {
						}						
						mList.add(item);
					}
				}
				// A short page, including an empty one, means there are no more pages; a reply
				// that fails to parse leaves isEnded as it was.
				if(itemArray.length() < 24) {
					isEnded = true;
				} 
			} catch (JSONException e) {
				System.out.println(e.toString());
			}
			// Reached even when parsing failed, so the unchanged copy goes back and reloadHandler
			// still clears isLoading.
			loadedList = mList;
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		}
	};
	/**
	 * Shows msg.obj's text as a short toast, 80 px above the screen centre.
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
	Handler reloadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// loadedList is null for the message sent as a load starts, so that message only
			// refreshes the views below.
			if(loadedList != null) {
				mList.clear();
				mList.addAll(loadedList);
				loadedList = null;
				// Only the worker's own message ends the load, once its rows are in: the message sent
				// as a load starts (on create, after new filters) comes while its request still runs.
				isLoading = false;
			}
			mAdapter.notifyDataSetChanged();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
			String date = sdf.format(new Date());
			// The pull labels are stamped with the current time on every message.
			listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : " + date));
			listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : " + date));
			listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : " + date));

			if(isEnded) {
				footer.setVisibility(View.INVISIBLE);
			} else {
				footer.setVisibility(View.VISIBLE);
			}
			// While a load runs on an empty list, the empty text is detached and hidden, so "no
			// items" shows only after a load returns nothing.
			if(mList.isEmpty()) {
				if(isLoading) {
					((ListView)listView.getRefreshableView()).setEmptyView(null);
					emptyView.setVisibility(View.INVISIBLE);
				} else {
					((ListView)listView.getRefreshableView()).setEmptyView(emptyView);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {

				((ListView)listView.getRefreshableView()).setEmptyView(null);
				emptyView.setVisibility(View.INVISIBLE);
			}

			// Ends the pull-to-refresh spinner when this update finishes a pull.
			if(listView.isRefreshing()) {
				listView.onRefreshComplete();
			}

			return false;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_artwork_list);
		parser = new JSONParser(this);

		leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_anim);
		leftInMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_menu_anim);
		leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_anim);
		leftOutMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_menu_anim);
		// Only the opening slides keep their end state, so the content stays shifted while the
		// menu is open and returns once the closing slide ends.
		leftInAnim.setFillAfter(true);
		leftInMenuAnim.setFillAfter(true);

		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		contentLayout = (RelativeLayout)findViewById(R.id.contentLayout);


		// Only the content layout's slides have listeners, so afterMenuAnimation runs once per
		// open or close.
		leftInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			// Animation이 끝나고 실행될 메소드
			@Override
			public void onAnimationEnd(Animation animation) {
				afterMenuAnimation();
			}
		});	

		leftOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			// Animation이 끝나고 실행될 메소드
			@Override
			public void onAnimationEnd(Animation animation) {
				afterMenuAnimation();
			}
		});

		menuButton = (ImageButton)findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAnimating == false) {
					// The menu is built on first open and added to the main layout; the close
					// button is looked up after that and sized to 17% of the screen width.
					if(menuView == null) {
						menuView = new MenuView(getBaseContext());
						menuView.currentActivity = ArtworkListActivity.this;
						mainLayout.addView(menuView);
						menuView.setSelectedItem(MenuView.SelectedMenu.ARTWORK);
						closeMenu = (ImageButton)findViewById(R.id.menuClose);
						RelativeLayout.LayoutParams closeParam = (RelativeLayout.LayoutParams) closeMenu.getLayoutParams();
						closeParam.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.17);
						closeMenu.setLayoutParams(closeParam);

						closeMenu.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(isAnimating == false) {
									menuButton.setSelected(false);
									isAnimating = true;
									menuView.startAnimation(leftOutMenuAnim);
									contentLayout.startAnimation(leftOutAnim);			
								}
							}
						});
					}

					// isAnimating stays set until the content slide ends, so taps during the slide
					// are ignored.
					isAnimating = true;
					menuButton.setSelected(true);
					menuView.setVisibility(View.VISIBLE);
					menuView.startAnimation(leftInMenuAnim);
					contentLayout.startAnimation(leftInAnim);			
				}
			}
		});
		ImageButton filterButton = (ImageButton)findViewById(R.id.filterButton);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new  Intent(getBaseContext(), FilterActivity.class);
				intent.putExtra("type", "A");
				// The current extras go to the filter screen; with none, the NullPointerException
				// is swallowed and only type is sent. Request code 0 is matched in
				// onActivityResult.
				try {
				Bundle bundle = getIntent().getExtras();
				
				for(String _key : bundle.keySet()) {
					System.out.println("key: "+_key+" / value: "+bundle.getString(_key));
				}
				intent.putExtras(getIntent().getExtras());
				} catch(NullPointerException e) {
					
				}
				startActivityForResult(intent, 0);
			}
		});


		listView = (PullToRefreshListView)findViewById(R.id.listView);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Ignored while any load runs; otherwise a pull reloads from page 1.
				if(isLoading == false) {
					isLoading = true;
					index = 1;
					// Paging opens again too, so the pages after the first load again.
					isEnded = false;
					Thread newThread = new Thread(requestList);
					newThread.start();
				}
			}
		});

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
		String date = sdf.format(new Date());
		listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : " + date));
		listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : " + date));
		listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : " + date));

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Asks for the next page only when idle and not at the end, and starts the footer
				// indicator's animation.
				if(isLoading == false) {
					if(isEnded == false) {
						isLoading = true;
						index++;
						Thread newThread = new Thread(requestList);
						newThread.start();
						if(footer != null) {
							ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
							AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
							frameAnimation.start();

						}
					}
				}
			}
		});
		ListView actualListView = listView.getRefreshableView();
		actualListView.setSelector(android.R.color.transparent);
		actualListView.setOnItemClickListener(listListener);

		registerForContextMenu(actualListView);
		actualListView.setDividerHeight(0);
		actualListView.setDivider(null);
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		emptyView = (TextView)inflater.inflate(R.layout.empty_listview_text_view, null);

		emptyView.setText(getString(R.string.no_item_message_result));

		listView.getRefreshableView().setEmptyView(emptyView);

		// mList is the adapter's own list and changes only on the UI thread; the worker only
		// copies it.
		mList = new ArrayList<CollectionItemList>();
		mAdapter = new CollectionAdapter(this, R.layout.artwork_item_row, mList);

		mAdapter.mActivity = this;
		actualListView.setAdapter(mAdapter);


		footer = getLayoutInflater().inflate(R.layout.list_footer, null, false);
		actualListView.addFooterView(footer);
		ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
		indicator.setBackgroundResource(R.drawable.activity_animation);
		
		// The load flag is set before the empty message, so that first update hides the empty text
		// until page 1 arrives.
		isLoading = true;
		reloadHandler.sendEmptyMessage(0);
		index = 1;
		Thread newThread = new Thread(requestList);
		newThread.start();

	}	
	/**
	 * Opens ArtRoomActivity for the given type and idx, with none of the list's paging state.
	 */
	public void openArtroom(String userpk, String type) {
		Intent newIntent = new Intent(getBaseContext(), ArtRoomActivity.class);
		newIntent.putExtra("type", type);
		newIntent.putExtra("idx", userpk);
		startActivity(newIntent);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The footer indicator's frame animation is started again each time the window gains
		// focus.
		if(hasFocus) {
			if(footer != null) {
				ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
				AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
				frameAnimation.start();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);


		if(requestCode == 0) {
			if(resultCode == RESULT_OK) {
				// "tag" and "color" are removed before the result is merged, so they remain only
				// if the result carries them again; other keys stay unless overwritten.
				getIntent().removeExtra("tag");
				getIntent().removeExtra("color");

				getIntent().putExtras(intent);

				// The rows are cleared and the load flag is set before the empty message, so
				// neither old rows nor the empty text show while page 1 of the new filter loads.
				mList.clear();
				isEnded = false;
				isLoading = true;
				reloadHandler.sendEmptyMessage(0);
				index = 1;
				Thread newThread = new Thread(requestList);
				newThread.start();
			} else if(resultCode == RESULT_CANCELED){
				System.out.println("canceled");
			}
		}
	}
	public void afterMenuAnimation() {			
		// Flips the open state at the end of each content slide, and hides the menu after a close.
		isMenuOpened = !isMenuOpened;
		isAnimating = false;
		if(isMenuOpened == false) {
			menuView.setVisibility(View.GONE);
		}
	}
}
