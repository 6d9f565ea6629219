/*
 * Shows the company's contact details and the app version on an about screen, and runs a slide-in
 * side menu. onCreate loads the four menu animations, wires the menu button, then starts a worker
 * thread running requestInfo. requestInfo fetches "company/about.json" through parser and passes
 * the raw response string to the drawView handler on the main thread. drawView parses the
 * response, fills the text views, stores each link in its button's tag and attaches click
 * listeners that read that tag back. The menu state lives in isMenuOpened and isAnimating, which
 * the menu listeners and afterMenuAnimation change together.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Seltelor.seltelor.utilities.SeltelorShare;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity{
	/**
	 * Built in onCreate with this activity; the fetch thread is started at the end of onCreate,
	 * after this is set.
	 */
	JSONParser parser;
	RelativeLayout mainLayout,contentLayout;
	/**
	 * isMenuOpened flips once per finished content slide; isAnimating rejects menu taps while a
	 * slide is running.
	 */
	boolean isMenuOpened, isAnimating;
	ImageButton closeMenu;
	/**
	 * Created on the first menu tap, so it is null until then.
	 */
	MenuView menuView;
	//Animations
	private Animation leftOutMenuAnim, leftInMenuAnim, leftOutAnim, leftInAnim;
	private ImageView menuButton;
	
	/**
	 * Runs on a worker thread, so it touches no views; the response string goes to drawView, which
	 * handles it on the main thread.
	 */
	private Runnable requestInfo = new Runnable() {
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			String resultString = parser.sendRequest("company/about.json",params);
			Message msg = drawView.obtainMessage();
			msg.obj = resultString;
			drawView.sendMessage(msg);
		}
	};
	
	Handler drawView = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			try {
				// If the response is not a JSON object, or any of the five keys is missing, the
				// JSONException skips all remaining setup, so the buttons get no tags or
				// listeners.
				JSONObject result = new JSONObject(msg.obj.toString());
				Button webButton = (Button) findViewById(R.id.webButton);
				Button telButton = (Button) findViewById(R.id.telButton);
				Button mailButton = (Button) findViewById(R.id.mailButton);
				ImageButton fbButton = (ImageButton) findViewById(R.id.fbButton);
				ImageButton twButton = (ImageButton) findViewById(R.id.twButton);
				Button shareButton = (Button) findViewById(R.id.shareButton);
				TextView webText = (TextView)findViewById(R.id.webText);
				TextView telText = (TextView)findViewById(R.id.telText);
				TextView mailText = (TextView)findViewById(R.id.mailText);
				TextView fbText = (TextView)findViewById(R.id.fbText);
				TextView twText = (TextView)findViewById(R.id.twText);
				TextView verText = (TextView)findViewById(R.id.versionText);
				
				webText.setText(result.getString("url"));
				telText.setText(result.getString("tel"));
				mailText.setText(result.getString("email"));
				fbText.setText(result.getString("facebook"));
				twText.setText(result.getString("twitter"));
				
				shareButton.setText(Html.fromHtml(getResources().getString(R.string.about_share)));
				
				// The tags carry the values to the listeners below and to moveToWebpage, which
				// read them back with getTag().toString().
				webButton.setTag(result.getString("url"));
				telButton.setTag(result.getString("tel"));
				mailButton.setTag(result.getString("email"));
				fbButton.setTag(result.getString("facebook"));
				twButton.setTag(result.getString("twitter"));
				
				telButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_DIAL opens the dialer with the number filled in and leaves
						// placing the call to the user.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + v.getTag().toString()));
						startActivity(intent);
					}
				});
				
				mailButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("mailto:" + v.getTag().toString());
						Intent it = new Intent(Intent.ACTION_SENDTO, uri);
						startActivity(it);
					}
				});
				
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SeltelorShare.sendShareString(getBaseContext(), "Example Gallery", "http://www.gallery-app.example/");
					}
				});
				
				webButton.setOnClickListener(moveToWebpage);
				fbButton.setOnClickListener(moveToWebpage);
				twButton.setOnClickListener(moveToWebpage);
				
				// A NameNotFoundException leaves the version text as the layout set it.
				try {
					verText.setText(getBaseContext().getPackageManager()
							.getPackageInfo(getBaseContext().getPackageName(), 0).versionName);
				} catch (PackageManager.NameNotFoundException e) {}
			} catch (JSONException e) {
				System.out.println(e.toString());
			}
			return false;
		}
	});
		
	/**
	 * Shared by the web, Facebook and Twitter buttons; opens WebViewActivity with the tagged
	 * address as "url" and "direct" as "type".
	 */
	View.OnClickListener moveToWebpage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
			intent.putExtra("url", v.getTag().toString());
			intent.putExtra("type", "direct");
			startActivity(intent);
		}};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		parser = new JSONParser(AboutActivity.this);
		leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_anim);
		leftInMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_menu_anim);
		leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_anim);
		leftOutMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_menu_anim);
		// Only the two opening animations keep their end state, so menu and content stay slid over
		// once open; after a closing slide afterMenuAnimation hides the menu.
		leftInAnim.setFillAfter(true);
		leftInMenuAnim.setFillAfter(true);
		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		contentLayout = (RelativeLayout)findViewById(R.id.contentLayout);
		// Only the content-layout animations report their end, so each open or close calls
		// afterMenuAnimation once rather than twice.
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
		menuButton = (ImageButton) findViewById(R.id.leftButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The first tap builds the menu, adds it to mainLayout, marks ABOUT as selected
				// and sizes the close button to 17% of screen width, e.g. 1080 px gives 183 px
				// after the int cast truncates 183.6.
				if(!isAnimating){
					if(menuView == null){
						menuView = new MenuView(getBaseContext());
						menuView.currentActivity = AboutActivity.this;
						mainLayout.addView(menuView);
						menuView.setSelectedItem(MenuView.SelectedMenu.ABOUT);
						closeMenu = (ImageButton)findViewById(R.id.menuClose);
						RelativeLayout.LayoutParams closeParam = (RelativeLayout.LayoutParams)closeMenu.getLayoutParams();
						closeParam.width = (int)(getResources().getDisplayMetrics().widthPixels*0.17);
						closeMenu.setLayoutParams(closeParam);
						closeMenu.setOnClickListener(new View.OnClickListener(){
							@Override public void onClick(View v) {
								if(!isAnimating){
									menuButton.setSelected(false);
									isAnimating = true;
									menuView.startAnimation(leftOutMenuAnim);
									contentLayout.startAnimation(leftOutAnim);
								}
							}});
					}
					// Runs on every accepted tap, after the one-time setup above.
					isAnimating = true;
					menuButton.setSelected(true);
					menuView.setVisibility(View.VISIBLE);
					menuView.startAnimation(leftInMenuAnim);
					contentLayout.startAnimation(leftInAnim);
				}
			}});
		
		// The fetch starts last, so parser is already set when requestInfo runs.
		Thread newThread = new Thread(requestInfo);
		newThread.start();
	}
	
	/**
	 * Flips the open state and clears isAnimating; after a close, GONE also stops the menu from
	 * taking space or touches.
	 */
	public void afterMenuAnimation() {
		isMenuOpened = !isMenuOpened;
		isAnimating = false;
		if(!isMenuOpened)
			menuView.setVisibility(View.GONE);
	}
}
