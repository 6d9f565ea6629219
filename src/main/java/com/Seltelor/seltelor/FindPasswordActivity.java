/*
 * Lets a user ask the server to start a password reset for an email address. The submit button
 * runs requestSend on a new thread, which validates the address and posts it. The worker reports
 * back only through handlers, because views and dialogs must be touched on the main thread. A
 * success shows a toast and then opens the login screen; a refusal or an unreadable reply writes a
 * message into logText. The "email" extra, when present, prefills the field.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends Activity{
	
	MainApplication application;
	
	Button resendButton;
	Button submitButton;
	EditText mailField;
	TextView logText;
	
	/**
	 * Shown and dismissed only through showDialog and dismissDialog, so the worker never calls it
	 * directly.
	 */
	private ProgressDialog mConnectionProgressDialog;
	
	//parser
	JSONParser parser;
	
	//요청 스레드
	//비밀번호 찾기 요청을 보내는 스레드
	private Runnable requestSend = new Runnable(){
    	public void run(){
    		String mail = mailField.getText().toString();
    		// An empty address gets the same message as one the regex rejects; no request is sent
    		// and no dialog is shown.
    		if(mail.length() ==0 || !isValidEmail(mail)){
    			Message message = logChange.obtainMessage();
        		message.obj = getResources().getString(R.string.alert_join_invalid_mail);
        		logChange.sendMessage(message);
    		}else{
    			showDialog.sendEmptyMessage(0);
    			
    			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        		params.add(new BasicNameValuePair("email",mail));
        		String resultString = parser.sendRequest("user/passwordStepMobile.json", params);
        		try {
            		JSONObject jobj=new JSONObject(resultString);
            		// The reply must carry a boolean "msg"; a missing field or a non-JSON reply,
            		// including the empty string sendRequest returns on a network failure, lands
            		// in the catch.
            		boolean result = jobj.getBoolean("msg");
            		if(result){
            			Message message = toastMessage.obtainMessage();
            			message.obj = getString(R.string.message_ver_mail_sent);
            			toastMessage.sendMessage(message);
            			
            			// LoginActivity opens with NO_HISTORY, so it leaves no back-stack entry;
            			// this screen is not finished here.
            			Intent intent = new Intent(getBaseContext(), LoginActivity.class);
        		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        		        startActivity(intent);
            		}else{
            			Message message = logChange.obtainMessage();
                    	message.obj = getString(R.string.alert_find_password_fail);
                    	logChange.sendMessage(message);
            		}
            	} catch(JSONException e) {
            		Message message = logChange.obtainMessage();
            		message.obj = getString(R.string.alert_error);
            		logChange.sendMessage(message);
            	}
    		}
    		// Sent on every path, including a validation failure where the dialog was never shown.
    		dismissDialog.sendEmptyMessage(0);
    	}
    };
    Handler moveToNext = new Handler(new Handler.Callback() {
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
    //UI 쓰레드용 핸들러
  	Handler logChange = new Handler(new Handler.Callback() {
  		public boolean handleMessage(Message msg) {
  			// Every sender in this class puts a string in msg.obj, which this handler needs.
  			logText.setText(msg.obj.toString());
  			return false;
  		}
  	});
  	Handler dismissDialog = new Handler(new Handler.Callback() {
  		public boolean handleMessage(Message msg) {
  			mConnectionProgressDialog.dismiss();
  			return false;
  		}
  	});
  	Handler showDialog = new Handler(new Handler.Callback() {
  		public boolean handleMessage(Message msg) {
  			mConnectionProgressDialog.show();
  			return false;
  		}
  	});
  	Handler toastMessage = new Handler(new Handler.Callback() {
  		public boolean handleMessage(Message msg) {
  			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(),
                      Toast.LENGTH_SHORT);
              // Moved 80 pixels up from the centered position.
              toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset() - 80);
              toast.show();
  			return false;
  		}
  	});
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        
         mConnectionProgressDialog = new ProgressDialog(this);
         // The dialog is created once and reused for every submit.
         mConnectionProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         
        parser = new JSONParser(this);
        application = (MainApplication)getApplicationContext();
        mailField = (EditText)findViewById(R.id.mailText);
        try{
			mailField.setText(getIntent().getStringExtra("email"));
		}catch(Exception e){	
		}
        logText = (TextView)findViewById(R.id.logLabel);
        submitButton = (Button)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		// Clears the previous message before each attempt; every press starts its own
        		// thread.
        		logText.setText("");
        		Thread requestThread = new Thread(requestSend);
        		requestThread.start();
            }
        });
        ImageButton cancelButton = (ImageButton)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		finish();
            }
        });
    }
    public static boolean isValidEmail(String target) {
    	String emailRegex ="^\\w+(?:\\.\\w+)*@\\w+(?:\\.\\w+)+$";
    	Pattern p = Pattern.compile(emailRegex);
    	Matcher m = p.matcher(target);
    	return m.matches();
    }
}
