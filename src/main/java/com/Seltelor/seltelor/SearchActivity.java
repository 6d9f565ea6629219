/*
 * Runs a keyword search screen: typing waits 2000 ms after the last change, then a background
 * thread sends the keyword and a page number to the search endpoint and turns the JSON "data"
 * array into rows. The worker builds its result in a copy of the list and hands it over through
 * loadedList and reloadHandler. On the UI thread, reloadHandler copies it into the list shared
 * with SearchAdapter and updates the footer, the empty message and the refresh labels.
 * lastTypedTime stamps each search so stale answers are dropped. isLoading keeps refresh and
 * paging from starting while a request is pending, and index with isEnded drives paging. Tapping a
 * row opens a detail screen chosen from the row's tag.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.Seltelor.seltelor.contents.ArtworkViewActivity;
import com.Seltelor.seltelor.contents.CollectionItemList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity{
	
	private PullToRefreshListView listView;
	private SearchAdapter mAdapter;
	private ArrayList<CollectionItemList> mList;
	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<CollectionItemList> loadedList;
	JSONParser parser;
	EditText searchField;
	TextView emptyView;
	/**
	 * Time of the latest text change. A pending delayed check and a running request each compare
	 * their captured copy with it, so a new stamp cancels both.
	 */
	long lastTypedTime;
	/**
	 * Row under the list holding the loading indicator; reloadHandler hides it once the last page
	 * has arrived.
	 */
	View footer;
		
	/**
	 * Set when a request starts, and cleared by reloadHandler when an answer arrives or by
	 * emptying the field. Refresh and paging start nothing while it is set.
	 */
	boolean isLoading;
	/**
	 * Set by the worker when a page has fewer than 24 items; it stops paging and hides the footer
	 * until a new search or refresh.
	 */
	boolean isEnded;
	/**
	 * Page number sent as pageindex. Page 1 starts a fresh result list, and higher pages are
	 * appended to it.
	 */
	int index;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.cancelButton);
		
		backButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		parser = new JSONParser(this);
		
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		
		// Set a listener to be invoked when the list should be refreshed.
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Refresh reloads page 1 of the current keyword. The answer replaces the list
				// because the worker clears its copy when index is 1.
				if(!isLoading){
					isLoading = true;
					index = 1;
					Thread t = new Thread(requestList);
					t.start();
					isEnded = false;
					if( footer != null ){
						ImageView indicatorImg= (ImageView) footer.findViewById(R.id.indicator);
				    	AnimationDrawable frameAnimation = (AnimationDrawable) indicatorImg.getBackground();
				    	frameAnimation.start();
				    	footer.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		// KK counts hours from 0 to 11, and "a" adds the AM/PM marker.
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
		String date = format.format(new Date()); 

		listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b>"
											+ "<br>Last update : " + date + "</center>"));
		listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b>"
												+ "<br>Last update : " + date));
		listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b>"
												+ "<br>Last update : " + date));
	
		// Paging: each time the last row shows and no request is pending or finished, the next
		// page is fetched and appended. For example, after a full page 1 of 24 items, index
		// becomes 2.
		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener(){
			public void onLastItemVisible() {
				if(!isLoading && !isEnded){
					isLoading = true;
					index++;
					Thread t = new Thread(requestList);
					t.start();
					if( footer != null ){
						ImageView indicatorImg= (ImageView) footer.findViewById(R.id.indicator);
				    	AnimationDrawable frameAnimation = (AnimationDrawable) indicatorImg.getBackground();
				    	frameAnimation.start();

					}
				}
			}
		});

		ListView actualListView = listView.getRefreshableView();
		
		View view = findViewById(R.id.mainLayout);
		// Returning false hides the keyboard without consuming the touch, so the touch is still
		// handled normally.
		view.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager inputManager = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);	        	
	            return false;
	        }
	    });

		registerForContextMenu(actualListView);
		
		// Rows are opened through listListener, using the tag that SearchAdapter sets on each row.
		actualListView.setOnItemClickListener(listListener);
		actualListView.setDividerHeight(0);
		
		actualListView.setSelector(android.R.color.transparent);
		actualListView.setDivider(null);
		
		mList = new ArrayList<CollectionItemList>();
		
		mAdapter = new SearchAdapter(this, R.layout.search_item_row, mList);
		actualListView.setAdapter(mAdapter);
		
		footer = getLayoutInflater().inflate(R.layout.list_footer, null, false);
		actualListView.addFooterView(footer);
		
		LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// reloadHandler attaches this as the list's empty view only when no items are loaded and
		// no search is pending.
		emptyView = (TextView) inflater.inflate(R.layout.empty_listview_text_view, null);

		emptyView.setText(getString(R.string.no_item_message_result));
	    
	    int screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
		
		searchField = (EditText) findViewById(R.id.searchField);
		// The text size is a 25th of the screen width, floored: 1080 px gives 43 px.
		searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor((float)screenWidth / 25f));

		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Only two or more characters start a search. A single character matches neither
				// branch, so the previous results stay.
				if( searchField.getText().toString().length() > 1 ){
					lastTypedTime = System.currentTimeMillis();
					final long typedTime = lastTypedTime;

					// Each keystroke posts its own check 2000 ms later, and only the newest one
					// passes the stamp test below.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						public void run() {
							// Only the runnable from the latest keystroke still finds its stamp in
							// lastTypedTime, however late it runs. For keystrokes at 0 and 500 ms,
							// the first runnable skips, and the second searches.
							if (typedTime == lastTypedTime) {
								if( footer != null ){
									ImageView indicatorImg= (ImageView) footer.findViewById(R.id.indicator);
									// The cast below needs the animation as the background, so the
									// animation is set if the footer's indicator has none.
									if( indicatorImg.getBackground() == null ){
											indicatorImg.setBackgroundResource(R.drawable.activity_animation);
									}
									
							    	AnimationDrawable frameAnimation = (AnimationDrawable) indicatorImg.getBackground();
							    	frameAnimation.start();

								}
								
								
								// A new keyword starts over at page 1 with an empty list. The
								// immediate message redraws the cleared list, and because
								// isLoading is set, the empty message stays hidden until the
								// answer arrives.
								index = 1;
								mList.clear();
								
								isEnded = false;
								isLoading = true;
								reloadHandler.sendEmptyMessage(0);
								Thread t = new Thread(requestList);
								t.start();
							}
						}
					}, 2000);
				}else if(searchField.getText().toString().length() == 0){
					// An empty field clears the results. The adapter shares this list.
					// The new stamp drops a pending check and a running request's answer, so no
					// search is loading any more.
					lastTypedTime = System.currentTimeMillis();
					isLoading = false;
					mList.clear();
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		searchField.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Enter only hides the keyboard and is consumed; the search itself still comes
				// from the typing delay.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_ENTER ) {
					
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);	
					
					consumed = true;
		
				}
				return consumed;
			}
		});

		if( getIntent().hasExtra("keyword") ){
			searchField.setText( getIntent().getStringExtra("keyword") );
			if( footer != null ){
				ImageView indicatorImg= (ImageView) footer.findViewById(R.id.indicator);
				indicatorImg.setBackgroundResource(R.drawable.activity_animation);
		    	AnimationDrawable frameAnimation = (AnimationDrawable) indicatorImg.getBackground();
		    	frameAnimation.start();

			}
			
			// This search is sent at once from page 1: clearing the stamp drops the check that
			// setText posted, and isLoading blocks paging and refresh until it is answered.
			lastTypedTime = 0;
			index = 1;
			isLoading = true;
			Thread t = new Thread(requestList);
			t.start();
		}else{
			searchField.requestFocus();
			
			// The keyboard is forced open 500 ms later from a Timer thread, after the field has
			// taken focus.
			TimerTask action = new TimerTask(){
			    @Override
			    public void run() {
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			    	inputManager.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
			    }
			};
			
			new Timer().schedule(action, 500);
		}
	}

	/**
	 * Hides the keyboard for whichever view currently has focus.
	 */
	public void hideSoftKeyboard() {
		  InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		  inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}


	/**
	 * Walks the view tree from v. On each view that is not an EditText, it adds a touch listener
	 * that hides the keyboard and moves focus to the touched view. The listener returns false, so
	 * the touch is still handled. With recursive false, only v itself is set up.
	 */
	public void inspireViewsHideKeyboardOnTouch(View v, boolean recursive) {
	 // Set up touch listener for non-text box views to hide keyboard.
	 if (!(v instanceof EditText)) {
		  v.setOnTouchListener(new View.OnTouchListener() {
		   public boolean onTouch(View v, MotionEvent event) {
			    hideSoftKeyboard();
			    v.requestFocus();
			    return false;
		   }
		  });
	 }
	 //If a layout container, iterate over children and seed recursion.
	 if (recursive && v instanceof ViewGroup) {
	    for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
	        View innerView = ((ViewGroup)v).getChildAt(i);
	        inspireViewsHideKeyboardOnTouch(innerView, recursive);
	    }
	 }
	}
	
	/**
	 * Tags are "type:idx" from SearchAdapter. A and B rows open ArtworkViewActivity, and C to F
	 * rows open ArtRoomActivity, each with the type letter and idx as extras. The adapter writes F
	 * rows as C.
	 */
	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if( v.getTag() != null ){
				String[] tags = v.getTag().toString().split(":");		
				String type = tags[0];
				if( type.equals("A") || type.equals("B") ){
					Intent intent = new Intent(getBaseContext(), ArtworkViewActivity.class);
					intent.putExtra("type", tags[0]);
					intent.putExtra("idx", tags[1]);
					startActivity(intent);
				} else if( type.equals("C") || type.equals("D") || type.equals("E") || type.equals("F") ) {
					Intent intent = new Intent(getBaseContext(), ArtRoomActivity.class);
					intent.putExtra("type", tags[0]);
					intent.putExtra("idx", tags[1]);
					startActivity(intent);
				}
			}
		}
	};
		
	private Runnable requestList = new Runnable() {
		public void run(){
			// The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
			ArrayList<CollectionItemList> mList = new ArrayList<CollectionItemList>(SearchActivity.this.mList);
			// Captured before the request so that the check after it can tell whether a newer
			// keystroke or search came in meanwhile.
			long startTime = lastTypedTime;
			
			ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			// index and the keyword are read when the worker runs, so they reflect the state at
			// request time.
			nameValuePair.add(new BasicNameValuePair("pageindex",index+""));
			nameValuePair.add(new BasicNameValuePair("keyword",searchField.getText().toString()));
			String result = parser.sendRequest("common/search.json", nameValuePair);				
			// Drop the result if the keyword changed while the request was running
			if(startTime == lastTypedTime){
				try {
					JSONObject jsonObj = new JSONObject(result);
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					
					// Page 1 replaces the copy's contents; later pages are appended to the rows
					// already shown.
					if(index == 1){
						System.out.println("clear");
						mList.clear();
					}
					
					// A short page ends paging: 24 items leaves more to fetch, while 10 sets
					// isEnded.
					if( jsonArray.length() < 24 )
						isEnded = true;
						
					JSONObject myPostObj;
					for(int i=0; i<jsonArray.length(); i++) {
						myPostObj = jsonArray.getJSONObject(i);
						
						CollectionItemList cil = new CollectionItemList();
						String type = "";
							
						// contents_type maps to the one-letter code used by the adapter and the
						// click listener. An unknown value is kept as it is. A missing one leaves
						// cil.type unset and type empty, so no field branch below matches.
						try{
							type = myPostObj.getString("contents_type");
							if( type.equals("artworks") )
								type = "A";
							else if( type.equals("events") )
								type = "B";
							else if( type.equals("artist") )
								type = "C";
							else if( type.equals("gallery") )
								type = "D";
							else if( type.equals("society") )
								type = "E";
							else if( type.equals("curator") )
								type = "F";
							
							cil.type = type;
						}catch(JSONException je){}

						try{
							// desc10 equal to "M" marks a media item; the adapter shows the video
							// mark for it.
							cil.isMedia = myPostObj.getString("desc10").equals("M");
						}catch(JSONException je){}
							
						// The English locale picks the _en name; other locales get the _kr name
						// and their own desc fields.
						boolean isEn = MainApplication.isLocale("en");
						
						// Each type reads its own fields for the second line. If any getString
						// throws, the remaining fields of that item stay unset, but the item is
						// still added.
						try{
							if( type.equals("A") ){
								cil.title = myPostObj.getString( isEn ? "name_en" : "name_kr" );
								cil.username = myPostObj.getString("desc2");
								cil.idx = myPostObj.getString("idx");
								cil.url = myPostObj.getString("img_src");
							}else if( type.equals("B") ){
								cil.title = myPostObj.getString( isEn ? "name_en" : "name_kr" );
								cil.username = myPostObj.getString("desc2");
								cil.idx = myPostObj.getString("idx");
								cil.url = myPostObj.getString("img_src");
							}else if( type.equals("C") || type.equals("F") ){
								cil.title = myPostObj.getString( isEn ? "name_en" : "name_kr" );
								cil.idx = myPostObj.getString("idx");
								cil.url = myPostObj.getString("img_src");
								cil.username = myPostObj.getString( isEn ? "desc5" : "desc6");
							}else if( type.equals("D") ){
								cil.title = myPostObj.getString( isEn ? "name_en" : "name_kr" );
								cil.username = myPostObj.getString( isEn ? "desc3" : "desc4" );
								cil.idx = myPostObj.getString("idx");
								cil.url = myPostObj.getString("img_src");
							}else if( type.equals("E") ){
								cil.title = myPostObj.getString( isEn ? "name_en" : "name_kr" );
								// Society rows show desc10 followed by " Active Members".
								cil.username = myPostObj.getString("desc10")+" Active Members";
								cil.idx = myPostObj.getString("idx");
								cil.url = myPostObj.getString("img_src");
							}
						}catch(JSONException je){}
						mList.add(cil);		
					}
				} catch (JSONException e) {
					System.out.println( e.toString() );
				}
				
				// Handing the result over through a field and a message keeps the change to the
				// shown list on the UI thread.
				loadedList = mList;
				reloadHandler.sendMessage(reloadHandler.obtainMessage());
			}
		}
    };
	

	/**
	 * Created along with the activity, so its messages run on the main thread. It handles both the
	 * worker's answer and an empty redraw request.
	 */
	Handler reloadHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// loadedList is null for the immediate redraw that a typed search sends, so only the
			// shared list's current state is redrawn.
			if(loadedList != null) {
				mList.clear();
				mList.addAll(loadedList);
				loadedList = null;
				// Only an answer clears the guard; the redraw that a typed search sends at once
				// leaves it set while the request runs.
				isLoading = false;
			}
	    	mAdapter.notifyDataSetChanged();
	    	
	    	// The labels show the time of this redraw as the last update.
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
			String date = format.format(new Date());
			
			listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b>"
														+ "<br>Last update : " + date + "</center>"));
			listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b>"
													+ "<br>Last update : " + date));
			listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b>"
													+ "<br>Last update : " + date));

	    	// The footer stays in the list but is hidden once the last page has arrived.
	    	if( isEnded ){
	    		footer.setVisibility(View.INVISIBLE);
	    	}else{
	    		footer.setVisibility(View.VISIBLE);
	    	}
	    	
			// An empty list shows the no-results message only when no search is pending, so the
			// message does not appear while the first page loads.
			if(mList.isEmpty()){
				if( isLoading ){
					((ListView) listView.getRefreshableView()).setEmptyView(null);
					emptyView.setVisibility(View.INVISIBLE);
				}else{
					((ListView) listView.getRefreshableView()).setEmptyView(emptyView);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				((ListView) listView.getRefreshableView()).setEmptyView(null);	    		
				emptyView.setVisibility(View.INVISIBLE);
			}			

			// Ends the pull-to-refresh animation if it is showing, whichever request led to this
			// redraw.
			if(listView.isRefreshing())
				listView.onRefreshComplete();

	    	return false;
	    }
	});
	
	@Override
    public void onPause(){
        super.onPause();
        
        // Hides the keyboard when the screen leaves the foreground.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
  	  	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
}
