/*
 * Runs the sign-up screen: an email form that checks its input, asks the server whether the
 * address is free, creates the account and opens the confirmation screen, plus an optional social
 * path that returns from a login activity, tries a server login with the social uid and registers
 * the user if that login fails. Network work runs on plain threads started from click handlers or
 * onActivityResult. Those threads report back only through the Handler fields, which run their
 * callbacks on the main thread where the views may be touched. The params field is shared state:
 * onActivityResult fills it just before starting the requestSNSLogin thread, which then reads it,
 * extends it and replaces it.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinActivity extends Activity {

	
	/**
	 * Views bound in onCreate; the worker threads read their text directly, but only the logChange
	 * and toastMessage handlers write to the screen.
	 */
	EditText mailField, passField, nameField;
	TextView logText;
	JSONParser parser;
	MainApplication application;
	
	/**
	 * True only when the launching intent carries a true "showSNS" extra; it controls both the
	 * social button and whether extras are forwarded to LoginActivity.
	 */
	boolean showSNSJoin;
	/**
	 * Counts failed login attempts in retryLogin after a social sign-up; reset to 0 before each
	 * retry chain.
	 */
	int tryCount;
	
	// For Facebook
	Button faceButton;
	/**
	 * Selects which uid extra, join_type and stored AutoLogin mode requestSNSLogin uses;
	 * onClickLogin sets it to FB_AUTO_LOGIN before starting the social login activity.
	 */
	private int currentStatus;
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	
	/**
	 * Request body for the social login, rebuilt in onActivityResult before each login thread and
	 * rebuilt again after a successful join.
	 */
	ArrayList<NameValuePair> params;
	
	// Progress Dialog
	private ProgressDialog mConnectionProgressDialog;
	
	/**
	 * Values stored under the "AutoLogin" preference key to record how the user last signed in.
	 */
	public static final int NO_AUTO_LOGIN = 0;
	public static final int EMAIL_AUTO_LOGIN = 1;
	public static final int FB_AUTO_LOGIN = 2;
	public static final int GG_AUTO_LOGIN = 3;
	
	
	
	/**
	 * Runs on a worker thread. A true "msg" from user/login.json means the social account already
	 * exists, so the session and auto-login preferences are saved. Otherwise the user is
	 * registered through user/join.json and login is attempted again.
	 */
	private Runnable requestSNSLogin = new Runnable() {

		@Override
		public void run() {
			String resultString = parser.sendRequest("user/login.json", params );
			try {
				JSONObject infoData = new JSONObject(resultString);
				if ( infoData.getBoolean("msg")) {
					application.setLoginInfo(infoData);
					Message msg = toastMessage.obtainMessage();
					msg.obj = getString(R.string.message_login_success) + "\n" + application.getLoginInfo().name_en;
					toastMessage.sendMessage(msg);
					
					SharedPreferences pref = getSharedPreferences("userPref", MODE_PRIVATE);
					// The key is built from the returned userpk, e.g. userpk "17" gives
					// "facebook_publish17"; the default 0 means no value is stored yet.
					int fbPublish = pref.getInt("facebook_publish"+infoData.getString("userpk"), 0);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("Enabled_AutoLogin", true);
					if ( currentStatus == FB_AUTO_LOGIN ) {
						editor.putInt("AutoLogin", FB_AUTO_LOGIN);
						editor.putString("ID", getIntent().getStringExtra("facebook_uid"));
						
						// Writes 2 only when no earlier value exists, so a setting already stored
						// for this user is kept.
						if ( fbPublish == 0 ) editor.putInt("facebook_publish"+infoData.getString("userpk"), 2);
					} else if ( currentStatus == GG_AUTO_LOGIN ) {
						editor.putInt("AutoLogin", GG_AUTO_LOGIN);
						editor.putString("ID", getIntent().getStringExtra("google_uid"));
					}
					
					editor.commit();
					
					moveToMain.sendMessage(moveToMain.obtainMessage());
					// Returns here so the sign-up branch never runs after a successful login.
					return;
				} else {
					// Sign up!
					if ( currentStatus == FB_AUTO_LOGIN ) {
						// The join fields are appended to the login list, so the join request also
						// carries the uid and regist_method pairs added in onActivityResult.
						params.add(new BasicNameValuePair("join_type", "facebook"));
						params.add(new BasicNameValuePair("password", getIntent().getStringExtra("facebook_uid")));
					} else if ( currentStatus == GG_AUTO_LOGIN ) {
						params.add(new BasicNameValuePair("join_type", "googleplus"));
						params.add(new BasicNameValuePair("password", getIntent().getStringExtra("google_uid")));
					}
					
					params.add(new BasicNameValuePair("email", getIntent().getStringExtra("email")));
					params.add(new BasicNameValuePair("screenName", getIntent().getStringExtra("screen_name")));
					params.add(new BasicNameValuePair("name_en", getIntent().getStringExtra("username")));
					params.add(new BasicNameValuePair("name_kr", getIntent().getStringExtra("username")));
					params.add(new BasicNameValuePair("sns_picture_src", getIntent().getStringExtra("sns_picture_src")));
					
					String joinResult = parser.sendRequest("user/join.json", params);
					try {
						JSONObject joinResultData = new JSONObject(joinResult);
						if ( joinResultData.getBoolean("msg") ) {
							// join OK! try to login again.
							params = null;
							// A new list holding only the uid and regist_method, because the login
							// call must not carry the join fields.
							params = new ArrayList<NameValuePair>();
							if ( currentStatus == FB_AUTO_LOGIN ) {
								params.add(new BasicNameValuePair("facebook_uid", getIntent().getStringExtra("facebook_uid")));
								params.add(new BasicNameValuePair("regist_method", "F"));
							} else if ( currentStatus == GG_AUTO_LOGIN ) {
								params.add(new BasicNameValuePair("googleplus_uid", getIntent().getStringExtra("google_uid")));
								params.add(new BasicNameValuePair("regist_method", "G"));
							}
							
							tryCount = 0;
							// Runs synchronously on this same worker thread, so retryLogin's
							// network calls stay off the main thread.
							retryLogin();
						} else {
							String reason = joinResultData.getString("reason");
							// Matches both "Duplicate" and "duplicate" in the server's reason
							// text.
							if ( reason.contains("uplicate") ) {
								Message msg = toastMessage.obtainMessage();
								msg.obj = getIntent().getStringExtra("email") + "\n\n" + getString(R.string.alert_join_duplicated_mail); 
								toastMessage.sendMessage(msg);
							} else {
								Message msg = toastMessage.obtainMessage();
								msg.obj = "Some Error was Occured from\nSNS Sign up.\nPlease try again.";
								toastMessage.sendMessage(msg);
							}
						}
					} catch (JSONException e) {
						// There is some error during sending it.
						System.out.println(e);
						Message msg = toastMessage.obtainMessage();
						msg.obj = "Some Error was Occured from\nSNS Sign up.\nPlease try again.";
						toastMessage.sendMessage(msg);
					}
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON, or lacks "msg", ends the attempt with only a
				// console line; the user sees no message.
				System.out.println( "failed : (\n)"+resultString);
			}
		}
	};
	
	/**
	 * Handlers built in field initializers attach to the main thread's looper, since the activity
	 * is created there; worker threads send them empty messages to dismiss or show the progress
	 * dialog.
	 */
	Handler dismissDialog = new Handler(new Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			mConnectionProgressDialog.dismiss();
			return false;
		}
	});
	
	Handler showDialog = new Handler(new Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			mConnectionProgressDialog.show();
			return false;
		}
	});
	
	/**
	 * Validates the form first and reports the first failure through logChange. The ordered checks
	 * are: empty email, email rejected by isValidEmail, password under 6 characters (e.g.
	 * "abcde"), empty name. Only valid input shows the dialog and calls user/checkEmail.json,
	 * where a true "msg" means the address is free and lets the join request go out.
	 */
	private Runnable requestJoin = new Runnable() {

		@Override
		public void run() {
			
			boolean sendRequest = false;
			String email = mailField.getText().toString();
			if ( email.length() == 0 ) {
				Message msg = logChange.obtainMessage();
				msg.obj = getResources().getString(R.string.alert_no_mail);
				logChange.sendMessage(msg);
			} else if ( !isValidEmail(email) ) {
				Message msg = logChange.obtainMessage();
				msg.obj = getResources().getString(R.string.alert_no_mail);
				logChange.sendMessage(msg); 
			} else if ( passField.getText().toString().length() < 6 ) {
				Message msg = logChange.obtainMessage();
				msg.obj = getResources().getString(R.string.alert_no_password);
				logChange.sendMessage(msg);
			} else if ( nameField.getText().length() == 0 ) {
				Message msg = logChange.obtainMessage();
				msg.obj = getResources().getString(R.string.username_hint);
				logChange.sendMessage(msg);
			} else {
				showDialog.sendEmptyMessage(0);
				
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("email",email));
				
				String resultString = parser.sendRequest("user/checkEmail.json", params);
				try {
					JSONObject result = new JSONObject(resultString);
					boolean check = result.getBoolean("msg");
					if ( check == true ) sendRequest = true;
					else {
						Message msg = logChange.obtainMessage();
						msg.obj = getResources().getString(R.string.alert_join_duplicated_mail);
						logChange.sendMessage(msg);
					}
				} catch ( JSONException e ) {}
			}

			if ( sendRequest == true ) {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("email", mailField.getText().toString()));
				params.add(new BasicNameValuePair("password", passField.getText().toString()));
				params.add(new BasicNameValuePair("name_en", nameField.getText().toString()));
				params.add(new BasicNameValuePair("name_kr", nameField.getText().toString()));
				// "N" in both regist_method and join_type marks a plain email sign-up, as opposed
				// to the "F"/"G" and facebook/googleplus values on the social path.
				params.add(new BasicNameValuePair("regist_method", "N"));
				params.add(new BasicNameValuePair("join_type", "N"));
				
				String resultString = parser.sendRequest("user/join.json", params);
				try {
					JSONObject result = new JSONObject(resultString);
					boolean check = result.getBoolean("msg");
					if ( check == true ) {
						moveToCert.sendEmptyMessage(0);
					} else {
						Message msg = logChange.obtainMessage();
						msg.obj = getResources().getString(R.string.alert_error);
						logChange.sendMessage(msg);
					}
				} catch ( JSONException e ) {
					System.out.println(e);
				}
			}

			// Sent on every path, including validation failures where the dialog was never shown.
			dismissDialog.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Reads email and password from the fields on the main thread and hands them to
	 * ConfirmationActivity; this activity finishes so back does not return to the form.
	 */
	Handler moveToCert = new Handler(new Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			Intent intent = new Intent(getBaseContext(), ConfirmationActivity.class);
			intent.putExtra("email", mailField.getText().toString());
			intent.putExtra("password", passField.getText().toString());
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
		    finish();
			return false;
		}
	});
	
	
	/**
	 * Target after any successful social login; opens DiscoverActivity in list mode and closes
	 * this screen.
	 */
	Handler moveToMain = new Handler(new Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			Intent intent = new Intent(getBaseContext(), DiscoverActivity.class);
			intent.putExtra("discover", "list");
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
		    finish();
			return false;
		}
	});
	
	/**
	 * Opens the same DiscoverActivity list screen as moveToMain, with the same flags.
	 */
	Handler moveToNext = new Handler(new Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
		
			Intent intent = new Intent(getBaseContext(), DiscoverActivity.class);
			intent.putExtra("discover", "list");
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);		
		    finish();
			return false;
		}
	});
	
	/**
	 * Shows msg.obj in the log label; the sender must set obj, because a null obj would throw on
	 * toString.
	 */
	Handler logChange = new Handler(new Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			logText.setText(msg.obj.toString());
			return false;
		}
	});
	
	Handler toastMessage = new Handler(new Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
			// Centres the toast and subtracts 80 from its default y offset.
			toast.setGravity( Gravity.CENTER, toast.getXOffset(), toast.getYOffset()-80);
			toast.show();
			return false;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join);
		
		parser = new JSONParser(this);
		application = (MainApplication) getApplicationContext();
		mailField = (EditText) findViewById(R.id.mailText);
		logText = (TextView) findViewById(R.id.logLabel);

		passField = (EditText) findViewById(R.id.passText);
		nameField = (EditText) findViewById(R.id.nameText);

		passField.setTypeface(Typeface.SANS_SERIF);
		passField.setTransformationMethod(new PasswordTransformationMethod());

		// Enter on the name field clicks the submit button, so the keyboard can start the join
		// thread without the button.
		nameField.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;

				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					Button button = (Button) findViewById(R.id.submitButton);

					button.performClick();
					consumed = true;
				}
				return consumed;
			}
		});
		
		// Setup Progress Dialog
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		Button terms = (Button) findViewById(R.id.terms);
		// The button text is HTML built from a format string with the terms and privacy strings as
		// its two arguments.
		terms.setText(Html.fromHtml(getString(R.string.button_join_terms, getString(R.string.terms_terms), getString(R.string.terms_privacy))));
		terms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), SimpleListActivity.class);
				intent.putExtra("title", R.string.menu_terms);
				intent.putExtra("type", "terms");
				startActivity(intent);
			}
		});
		
		showSNSJoin = false;
		try {
			// getExtras() is null when the intent has no extras; the resulting exception is caught
			// and showSNSJoin stays false.
			showSNSJoin = getIntent().getExtras().getBoolean("showSNS");
		} catch ( Exception e ) {}
		
		if (showSNSJoin) {
			RelativeLayout faceLayout = (RelativeLayout) findViewById(R.id.faceLayout);
			ImageView divider = (ImageView) findViewById(R.id.divider);
			faceLayout.setVisibility(RelativeLayout.VISIBLE);
			divider.setVisibility(ImageView.VISIBLE);
			faceButton = (Button) findViewById(R.id.faceButton);
			faceButton.setOnClickListener(new Button.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					logText.setText("");
					onClickLogin(v);
				};
				
			});
		}
		
		Button join = (Button) findViewById(R.id.sign_in_button);
		join.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), LoginActivity.class);
				// Forwards the social extras so LoginActivity receives the same "showSNS" flag and
				// user data.
				if (showSNSJoin) intent.putExtras(getIntent().getExtras());
				startActivity(intent);
				finish();
			}
		});
		
		Button button = (Button) findViewById(R.id.submitButton);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logText.setText("");
				Thread joinThread = new Thread(requestJoin);
				joinThread.start();
			}
		});
		
		ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel logs out of both social sessions before closing, so a half-finished
				// social sign-in is not left active.
				FacebookLoginActivity.onClickLogout();
				TwitterLoginActivity.logout(getApplicationContext());
				
				finish();
			}
		});		
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("I'm back!!!");

		if ( requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK ) {
			// Merges the returned extras into this activity's own intent, because requestSNSLogin
			// and retryLogin later read the uid, email and names from getIntent().
			getIntent().putExtras(data.getExtras());
			
			params = null;
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("googleplus_uid", getIntent().getStringExtra("google_uid")));
			params.add(new BasicNameValuePair("regist_method", "G"));
			
			Thread loginThread = new Thread( requestSNSLogin );
			loginThread.start();
		} else if ( requestCode == 2 && resultCode == Activity.RESULT_OK ) {
			System.out.println("I'm back");
			Set<String> keys = data.getExtras().keySet();
			for ( String key : keys ) {
				// Values are not logged: the SNS uid doubles as the account password
				System.out.println(key);
			}
			getIntent().putExtras(data.getExtras());
			
			params = null;
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("facebook_uid", getIntent().getStringExtra("facebook_uid")));
			params.add(new BasicNameValuePair("regist_method", "F"));
			
			Thread loginThread = new Thread( requestSNSLogin );
			loginThread.start();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Message msg = toastMessage.obtainMessage();
			try {
				msg.obj = data.getStringExtra("email") + "\n" + getString(R.string.alert_sns_login_fail);
			}catch( Exception e ) {
				msg.obj = getString(R.string.alert_sns_login_fail);
			}
			toastMessage.sendMessage(msg);
		}
	}
	
	
	/**
	 * Logs out of any earlier Facebook session, then starts FacebookLoginActivity; SINGLE_TOP
	 * reuses that activity if it is already on top of the stack.
	 */
	private void onClickLogin(View view) {
		currentStatus = FB_AUTO_LOGIN; 
		FacebookLoginActivity.onClickLogout();    
        Intent intnt = new Intent( getApplicationContext(), FacebookLoginActivity.class );
        intnt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);        
        startActivityForResult(intnt, 2);
    }
	
	/**
	 * Calls itself recursively until login succeeds or tryCount passes 5. Starting from 0, a
	 * server that keeps refusing gets attempts at tryCount 0 through 6, which is seven requests,
	 * before "Network Error" is shown. Success stores the session and FB_AUTO_LOGIN preferences
	 * the same way requestSNSLogin does.
	 */
	private void retryLogin() {
		String finalResultString = parser.sendRequest("user/login.json", params );
		try {
			JSONObject finalResult = new JSONObject(finalResultString);
			if ( finalResult.getBoolean("msg")) {
				application.setLoginInfo(finalResult);
				SharedPreferences pref = getSharedPreferences("userPref", MODE_PRIVATE);
				int fbPublish = pref.getInt("facebook_publish"+finalResult.getString("userpk"), 0);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("Enabled_AutoLogin", true);
				editor.putInt("AutoLogin", FB_AUTO_LOGIN);
				editor.putString("ID", getIntent().getStringExtra("facebook_uid"));
				
				if ( fbPublish == 0 ) editor.putInt("facebook_publish"+finalResult.getString("userpk"), 2);
				
				editor.commit();
				
				Message msg = toastMessage.obtainMessage();
				msg.obj = getString(R.string.message_login_success) + "\n" + application.getLoginInfo().name_en;
				toastMessage.sendMessage(msg);
				moveToMain.sendMessage(moveToMain.obtainMessage());
			} else {
				if ( tryCount > 5 ) {
					Message msg = toastMessage.obtainMessage();
					msg.obj = "Network Error";
					toastMessage.sendMessage(msg);
				} else {
					tryCount++;
					retryLogin();
				}
			}
		} catch ( JSONException e ) {
		}
	}
	
	public static boolean isValidEmail(String email) {
		String expression = "^\\w+(?:\\.\\w+)*@\\w+(?:\\.\\w+)+$";

		Pattern p = Pattern.compile(expression);
		Matcher m = p.matcher(email);

		return m.matches();
	}
}
