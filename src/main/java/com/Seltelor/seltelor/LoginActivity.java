/*
 * Runs the sign-in screen, which offers email and password login and, when the launching intent
 * asks for it, Facebook login with automatic sign-up. Button clicks and activity results start
 * background threads that post to the server through JSONParser, and those threads report back
 * only through the Handler fields, which update the views, show toasts or open the next screen on
 * the main thread. Email login reads the text fields directly. SNS login instead reads the shared
 * params list and the extras merged into getIntent(), so those must be set before its thread
 * starts. A successful login saves auto-login settings in the "userPref" preferences.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	EditText mailField, passField;
	TextView logText;
	JSONParser parser;
	MainApplication application;
	/**
	 * Set in onCreate from the "showSNS" extra. When true, the Facebook layout is shown and the
	 * sign-up button passes this intent's extras on to JoinActivity.
	 */
	boolean showSNSJoin;
	
	private ProgressDialog mConnectionProgressDialog;
	
	/**
	 * These values are saved under the "AutoLogin" preference key. FB_AUTO_LOGIN is also the
	 * request code used when FacebookLoginActivity is started for a result.
	 */
	public static final int NO_AUTO_LOGIN = 0;
	public static final int EMAIL_AUTO_LOGIN = 1;
	public static final int FB_AUTO_LOGIN = 2;
	public static final int GG_AUTO_LOGIN = 3;
	
	private int currentStatus;
	/**
	 * A RESULT_OK reply with this request code takes the Google path in onActivityResult, which
	 * logs in with the "google_uid" extra.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * Runs on a worker thread after onActivityResult has filled params with the SNS uid and
	 * regist_method. It first tries to log in with those params. If the server refuses, it signs
	 * the user up from the intent extras and then logs in again through retryLogin.
	 */
	private Runnable requestSNSLogin = new Runnable() {
		@Override
		public void run() {
			String resultString = parser.sendRequest("user/login.json", params);
			try {
				JSONObject infoData = new JSONObject(resultString);
				
				if (infoData.getBoolean("msg")) {
					application.setLoginInfo(infoData);
					Message msg = toastMessage.obtainMessage();
					msg.obj = getString(R.string.message_login_success) + "\n" + application.getLoginInfo().name_en;
					toastMessage.sendMessage(msg);
					
					//Move to Main
					 SharedPreferences prefs = getSharedPreferences("userPref", MODE_PRIVATE);
					 // The per-user "facebook_publish" flag defaults to 0. Only a 0 is replaced
					 // with 2, so any value the user has already stored is kept.
					 int fbPublish = prefs.getInt("facebook_publish" + infoData.getString("userpk"), 0);
					 	
					 SharedPreferences.Editor editor = prefs.edit();
					 editor.putBoolean("Enabled_AutoLogin",true);
					 editor.putInt("AutoLogin", FB_AUTO_LOGIN);
					 // Auto-login for Facebook stores the Facebook uid as "ID" and no password.
					 editor.putString("ID", getIntent().getStringExtra("facebook_uid"));
					 if(fbPublish == 0){
						 editor.putInt("facebook_publish" + infoData.getString("userpk"), 2);
					 }
					 editor.commit();
					moveToMain.sendMessage(moveToMain.obtainMessage());
				} else {
					// The login was refused, so the same params list is extended into a sign-up
					// request. It keeps the uid and regist_method pairs it already holds.
					params.add(new BasicNameValuePair("join_type", "facebook"));
					
					// Each nested check needs one more extra to be non-null and non-empty, in this
					// order: uid, email, screen name, username, picture. The first one missing
					// stops the sign-up and shows its own fixed toast, so user/join.json is sent
					// only when all five are present.
					if(getIntent().getStringExtra("facebook_uid") != null && getIntent().getStringExtra("facebook_uid").length() >= 1){
						params.add(new BasicNameValuePair("password",getIntent().getStringExtra("facebook_uid")));
						if(getIntent().hasExtra("email") && getIntent().getStringExtra("email") != null && getIntent().getStringExtra("email").length() >= 1){
							params.add(new BasicNameValuePair("email",getIntent().getStringExtra("email")));
							if(getIntent().getStringExtra("screen_name") != null && getIntent().getStringExtra("screen_name").length() >= 1){
								params.add(new BasicNameValuePair("screenName",getIntent().getStringExtra("screen_name")));
								if(getIntent().getStringExtra("username") != null && getIntent().getStringExtra("username").length() >= 1){
									params.add(new BasicNameValuePair("name_en",getIntent().getStringExtra("username")));
									params.add(new BasicNameValuePair("name_kr",getIntent().getStringExtra("username")));
									if(getIntent().getStringExtra("sns_picture_src") != null && getIntent().getStringExtra("sns_picture_src").length() >= 1){
										params.add(new BasicNameValuePair("sns_picture_src",getIntent().getStringExtra("sns_picture_src")));
										String joinResult = parser.sendRequest("user/join.json", params) ;
										try {
											JSONObject joinResultData = new JSONObject(joinResult);
											// Here the join reply's "msg" is read as a string and
											// must equal "true". The login replies instead read it
											// as a boolean.
											if(joinResultData.getString("msg").equals("true")) {
												// After a successful join, params is rebuilt with
												// only the uid and "F", so the login retry does not
												// resend the sign-up fields.
												params = null;
												params = new ArrayList<NameValuePair>();
												params.add(new BasicNameValuePair("facebook_uid",getIntent().getStringExtra("facebook_uid")));
												params.add(new BasicNameValuePair("regist_method", "F"));
												
												tryCount = 0;
												retryLogin();
											} else {
												// A reason containing "uplicate" matches both
												// "Duplicate" and "duplicate". For that case the
												// toast names the email already in use.
												if(joinResultData.getString("reason").contains("uplicate")){
													Message msg = toastMessage.obtainMessage();
													msg.obj = getIntent().getStringExtra("email") + "\n\n" + getString(R.string.alert_join_duplicated_mail);
													toastMessage.sendMessage(msg);
												} else {
													Message msg = toastMessage.obtainMessage();
													msg.obj = "Some Error was Occured from\nSNS Sign up.\n" + "Please try again.";
													toastMessage.sendMessage(msg);
												}
											}
										} catch (JSONException e) {
											System.out.println(e);
											Message msg = toastMessage.obtainMessage();
											msg.obj = "Some Error was Occured from\nSNS Sign up.\n" + "Please try again.";
											toastMessage.sendMessage(msg);
										}
									} else {
										Message msg = toastMessage.obtainMessage();
										msg.obj = "사용자 프로필 이미지를 가져오지 못했습니다";
										toastMessage.sendMessage(msg);
									}
								} else {
									Message msg = toastMessage.obtainMessage();
									msg.obj = "이름을 가져오지 못했습니다";
									toastMessage.sendMessage(msg);
								}
							} else {
								Message msg = toastMessage.obtainMessage();
								msg.obj = "사용자 이름(URL)을 가져오지 못했습니다";
								toastMessage.sendMessage(msg);
							}
						} else {
							Message msg = toastMessage.obtainMessage();
							msg.obj = "유저 이메일을 가져오지 못했습니다";
							toastMessage.sendMessage(msg);
						}
					} else {
						Message msg = toastMessage.obtainMessage();
						msg.obj = "페이스북 유저 고유번호를 가져오지 못했습니다";
						toastMessage.sendMessage(msg);
					}
				}
			} catch (JSONException e) {
				// An unparsable login reply only prints here, so no toast or handler message is
				// sent.
				System.out.println("failed : (\n)" + resultString);
			}
		}
	};
	/**
	 * Counts failed login attempts in retryLogin. It is reset to 0 just before the first retry.
	 */
	int tryCount;
	/**
	 * Shared request parameters for the SNS login. onActivityResult replaces this list before
	 * starting the requestSNSLogin thread, and the join path adds to it or replaces it.
	 */
	ArrayList<NameValuePair> params;
	
	/**
	 * Email login, run on the thread started by the submit button. Every exit sends a message to
	 * one of the handlers.
	 */
	private Runnable requestLogin = new Runnable() {
		
		@Override
		public void run() {

			// Both fields need at least 4 characters. For example "abc" is rejected before any
			// request is made, while "abcd" is sent.
			if(mailField.getText().toString().length() < 4) {
				Message msg = toastMessage.obtainMessage();
				msg.obj = getString(R.string.alert_no_mail);
				toastMessage.sendMessage(msg);
				return;
			} else if(passField.getText().toString().length() < 4) {
				Message msg = toastMessage.obtainMessage();
				msg.obj = getString(R.string.alert_no_password);
				toastMessage.sendMessage(msg);
				return;
			}
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", mailField.getText().toString()));
			params.add(new BasicNameValuePair("password", passField.getText().toString()));
			String resultString = parser.sendRequest("user/login.json", params);
			
			try {
				JSONObject obj = new JSONObject(resultString);
				System.out.println(resultString);
				// The reply is handed to the application before "msg" is checked, so it is stored
				// on failure as well as on success.
				application.setLoginInfo(obj);
				boolean result = obj.getBoolean("msg");
				if(result)
				{
					 SharedPreferences prefs = getSharedPreferences("userPref", MODE_PRIVATE);
					 
					 SharedPreferences.Editor editor = prefs.edit();
					 
					 // The auto-login checkbox is an ImageButton whose selected state acts as the
					 // check mark. onCreate selects it by default.
					 ImageButton box = (ImageButton) findViewById(R.id.auto_check);
					 if ( box.isSelected()) { 
						 editor.putInt("AutoLogin", EMAIL_AUTO_LOGIN);
						 editor.putBoolean("Enabled_AutoLogin",true);
						 editor.putString("ID", mailField.getText().toString());
						 editor.putString("Password", passField.getText().toString());
					 } else {
						 try{
						 editor.putInt("AutoLogin", NO_AUTO_LOGIN);
						 editor.putBoolean("Enabled_AutoLogin",false);
						 editor.remove("ID");
						 editor.remove("Password");
						 } catch(Exception e){
							 
						 }
					 }
					 editor.commit();
					Message msg = toastMessage.obtainMessage();
					msg.obj = getString(R.string.message_login_success) + "\n" +
							obj.getString(MainApplication.isLocale("en")?"name_en":"name_kr");
					toastMessage.sendMessage(msg);

					moveToMain.sendMessage(moveToMain.obtainMessage());
				}
				else
				{
					String reason = obj.getString("reason");
					
					// Only the reason "L002" opens ConfirmationActivity. Every other refusal shows
					// the generic failure text under the fields.
					if(reason.equals("L002")){
						moveToConfirm.sendEmptyMessage(0);
					}else{
						Message msg = logChange.obtainMessage();
						msg.obj = getString(R.string.alert_login_fail);
						logChange.sendMessage(msg);
					}

				}
			} catch (JSONException e) {
				System.out.println(e);
				// No answer that can be read: say so, and logChange enables the button again.
				Message msg = logChange.obtainMessage();
				msg.obj = getString(R.string.alert_error);
				logChange.sendMessage(msg);
			}
		}
	};
	
	
	
	/**
	 * Handlers built while the activity is constructed use the main looper, so worker threads post
	 * to them instead of touching views themselves. This one shows msg.obj as text in logText and
	 * re-enables the submit button.
	 */
	Handler logChange = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			logText.setText(msg.obj.toString());
			Button button = (Button) findViewById(R.id.submitButton);
			button.setEnabled(true);
			
			return false;
		}
	});
	/**
	 * Passes the typed email and password on to ConfirmationActivity and closes this screen.
	 */
	Handler moveToConfirm = new Handler(new Handler.Callback()
	{
		
		@Override
		public boolean handleMessage(Message msg) {
			Intent intent = new Intent(getBaseContext(),
	                ConfirmationActivity.class);
			intent.putExtra("email", mailField.getText().toString());
			intent.putExtra("password", passField.getText().toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return false;
		}
		
	});
	/**
	 * Goes to the discover list after a login, unless the caller asked with "finish_after_login"
	 * to simply return to it.
	 */
	Handler moveToMain = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (getIntent().hasExtra("finish_after_login")) {
				finish();
			} else {
				Intent intent = new Intent(getBaseContext(),
		                DiscoverActivity.class);
				intent.putExtra("discover", "list");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}

			return false;
		}
	});
	/**
	 * Shows msg.obj as a toast and re-enables the submit button. The email login's length checks
	 * and the SNS failure paths both end here.
	 */
	Handler toastMessage = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			Button button = (Button) findViewById(R.id.submitButton);
			button.setEnabled(true);
			
			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
			// Shifts the centred toast 80 pixels up from its default offset.
			toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset() - 80);
			toast.show();
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		parser = new JSONParser(this);
		application = (MainApplication) this.getApplicationContext();
		
		mailField = (EditText) findViewById(R.id.mailText);
		passField = (EditText) findViewById(R.id.passText);

		passField.setTypeface(Typeface.SANS_SERIF);
		passField.setTransformationMethod(new PasswordTransformationMethod());
		// Pressing Enter in the password field clicks the submit button, so the keyboard follows
		// the same disable-then-thread path as a tap.
		passField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
				        keyCode == KeyEvent.KEYCODE_ENTER) {
					Button button = (Button) findViewById(R.id.submitButton);
					button.performClick();
					return true;
				} else {
					return false;
				}
			}
		});
		
		
		logText = (TextView) findViewById(R.id.logLabel);
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.setMessage("Sign In...");
		
		ImageButton box = (ImageButton) findViewById(R.id.auto_check);
		box.setSelected(true);
		box.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v){
				v.setSelected(!v.isSelected());
			}
		});

		Button forgot = (Button)findViewById(R.id.forgotButton);
		// The button label is an HTML string resource, so it is parsed with Html.fromHtml before
		// being shown.
		forgot.setText(Html.fromHtml(getString(R.string.button_login_forgot)));
		forgot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(),
		                FindPasswordActivity.class);
				// NO_HISTORY keeps the password screen off the back stack after the user leaves
				// it. The typed email is passed along to prefill it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("email", mailField.getText().toString());
				startActivity(intent);
			}
			
		});
		
		Button button = (Button) findViewById(R.id.submitButton);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				logText.setText("");
				// Disabling stops a second thread from starting while a request is pending. The
				// button is enabled again only by logChange or toastMessage. moveToMain and
				// moveToConfirm close the activity instead.
				v.setEnabled(false);
				
				Thread newThread = new Thread(requestLogin);
				newThread.start();
			}
		});
		
		
		
		ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		
		Button joinButton = (Button) findViewById(R.id.sign_up_button);
		joinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(),
		                JoinActivity.class);
				if(showSNSJoin) { 		// when SNS activated
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);
				finish();
			}
		});
		
		// Facebook login layout, shown only when SNS join is requested
		showSNSJoin = false;
		try {
		// The extra defaults to false, so the Facebook layout stays hidden unless the caller asks
		// for it.
		showSNSJoin = getIntent().getBooleanExtra("showSNS", false);
			if(showSNSJoin){
				RelativeLayout faceLayout = (RelativeLayout) findViewById(R.id.faceLayout);
				ImageView divider = (ImageView) findViewById(R.id.divider);
				
				faceLayout.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);

				Button faceButton = (Button)findViewById(R.id.faceButton); 
				faceButton.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) { 
						onClickLogin(v); 
					}
		    	});
			}
		} catch( Exception e ){
			
		}
		
	}
	
	
	/**
	 * Logs out of any earlier Facebook session before opening FacebookLoginActivity. Its result
	 * comes back to onActivityResult with the FB_AUTO_LOGIN request code.
	 */
	private void onClickLogin(View v){
		currentStatus = FB_AUTO_LOGIN;
		FacebookLoginActivity.onClickLogout();
		Intent intnt = new Intent(getApplicationContext(), FacebookLoginActivity.class);
	    intnt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivityForResult(intnt,FB_AUTO_LOGIN);
	}
	
			
	/**
	 * SNS results are merged into this activity's own intent because requestSNSLogin and
	 * retryLogin read the uid, email and profile fields from getIntent().
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                                    Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
	    if ((requestCode == REQUEST_CODE_RESOLVE_ERR ) && (resultCode == RESULT_OK)) {
	    	getIntent().putExtras(data.getExtras());
	    	
			params = null;
			params = new ArrayList<NameValuePair>();
			// The Google uid arrives in the "google_uid" extra but is sent under the
			// "googleplus_uid" key, with regist_method "G".
			params.add(new BasicNameValuePair("googleplus_uid", getIntent().getStringExtra("google_uid")));
			params.add(new BasicNameValuePair("regist_method", "G"));
			
			Thread newThread = new Thread(requestSNSLogin);
			newThread.start();
	    } else if (requestCode == FB_AUTO_LOGIN && resultCode == RESULT_OK){
	    	System.out.println("I'm back");
	    	Bundle returnData = data.getExtras();
	    	Set<String> keys = returnData.keySet();
	    	// Prints every returned extra as a string, key by key.
	    	for( String key : keys){
	    		System.out.println(key+":"+data.getStringExtra(key));
	    	}
	    	getIntent().putExtras(data.getExtras());
	    	params = null;
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("facebook_uid",getIntent().getStringExtra("facebook_uid")));
			params.add(new BasicNameValuePair("regist_method", "F"));
			Thread newThread = new Thread(requestSNSLogin);
			newThread.start();
			return ;
			
	    }else if (resultCode == RESULT_CANCELED) {
			Message msg = toastMessage.obtainMessage();
			try {
				msg.obj = data.getStringExtra("email")+"\n" + getString(R.string.alert_sns_login_fail);
			} catch (Exception e) {
				msg.obj = getString(R.string.alert_sns_login_fail);
			}
			toastMessage.sendMessage(msg);
		}
	}
	
	/**
	 * Runs on the requestSNSLogin worker thread and resends the current params until the login
	 * succeeds or tryCount passes 5. Starting from 0, it sends requests while tryCount is 0
	 * through 6, seven in all, and shows "Network Error" after the seventh failure. On success it
	 * saves the same Facebook auto-login preferences as requestSNSLogin and moves to the main
	 * screen.
	 */
	private void retryLogin() {
		String finalResultString = parser.sendRequest("user/login.json", params);
		
		try {
			JSONObject finalResult = new JSONObject(finalResultString);
			
			if(finalResult.getBoolean("msg")) {
				application.setLoginInfo(finalResult);
				
				SharedPreferences prefs = getSharedPreferences("userPref", MODE_PRIVATE);
				 int fbPublish = prefs.getInt("facebook_publish" + finalResult.getString("userpk"), 0);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("Enabled_AutoLogin",true);
				editor.putInt("AutoLogin", FB_AUTO_LOGIN);
				editor.putString("ID", getIntent().getStringExtra("facebook_uid"));
				if(fbPublish == 0){
					 editor.putInt("facebook_publish" + finalResult.getString("userpk"), 2);
				 }
				editor.commit();
				Message msg = toastMessage.obtainMessage();
				msg.obj = getString(R.string.message_login_success) + "\n" + application.getLoginInfo().name_en;
				toastMessage.sendMessage(msg);
				moveToMain.sendMessage(moveToMain.obtainMessage());
			} else {
				if(tryCount > 5){
					Message msg = toastMessage.obtainMessage();
					msg.obj = "Network Error";
					toastMessage.sendMessage(msg);
				} else {
					tryCount ++;
					retryLogin();
				}
			}
		} catch (JSONException e) {
			
		}
	

	}
	
}
