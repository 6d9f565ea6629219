/*
 * Lets a user enter the confirmation code sent to the address in the intent extra "email", send it
 * to the server, and then sign in with the "email" and "password" extras. Clicks start requestJoin
 * or requestLogin on new threads, because both make network calls through the JSONParser. Those
 * threads never touch views. Instead they post Messages to the Handler fields, which run on the
 * main thread and show or dismiss the progress dialog, write the log label, show toasts or open
 * the discover list. A confirmed code leads straight into requestLogin, and a successful login
 * closes this screen.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmationActivity extends Activity
{
	JSONParser parser;
	private ProgressDialog mConnectionProgressDialog;
	
	MainApplication application; 
	EditText codeField;
	Button submitButton;
	Button resendButton;
	TextView logText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmation);
		
		// Both requests share this one progress dialog, and the worker threads show and hide it
		// through the showDialog and dismissDialog handlers.
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		parser = new JSONParser(ConfirmationActivity.this);
		application = (MainApplication)getApplicationContext();
		
		// init fields
		codeField = (EditText)findViewById(R.id.mailText);
		logText = (TextView)findViewById(R.id.logLabel);		
		submitButton = (Button)findViewById(R.id.submitButton);
		resendButton = (Button)findViewById(R.id.resendButton);
		
		TextView mailLabel = (TextView)findViewById(R.id.mailLabel);
		// The email extra is placed into a string resource that is parsed as HTML, so any markup
		// in that resource is rendered in the label.
		mailLabel.setText(Html.fromHtml(getString(R.string.text_email_confirm, getIntent().getStringExtra("email"))));
		
		// setting event listeners
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The button is re-enabled only in logChange, which runs after an empty code or a
				// code the server rejects, or an answer that can't be read.
				submitButton.setEnabled(false);
				
				Thread newThread = new Thread(requestJoin);
				newThread.start();	
			}	
		});
		
		resendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// resend
				Thread newThread = new Thread(requestLogin);
				// Resend runs the same login request used after a confirmed code. If the server
				// refuses the login, the verification-mail message appears as a toast instead of
				// an error.
				newThread.start();
				
			}	
		});
	}
	
	/* 
	 * Threads 
	 */
	private Runnable requestJoin = new Runnable() { public void run() {
		
		// Make request query
		String code = codeField.getText().toString();
		// An empty code is reported without calling the server. The dialog is never shown in this
		// case, but the dismiss message at the end of run is still sent.
		if (code.length() == 0)
		{
			Message msg = logChange.obtainMessage();
			msg.obj = getResources().getString(R.string.alert_no_confirmation_code);
			logChange.sendMessage(msg);
		}
		else 
		{
    		// The dialog is shown through a handler because it may only be touched on the main
    		// thread.
    		showDialog.sendEmptyMessage(0);
    		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("code", code));
    		String resultString = parser.sendRequest("user/confirm.json", params);
    		
    		// Parse response
			try
			{
	    		JSONObject resultDict = new JSONObject(resultString);
	    		// getBoolean throws JSONException when "msg" is missing or not a boolean, and so
	    		// does a reply that is not a JSON object; both end in the catch below.
	    		boolean result = resultDict.getBoolean("msg");
				if (result)
				{
					// On success the login runs on its own thread, which shows the dialog again
					// for its request, while this thread goes on to send its own dismiss.
					Thread newThread = new Thread(requestLogin);
					newThread.start();
				}
	    		else 
	    		{
	    			Message msg = logChange.obtainMessage();
	    			// Reason "L003" gets the no-code message, and "L004" and every other reason
	    			// get the confirmation-failure message. If "reason" is missing, getString
	    			// throws and the catch handles it.
	    			if (resultDict.getString("reason").equals("L003"))
	    				msg.obj = getResources().getString(R.string.alert_no_confirmation_code);
	    			else if (resultDict.getString("reason").equals("L004"))
	    				msg.obj = getResources().getString(R.string.alert_confirmation_fail);
	    			else
	    				msg.obj = getResources().getString(R.string.alert_confirmation_fail);
	    			System.out.println("reason : " + resultDict.getString("reason"));
	    			logChange.sendMessage(msg);
	    		}
			}
			catch (JSONException e)
			{
				// No answer that can be read: say so, and logChange enables the button again.
				Message msg = logChange.obtainMessage();
				msg.obj = getResources().getString(R.string.alert_error);
				logChange.sendMessage(msg);
			}
		}
		
		// end of thread
		dismissDialog.sendEmptyMessage(0);
	}};
	
	/**
	 * Logs in with regist_method "N" and the email and password from the intent extras.
	 * getExtras() returns null when the intent carries no extras, and the call would then throw
	 * here.
	 */
	private Runnable requestLogin = new Runnable() { public void run() {
		// Make request query
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regist_method", "N"));
		params.add(new BasicNameValuePair("email", getIntent().getExtras().getString("email")));
		params.add(new BasicNameValuePair("password", getIntent().getExtras().getString("password")));
		showDialog.sendEmptyMessage(0);
		String resultString = parser.sendRequest("user/login.json", params);
		
		// Parse response
		try
		{
			JSONObject obj = new JSONObject(resultString);
			// The whole reply is handed to the application before "msg" is checked, so this
			// happens whether the login succeeded or failed.
			application.setLoginInfo(obj);
			
			boolean result = obj.getBoolean("msg");
			if (result)
			{				
				// process result
				Message msg = toastMessage.obtainMessage();
				// If "name_en" is missing, getString throws, and the catch below shows an error
				// instead of the toast and the move to the next screen.
				msg.obj = getResources().getString(R.string.message_login_success, obj.getString("name_en"));
				toastMessage.sendMessage(msg);
				
				// move to discover page
				Message msg2 = moveToNext.obtainMessage();
				// This message is queued on the main thread after the toast message, so the toast
				// is handled before the discover screen opens and this activity finishes.
				moveToNext.sendMessage(msg2);
			}
			else
			{ 
				Message msg = toastMessage.obtainMessage();
				msg.obj = getResources().getString(R.string.message_ver_mail_sent);
				toastMessage.sendMessage(msg);
			}
		}
		catch (JSONException e)
		{
			System.out.println(e);
			Message msg = logChange.obtainMessage();
			msg.obj = getResources().getString(R.string.alert_error);
			logChange.sendMessage(msg);
		}
		// end of thread
		dismissDialog.sendEmptyMessage(0);
	}};
	
	/*
	 * Handlers
	 */
	Handler moveToNext = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Open the discover list
			Intent intent = new Intent(getBaseContext(), DiscoverActivity.class);
			intent.putExtra("discover", "list");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Finishing removes this screen, so pressing Back from the discover list does not
			// return to code entry.
			finish();
			
			return false;
		}
	});
	
	Handler logChange = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the main thread. Every sender puts a String in obj, and this line would
			// throw if obj were null.
			logText.setText(msg.obj.toString());
			submitButton.setEnabled(true);
			return false;
		}
	});
		
	Handler dismissDialog = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg){
			mConnectionProgressDialog.dismiss();
			return false;
		}
	});
		
	Handler showDialog = new Handler(new Handler.Callback() {
	@Override
	public boolean handleMessage(Message msg){
		mConnectionProgressDialog.show();
		return false;
	}
	});
		
	Handler toastMessage = new Handler(new Handler.Callback() {
	@Override
	public boolean handleMessage(Message msg){
		Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
		// Centres the toast and reduces its vertical offset by 80 from the toast's default.
		toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset()-80);
		toast.show();
		return false;
	}
	});

}
