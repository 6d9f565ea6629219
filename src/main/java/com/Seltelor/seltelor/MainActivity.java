/*
 * Launch screen that offers join, sign-in, guest and SNS login, and plays a two-image cross-fading
 * background slideshow. On every start it wipes the "loginInfo" and "Cookie" preferences, then may
 * auto-login from the "userPref" settings, either by email on a worker thread or through the
 * Facebook login activity. SNS results come back in onActivityResult, which fills the shared
 * params list and starts requestSNSLogin on a worker thread; that runnable logs in, or joins and
 * then calls retryLogin. Worker threads report back only through the toastMessage and moveToMain
 * handlers, which run on the main thread.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.Settings;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Slideshow counter kept in the range 1 to 5; the fade listener advances it and picks the
	 * drawable after it.
	 */
	int index;
	AlphaAnimation animation1;
	ImageView bg1, bg2;
	FrameLayout background;

	/**
	 * Request body shared by onActivityResult, requestSNSLogin and retryLogin; it is rebuilt
	 * before each worker thread starts and grows in place during the join steps.
	 */
	JSONParser parser;
	MainApplication application;
	ArrayList<NameValuePair> params;
	/**
	 * Number of retries made by retryLogin; it is set to 0 before the first call.
	 */
	int tryCount;
	boolean autoLoginExcuted;

	/**
	 * Request code checked in onActivityResult for the Google result branch, which reads the
	 * "google_uid" extra.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	private ProgressDialog mConnectionProgressDialog;
	/**
	 * Values stored under the "AutoLogin" key of "userPref"; onCreate acts only on
	 * EMAIL_AUTO_LOGIN and FB_AUTO_LOGIN.
	 */
	public static final int NO_AUTO_LOGIN = 0;
	public static final int EMAIL_AUTO_LOGIN = 1;
	public static final int FB_AUTO_LOGIN = 2;
	public static final int GG_AUTO_LOGIN = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/**
		 * Always start this activity when application run. If user is logged
		 * in, move activity immediately to dischover(main) screen
		 */
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		/**
		 * Log Facebook SDK version
		 */
		Log.i("MainActivity","facebookSdk: " + Settings.getSdkVersion());
		
		parser = new JSONParser(this);
		application = (MainApplication)getApplicationContext();
		
		/**
		 * Initialize data shared-preference
		 */
		SharedPreferences login = getSharedPreferences("loginInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = login.edit();
		// Clearing runs on every launch, so any login info or cookie from an earlier run is gone
		// before a new login starts.
		editor.clear();
		editor.commit();
		SharedPreferences cookie = getSharedPreferences("Cookie", MODE_PRIVATE);
		editor = cookie.edit();
		editor.clear();
		editor.commit();
		// Progress dialog for signing in
	    if (mConnectionProgressDialog == null) mConnectionProgressDialog = new ProgressDialog(this);
	    mConnectionProgressDialog.setMessage("Sign In...");
	    
		/**
		 * Create JOIN Button and set listener
		 */
		Button joinButton = (Button) findViewById(R.id.joinButton);
		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), JoinActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
		});
		
		/**
		 * Create SIGN IN Button and set listener
		 */
		Button signButton = (Button) findViewById(R.id.signButton);
		signButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
		});
		
		/**
		 * Create Guest Button and set listener
		 */
		Button guestButton = (Button) findViewById(R.id.guestButton);
		guestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), DiscoverActivity.class);
				// DiscoverActivity gets "discover" = "list", the same extra moveToMain sends after
				// a login, and this screen finishes so Back leaves the app.
				intent.putExtra("discover", "list");
				startActivity(intent);
				finish();
			}
		});
		
		/**
		 * Create Facebook Login Button and set listener
		 */
		Button facebookButton = (Button) findViewById(R.id.faceButton);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both SNS buttons go through onClickLogin, which always opens
				// FacebookLoginActivity with request code 2.
				onClickLogin(v);
			}
		});
		
		/**
		 * Create Google Plus Login Button and set listener
		 */
		Button googleButton = (Button) findViewById(R.id.googleButton);
		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickLogin(v);
			}
		});
		
		/**
		 *  Slide Show Background
		 */
		index = 1;
		bg1 = (ImageView) findViewById(R.id.bg1);
		bg2 = (ImageView) findViewById(R.id.bg2);
		background = (FrameLayout)findViewById(R.id.background);
		// One fade from opaque to clear over 2400 ms, followed by a 600 ms pause before the next
		// fade, gives a 3-second cycle.
		animation1 = new AlphaAnimation(1, 0);
		animation1.setDuration(2400);
		animation1.setStartOffset(0);
		animation1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
		    	index++;
		    	if (index>5) {
		    		index=1;
		    	}
		    	// The drawable is always one step ahead of index with wraparound, e.g. index 2
		    	// loads bg3_a and index 5 loads bg1_a.
		    	int objectIndex=(index+1)>5?1:(index+1);
		    	// bringToFront moves child 0 to the end of the child list, so the other image
		    	// becomes child 0, gets the next drawable underneath, and the image just moved
		    	// becomes child 1, which fades next.
		    	background.getChildAt(0).bringToFront();
		    	((ImageView) background.getChildAt(0)).setImageResource(getResources().getIdentifier("bg"+objectIndex+"_a", "drawable", "com.Seltelor.seltelor"));
		    	final Handler handler = new Handler();
		    	handler.postDelayed(new Runnable() {
		    	  @Override
		    	  public void run() {
		    	    
		    		  // The same AlphaAnimation object is reused, so its listener runs after every
		    		  // fade and the slideshow loops until the activity goes away.
		    		  background.getChildAt(1).startAnimation(animation1);
		    	  }
		    	}, 600);
		    	
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
		});
		
		bg1.startAnimation(animation1);

		/**
		 * Check auto-Login Settings
		 */
		boolean noAutoLogin = getIntent().getBooleanExtra("is_no_auto_login", false);
		SharedPreferences prefs = getSharedPreferences("userPref", MODE_PRIVATE);
		boolean autoLoginEnabled = prefs.getBoolean("Enabled_AutoLogin", false);
		
	    try {
			if (!noAutoLogin && autoLoginEnabled) {
			    int autoLoginSetting = prefs.getInt("AutoLogin", NO_AUTO_LOGIN); 
			    if (autoLoginSetting == EMAIL_AUTO_LOGIN) {
			    	// The network request cannot run on the main thread, so email login runs in
			    	// requestLogin on a new thread.
			    	Thread newThread = new Thread(requestLogin);
			    	newThread.start();
			    } else if (autoLoginSetting == FB_AUTO_LOGIN) {
			    	// Facebook auto-login reuses the button's click handler, so the result arrives
			    	// in onActivityResult with request code 2.
			    	facebookButton.performClick();
			    }

			}
	    } catch (Exception e) {
	    	//if user is lost autologin info
	    }
	}
	
	/**
	 * Re-reads the "AutoLogin" setting on the worker thread. For the email case it posts the saved
	 * "ID" and "Password" to user/login.json, and it reports back only by sending messages to the
	 * two handlers.
	 */
	private Runnable requestLogin = new Runnable() {
	    public void run() {
	        /** 
	         * proceed login
	         */
	    	SharedPreferences prefs = getSharedPreferences("userPref", MODE_PRIVATE);
	    	
	    	/**
			 * Check auto-Login Settings
			 */

		    int autoLoginSetting = prefs.getInt("AutoLogin", NO_AUTO_LOGIN); 
		    if ( autoLoginSetting == FB_AUTO_LOGIN) {
		    	Intent intnt = new Intent(getApplicationContext(), FacebookLoginActivity.class);
	        	intnt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	startActivityForResult(intnt, 2);
		    } else if (autoLoginSetting == GG_AUTO_LOGIN) {
		    	
		    } else {
		    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		        String resultString;
		        params.add(new BasicNameValuePair("email", prefs.getString("ID", "")));
		        params.add(new BasicNameValuePair("password", prefs.getString("Password", "")));
		        	        
		        resultString = parser.sendRequest("user/login.json", params);

		        try {
		        	JSONObject obj = new JSONObject(resultString);
		        	// Login info is stored before "msg" is checked, so a failed reply is stored
		        	// too. A reply that isn't JSON or lacks a key ends in the catch block with no
		        	// toast.
		        	application.setLoginInfo(obj);
		        	boolean result = obj.getBoolean("msg");
		        	
		    		if (result) {
		            	Message msg = toastMessage.obtainMessage();
		            	// The greeting uses "name_en" when the locale is English and "name_kr"
		            	// otherwise.
		            	msg.obj = getString(R.string.message_login_success)+"\n"+((MainApplication.isLocale("en")) ? obj.getString("name_en"):obj.getString("name_kr"));
		            	toastMessage.sendMessage(msg);
		            	moveToMain.sendMessage(moveToMain.obtainMessage());
	
		    		} else {
		            	Message msg = toastMessage.obtainMessage();
		            	msg.obj = getString(R.string.alert_login_fail);
		            	toastMessage.sendMessage(msg);
		    		}
		
		    	} catch (JSONException e) {
		    		System.out.println(e);
		    	}
		    }
	        
	    }
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so startActivity and finish
	 * run there even when a worker thread sends the message.
	 */
	Handler moveToMain = new Handler(new Handler.Callback() {
		  @Override
		  public boolean handleMessage(Message msg) {
				Intent intent = new Intent(getBaseContext(), DiscoverActivity.class);
				intent.putExtra("discover", "list");
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
				finish();
				return false;
		  }
		});	
	
	/**
	 * Shows msg.obj as a short toast, centered and moved 80 pixels up from the toast's default y
	 * offset; senders must put a non-null object in msg.obj.
	 */
	Handler toastMessage = new Handler(new Handler.Callback() {
		  @Override
		  public boolean handleMessage(Message msg) {
			  Toast t=Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
	        	t.setGravity(Gravity.CENTER, t.getXOffset(), t.getYOffset()-80);
	        	t.show();
				return false;
		  }
		});
	
	/**
	 * Processing about Activity Result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    // The result extras are merged into this activity's own intent, so requestSNSLogin and
	    // retryLogin later read the SNS fields through getIntent().
	    if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
	    	getIntent().putExtras(data.getExtras());
	    	this.params = null;
	    	this.params = new ArrayList<NameValuePair>();
	    	this.params.add(new BasicNameValuePair("googleplus_uid", getIntent().getStringExtra("google_uid")));
	    	this.params.add(new BasicNameValuePair("regist_method", "G"));
	    	
	    	Thread newThread = new Thread(requestSNSLogin);
	    	newThread.start();
	    		    	
	    	return;
	    } else if ( requestCode == 2 && resultCode == RESULT_OK ) {
	    	if ( data != null ) {
	    	getIntent().putExtras(data.getExtras());
	    	this.params = null;
	    	this.params = new ArrayList<NameValuePair>();
	    	this.params.add(new BasicNameValuePair("facebook_uid", getIntent().getStringExtra("facebook_uid")));
	    	this.params.add(new BasicNameValuePair("regist_method", "F"));
	    	
	    	Thread newThread = new Thread(requestSNSLogin);
	    	newThread.start();
	    	}
	    	
	    } else if (resultCode == RESULT_CANCELED) {
		    if (mConnectionProgressDialog.isShowing()) {
		        mConnectionProgressDialog.dismiss();
		    }
		    Message msg = toastMessage.obtainMessage();
		    try {
		    	String[] keys = data.getExtras().keySet().toArray(new String[0]);
		    	
		    	for(String key : keys) {
		    		System.out.println(key);
		    	}
		    msg.obj = data.getExtras().getString("email")+"\n"+getString(R.string.alert_sns_login_fail);
		    } catch (Exception e) {
		    msg.obj = getString(R.string.alert_sns_login_fail);
		    }
		    toastMessage.sendMessage(msg);
		}
	}
	
	 /**
	  * Posts params to user/login.json. On success it saves login info and Facebook auto-login
	  * settings and moves to DiscoverActivity; otherwise it runs the join steps in the labeled
	  * block. The dialog is dismissed at the end on every path.
	  */
	 private Runnable requestSNSLogin = new Runnable() {
		    public void run() {
		        /** 
		         * proceed login
		         */
		    	String resultString = parser.sendRequest("user/login.json", params);		        	        
		        	        
		        try {
		        	JSONObject infoData = new JSONObject(resultString);
		        	boolean result = infoData.getBoolean("msg");
		        	
		    		if (result) {
		    			application.setLoginInfo(infoData);
		            	Message msg = toastMessage.obtainMessage();
		            	msg.obj = getString(R.string.message_login_success)+"\n"+application.getLoginInfo().name_en;
		            	toastMessage.sendMessage(msg);
		            	SharedPreferences prefs =  getSharedPreferences("userPref", MODE_PRIVATE);
		            	// The publish setting is stored per user under "facebook_publish" plus the
		            	// server's "userpk"; it is set to 2 only when no nonzero value is stored.
		            	int facebook_auth = prefs.getInt("facebook_publish"+infoData.getString("userpk"), 0);
		            	SharedPreferences.Editor editor = prefs.edit();
		            	editor.putBoolean("Enabled_AutoLogin",true);
		    			// This branch always records FB_AUTO_LOGIN and the "facebook_uid" extra,
		    			// whether params held a Facebook or a Google uid.
		    			editor.putInt("AutoLogin",FB_AUTO_LOGIN);
		    			editor.putString("ID", getIntent().getStringExtra("facebook_uid"));
		            	if (facebook_auth==0) editor.putInt("facebook_publish"+infoData.getString("userpk"), 2);
		            	editor.commit();
		            	moveToMain.sendMessage(moveToMain.obtainMessage());
	
		    		} else joinSequence: {
		    			//Join Sequence
		    			params.add(new BasicNameValuePair("join_type", "facebook"));
		    			
		    			//facebook uid
		    			if ((getIntent().getStringExtra("facebook_uid")!=null)&&(getIntent().getStringExtra("facebook_uid").length()>=1)) {
			    			// The Facebook uid is sent as the join password; if any required extra
			    			// is null or empty, a toast is shown and break joinSequence skips the
			    			// join request.
			    			params.add(new BasicNameValuePair("password", getIntent().getStringExtra("facebook_uid")));
		    			} else {
		    				Message msg = toastMessage.obtainMessage();
				            msg.obj="페이스북 유저 고유번호를 가져오지 못했습니다";
				            toastMessage.sendMessage(msg);
				            break joinSequence;
		    			}
			    			
		    			if ((getIntent().hasExtra("email"))&&(getIntent().getStringExtra("email")!=null)&&(getIntent().getStringExtra("email").length()>=1)) {
			    			params.add(new BasicNameValuePair("email", getIntent().getStringExtra("email")));
		    			} else {
		    				Message msg = toastMessage.obtainMessage();
				            msg.obj="유저 이메일을 가져오지 못했습니다";
				            toastMessage.sendMessage(msg);
				            break joinSequence;
		    			}
		    			
		    			//screen name
		    			if ((getIntent().getStringExtra("screen_name")!=null)&&(getIntent().getStringExtra("screen_name").length()>=1)) {
			    			params.add(new BasicNameValuePair("screenName", getIntent().getStringExtra("screen_name")));
		    			} else {
		    				Message msg = toastMessage.obtainMessage();
				            msg.obj="사용자 이름(URL)을 가져오지 못했습니다";
				            toastMessage.sendMessage(msg);
				            break joinSequence;
		    			}
			    			
		    			
		    			//name
		    			if ((getIntent().getStringExtra("username")!=null)&&(getIntent().getStringExtra("username").length()>=1)) {
		    			// The one "username" extra fills both name_en and name_kr.
		    			params.add(new BasicNameValuePair("name_en", getIntent().getStringExtra("username")));
		    			params.add(new BasicNameValuePair("name_kr", getIntent().getStringExtra("username")));
		    			} else {
		    				Message msg = toastMessage.obtainMessage();
				            msg.obj="이름을 가져오지 못했습니다";
				            toastMessage.sendMessage(msg);
				            break joinSequence;
		    			}
		    			
		    			//profile picture
		    			if ((getIntent().getStringExtra("sns_picture_src")!=null)&&(getIntent().getStringExtra("sns_picture_src").length()>=1)) {
		    			params.add(new BasicNameValuePair("sns_picture_src", getIntent().getStringExtra("sns_picture_src")));
		    			} else {
		    				Message msg = toastMessage.obtainMessage();
				            msg.obj="사용자 프로필 이미지를 가져오지 못했습니다";
				            toastMessage.sendMessage(msg);
				            break joinSequence;
		    			}
		    			//send data to server
		    			String joinResult = parser.sendRequest("user/join.json",params);
		    			JSONObject joinResultData;
		    			try {
		    				joinResultData = new JSONObject(joinResult);
		    				// Here "msg" is compared as the string "true", while the login replies
		    				// read it with getBoolean.
		    				if (joinResultData.getString("msg").equals("true")) {
		    					params=null;
		    					params= new ArrayList<NameValuePair>();
				    			params.add(new BasicNameValuePair("facebook_uid", getIntent().getStringExtra("facebook_uid")));
				    			params.add(new BasicNameValuePair("regist_method", "F"));
				    	    	// A successful join rebuilds params with only the uid and
				    	    	// "regist_method" "F", then logs in through retryLogin on this
				    	    	// same worker thread.
				    	    	tryCount =0;
				    	        retryLogin();

		    				} else {
		    					// Matching "uplicate" accepts both "Duplicate" and "duplicate" in
		    					// the server's reason text.
		    					if (joinResultData.getString("reason").contains("uplicate")) {
		    					Message msg = toastMessage.obtainMessage();
					            msg.obj=getIntent().getStringExtra("email")+"\n\n"+getString(R.string.alert_join_duplicated_mail);
					            toastMessage.sendMessage(msg);
		    					} else {
		    					Message msg = toastMessage.obtainMessage();
					            msg.obj="Some Error was Occured from\nSNS Sign up.\nPlease try again.";
					            toastMessage.sendMessage(msg);
		    					}
		    				}
		    			} catch (JSONException e) {
				    		System.out.println(e);
				    		Message msg = toastMessage.obtainMessage();
				            msg.obj="Some Error was Occured from\nSNS Sign up.\nPlease try again.";
				            toastMessage.sendMessage(msg);
		    			}
		    		}
		
		    	} catch (JSONException e) {
		    		System.out.println("failed : (\n)"+resultString);
		    	}
		    	try {
		    	mConnectionProgressDialog.dismiss();
		    	} catch (Exception e) {}
		    }
		};
	

	/**
	 * saveInstanceState(Bundle outState) for Session management;
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the active Facebook session in the bundle so it can be restored after the
		// activity is recreated.
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}
	
	
	/**
	 * onClickLogin(View) for sign in by SNS; starts the facebook login
	 */
	private void onClickLogin(View view) {
        	// The view argument is ignored, so both SNS buttons start the same Facebook flow.
        	Intent intnt = new Intent(getApplicationContext(), FacebookLoginActivity.class);
        	intnt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	startActivityForResult(intnt, 2);
	}
	
	/**
	 * Called on the requestSNSLogin worker thread after a join. It posts params to user/login.json
	 * and calls itself again when "msg" is false, until tryCount passes 5. Starting from 0, that
	 * is at most 7 requests before "Network Error" is shown.
	 */
	private void retryLogin() {
		/** 
         * proceed login
         */
		String finalResultString = parser.sendRequest("user/login.json", params);		        	        

		try {
			JSONObject finalResult = new JSONObject(finalResultString);
		boolean result = finalResult.getBoolean("msg");
    	
		// The success path saves the same settings as requestSNSLogin, including the per-user
		// publish default of 2.
		if (result) {
			application.setLoginInfo(finalResult);
        	
			SharedPreferences prefs =  getSharedPreferences("userPref", MODE_PRIVATE);
        	int facebook_auth = prefs.getInt("facebook_publish"+finalResult.getString("userpk"), 0);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean("Enabled_AutoLogin",true);
			editor.putInt("AutoLogin",FB_AUTO_LOGIN);
			editor.putString("ID", getIntent().getStringExtra("facebook_uid"));
        	if (facebook_auth==0) editor.putInt("facebook_publish"+finalResult.getString("userpk"), 2);
        	editor.commit();
			
        	Message msg = toastMessage.obtainMessage();
        	msg.obj = getString(R.string.message_login_success)+"\n"+application.getLoginInfo().name_en;
        	toastMessage.sendMessage(msg);
        	moveToMain.sendMessage(moveToMain.obtainMessage());
		} else {
			// Worked example: requests are made with tryCount 0 through 6; after the seventh
			// failure, 6 > 5 holds and the retries stop.
			if (tryCount>5) {
				Message msg = toastMessage.obtainMessage();
				msg.obj="Network Error";
				toastMessage.sendMessage(msg);
			} else {
				tryCount++;
				retryLogin();
			}
		}
			
		} catch (JSONException e) {
		}
	}

}
