/*
 * Shows one of three lists, chosen by the intent's type extra: fixed settings rows, fixed terms
 * rows, or help questions loaded from the server on a worker thread. Rows go into mList, which
 * SimpleAdapter draws and tags. The tap listener splits that tag to open a settings screen, run
 * sign-out, or open WebViewActivity with a URL. A side menu slides in and out, and isAnimating
 * blocks taps until the content animation's end calls afterMenuAnimation.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Seltelor.seltelor.contents.settings.NotificationsActivity;
import com.Seltelor.seltelor.contents.settings.PersonalInfomationActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleListActivity extends Activity {
	
	/**
	 * Created on the first menu tap and reused afterwards.
	 */
	MenuView menuView;
	JSONParser parser;
	int index;
	/**
	 * Navigation title text, read from a string resource id in the extras; empty when there are no
	 * extras.
	 */
	String typeString;

	/**
	 * Flipped by afterMenuAnimation after each slide; when it turns false, the menu view is
	 * hidden.
	 */
	boolean isMenuOpened;
	/**
	 * True from the start of a slide until afterMenuAnimation runs, so taps on the menu or close
	 * button during a slide are ignored.
	 */
	boolean isAnimating;
	
	private Animation leftInAnim;
	private Animation leftInMenuAnim;
	private Animation leftOutAnim;
	private Animation leftOutMenuAnim;
	
	ImageButton closeMenu;
	RelativeLayout mainLayout;
	RelativeLayout contentLayout;
	
	private Runnable requestList = new Runnable() {
		
		@Override
		public void run() {
			// The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
			ArrayList<SimpleList> mList = new ArrayList<SimpleList>(SimpleListActivity.this.mList);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// Empty parameter list; sendRequest returns the reply directly, so it runs here on the
			// worker thread rather than on the UI thread.
			String json = parser.sendRequest("faq/list.json", params);
			
			try {
				
				// A malformed reply or a missing data array ends the loop, but the rows parsed so
				// far are still posted to the UI.
				JSONObject obj = new JSONObject(json);
				JSONArray array = obj.getJSONArray("data");

				for (int i=0; i<array.length(); i++) {
					
					JSONObject objectLoop = array.getJSONObject(i);
					
					SimpleList item = new SimpleList();
					try {
						// Uses the Korean title when the locale is ko and title_kr is present,
						// otherwise title_en; a missing field leaves the title null.
						item.title = objectLoop.getString((MainApplication.isLocale("ko") && !objectLoop.isNull("title_kr")) ? "title_kr" : "title_en");
					}
					catch (JSONException exception) { }
					try {
						// The idx becomes hiddenValue, the tag's third part, and is later passed
						// to WebViewActivity as its url extra.
						item.hiddenValue = objectLoop.getString("idx");
					}
					catch (JSONException exception) { }
					// Every row gets the intent's type, so the tag's second part is help rather
					// than setting.
					item.type = getIntent().getStringExtra("type");

					mList.add(item);
					
				}
			}
			catch (JSONException exception) {
				System.out.println(exception.toString());
			}
			
			loadedList = mList;
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
			
		}
	};
	
	/**
	 * Created during field setup on the thread that builds the activity, so this callback runs
	 * there. The worker's list began as a copy of mList, so clearing and re-adding keeps the
	 * earlier rows and appends the new ones.
	 */
	Handler reloadHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			mList.clear();
			mList.addAll(loadedList);
			listView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	
	private ArrayList<SimpleList> mList;
	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<SimpleList> loadedList;
	private SimpleAdapter mAdapter;
	private ListView listView;
	private ImageButton menuButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_simple_list);

		parser = new JSONParser(this);
		TextView naviTitle = (TextView)findViewById(R.id.naviTitle);
		
		try {
			// Reads an int resource id; with no extras the lookup throws NullPointerException and
			// the title is left empty.
			typeString = getString(getIntent().getExtras().getInt("title"));
		}
		catch (NullPointerException npe) {
			typeString = "";
		}
		
		naviTitle.setText(typeString);

		leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_anim);
		leftInMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_menu_anim);
		leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_anim);
		leftOutMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_menu_anim);
		
		// Only the opening animations keep their end position, so the content stays shifted while
		// the menu is open and moves back once the closing animation ends.
		leftInAnim.setFillAfter(true);
		leftInMenuAnim.setFillAfter(true);
		
		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		contentLayout = (RelativeLayout)findViewById(R.id.contentLayout);
		
		// Only the content animations have end listeners, and both call afterMenuAnimation; the
		// menu view's animations run alongside them and report nothing.
		leftInAnim.setAnimationListener(new Animation.AnimationListener() {
			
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
		
		leftOutAnim.setAnimationListener(new Animation.AnimationListener() {
			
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
		
		menuButton = (ImageButton)findViewById(R.id.leftButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isAnimating) {
					
					if (menuView == null) {
						menuView = new MenuView(getBaseContext());
						menuView.currentActivity = SimpleListActivity.this;
						mainLayout.addView(menuView);
						
						try {
							// Marks the current screen in the menu; a null or unknown type leaves
							// nothing selected, because any exception is ignored.
							String type = getIntent().getStringExtra("type");
							if (type.equals("setting"))
						 		menuView.setSelectedItem(MenuView.SelectedMenu.SETTING);
						 	else if (type.equals("terms"))
						 		menuView.setSelectedItem(MenuView.SelectedMenu.TERMS);
						 	else if (type.equals("help"))
						 		menuView.setSelectedItem(MenuView.SelectedMenu.HELP);
						}
						catch (Exception e) { }
						
						closeMenu = (ImageButton)findViewById(R.id.menuClose);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)closeMenu.getLayoutParams();
						// The close button width is 17% of the screen: on a 1080 px screen, 183.6
						// is cut to 183 px.
						params.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.17);
						closeMenu.setLayoutParams(params);
						
						closeMenu.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Ignored while a slide is running; otherwise plays both closing
								// animations, and the end of leftOutAnim hides the menu.
								if (!isAnimating) {
									menuButton.setSelected(false);
									isAnimating = true;
									menuView.startAnimation(leftOutMenuAnim);
									contentLayout.startAnimation(leftOutAnim);
								}
							}
						});
					}
					
					// Set before the animations start, so repeated taps during the slide are
					// ignored.
					isAnimating = true;
					menuButton.setSelected(true);
					menuView.setVisibility(View.VISIBLE);
					menuView.startAnimation(leftInMenuAnim);
					contentLayout.startAnimation(leftInAnim);
				}
			}
		});
		
		ImageButton reportButton = (ImageButton)findViewById(R.id.rightButton);
		reportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			
				// Subject prefix used when no one is logged in. When login info exists, it is
				// replaced by the English name in brackets, and the user code is added to the
				// body.
				String username = "[비회원]";
				String usercode = "";
				if (((MainApplication)getApplicationContext()).getLoginInfo() != null) {
					username = "[" + ((MainApplication)getApplicationContext()).getLoginInfo().name_en + "]";
					usercode = "Usercode : " + ((MainApplication)getApplicationContext()).getLoginInfo().userpk;
				}
				
				// Stays undefined when the package lookup fails.
				String version = "undefined";
				try {
					version = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} 
				
				// The leading blank lines leave room for the user's message above the separator
				// and the device details.
				String defaultText = 
						"\n" +
						"\n" +
						"\n" +
						"-----------------------------\n" +
						"(아래 내용을 지우거나 수정하지 말아주세요)\n" +
						"App Version :" + version + "\n" +
						"Device : " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
						"OS : " + Build.VERSION.RELEASE + "\n" +
						usercode;
				
				final String mailToURL = "mailto:feedback@support.example";
				Uri uri = Uri.parse(mailToURL);

				// SENDTO with a mailto URI offers only apps that handle email addresses.
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra(Intent.EXTRA_TEXT, defaultText);
				it.putExtra(Intent.EXTRA_SUBJECT, username + " 문의 및 피드백");
				startActivity(it);
			}
		});
		
		// The feedback button is shown only when the title is the help menu string.
		if (getIntent().getExtras().getInt("title") == R.string.menu_help) {
			reportButton.setVisibility(View.VISIBLE);
		}
		
		listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(listListener);
		
		// Selects how mList is filled: settings and terms rows are added at once, while help rows
		// arrive later through requestList and reloadHandler.
		final String type = getIntent().getStringExtra("type");
		
		mList = new ArrayList<SimpleList>();
		// mList is shared with the adapter, so adding to it and calling notifyDataSetChanged
		// updates the rows.
		mAdapter = new SimpleAdapter(this, R.layout.simple_item_row, mList);
		listView.setAdapter(mAdapter);
		
		if (type.equals("setting")) {
			
			SimpleList item = new SimpleList();
			// Settings rows carry type setting, which gives them the tag 'title:setting:null', so
			// the tap listener dispatches on the title.
			item.type = "setting";
			item.title = getString(R.string.setting_Personal);
			mList.add(item);
			
			// The row for the notifications branch in listListener, which nothing else reaches.
			SimpleList item2 = new SimpleList();
			item2.type = "setting";
			item2.title = getString(R.string.setting_notifications);
			mList.add(item2);
			SimpleList item1 = new SimpleList();
			item1.type = "setting";
			item1.title = getString(R.string.setting_sign_out);
			mList.add(item1);
			
			mAdapter.notifyDataSetChanged();
		}
		else if (type.equals("terms")) {
			
			SimpleList item = new SimpleList();
			item.title = getString(R.string.terms_terms);
			// Terms rows have no type, so their tag is 'title:path', and a tap opens this path in
			// WebViewActivity.
			item.hiddenValue = "company/terms.json";
			mList.add(item);
			
			SimpleList item1 = new SimpleList();
			item1.title = getString(R.string.terms_privacy);
			item1.hiddenValue = "company/privacy.json";
			mList.add(item1);
			
			mAdapter.notifyDataSetChanged();
		}
		else if (type.equals("help")) {
			// The network request runs off the UI thread; the list stays empty until reloadHandler
			// fills it.
			Thread newThread = new Thread(requestList);
			newThread.start();
		}

	}
	
	public void afterMenuAnimation() {
		// Flips the open state after either slide and re-enables taps; after a close, the menu is
		// set GONE so it takes no touches.
		isMenuOpened = !isMenuOpened;
		isAnimating = false;
		
		if (!isMenuOpened)
			menuView.setVisibility(View.GONE);
	}
	
	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parentView, View view, int position,
				long id) {
			
			// Rows are tagged in SimpleAdapter.getView: tags[0] is the title, and tags[1] is the
			// type or the URL path.
			if (view.getTag() != null) {
				String[] tags = view.getTag().toString().split(":");
				
				// Settings rows are matched by their displayed title against the same string
				// resources used to build them.
				if ("setting".equals(tags[1])) {
					
					if (getString(R.string.setting_Personal).equals(tags[0])) {
						Intent newIntent = new Intent(getBaseContext(),PersonalInfomationActivity.class);
			        		startActivity(newIntent);
					}
					else if (getString(R.string.setting_notifications).equals(tags[0])) {
						Intent newIntent = new Intent(getBaseContext(),NotificationsActivity.class);
			        		startActivity(newIntent);
					}
					else if (getString(R.string.setting_sign_out).equals(tags[0])) {
						AlertDialog.Builder alertDlg = new AlertDialog.Builder(SimpleListActivity.this);
						alertDlg.setTitle(getString(R.string.setting_sign_out));
						alertDlg.setMessage(getString(R.string.alert_sign_out));
						alertDlg.setPositiveButton(getString(R.string.button_confirm),  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
								try {
									// Turns off auto-login and removes the stored ID and password;
									// commit writes at once, before the next screen starts.
									SharedPreferences prefs = getSharedPreferences("userPref", MODE_PRIVATE);
									SharedPreferences.Editor prefEditor = prefs.edit();
									
									try {
										prefEditor.putInt("AutoLogin", MainActivity.NO_AUTO_LOGIN);
										prefEditor.remove("ID");
										prefEditor.remove("Password");
									}
									catch (Exception error) { }
									
									prefEditor.commit();
								}
								catch (Exception e) {

								}
								
								// The sync manager is created before CookieManager is used, as
								// older Android releases require, and then every web cookie is
								// removed.
								CookieSyncManager.createInstance(SimpleListActivity.this);
								CookieManager manager = CookieManager.getInstance();
								manager.removeAllCookie();
								// Ends each login session kept elsewhere in the app, then opens
								// MainActivity with auto-login turned off and closes this screen.
								FacebookLoginActivity.onClickLogout();
								TwitterLoginActivity.logout(getApplicationContext());
								
								((MainApplication)getApplication()).logout();

					    			Intent newIntent = new Intent(getBaseContext(),MainActivity.class);
					    			newIntent.putExtra("is_no_auto_login", true);
					        		startActivity(newIntent);
	
					    			finish();
							}
						});
						alertDlg.setNegativeButton(getString(R.string.button_cancel),  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
	
							}
						});
						alertDlg.show();
					}
				}
				else {
				
					Intent newIntent = new Intent(getBaseContext(), WebViewActivity.class);
					
					// Help rows have the three-part tag 'title:help:idx', so the page title is the
					// question number (position 0 gives Question1) and idx is sent as url.
					// Two-part terms tags give the title and the path, with type set to the text
					// null.
					if (tags.length == 3) {
						newIntent.putExtra("title", "Question" + (position + 1));
						newIntent.putExtra("type",tags[1]);
						newIntent.putExtra("url",tags[2]);
					}
					else {
						newIntent.putExtra("title", tags[0]);
						newIntent.putExtra("type","null");
						newIntent.putExtra("url",tags[1]);
					}
					startActivity(newIntent);
				}
			}
		}
	};
	
	Handler toastMessage = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			// msg.obj must be non-null; the toast is centred and raised 80 px above its default
			// offset.
			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset() - 80);
			toast.show();
			
			return false;
		}
	});

}
