/*
 * Lets the user set a new password, optionally proving the current one first. onCreate reads the
 * password_modified extra; when it is false, the current-password row is hidden and the request
 * omits old_password. The save button checks length and confirmation on the UI thread. A worker
 * thread then posts to the server, stores the new password in preferences on success, and hands
 * its message or reason to the UI thread through runOnUiThread.
 */
package com.Seltelor.seltelor.contents.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends Activity implements View.OnClickListener {
	
	private EditText mEditCurPass;
	private EditText mEditNewPass;
	private EditText mEditConfirmPass;
	private TextView mTextError;
	private Button mBtnSave;
	
	private JSONParser parser;
	private ImageButton mBtnBack;
	
	/**
	 * Set once in onCreate from the intent; it decides both whether the current-password row is
	 * shown and whether old_password is sent.
	 */
	private boolean passwordModified;
	
	private void init() {
		parser=new JSONParser(PasswordActivity.this);
		// One masking instance is shared by all three fields, so typed characters are hidden in
		// each.
		PasswordTransformationMethod pass=new PasswordTransformationMethod();
		mBtnBack = (ImageButton) findViewById(R.id.menuButton);
		mEditCurPass=(EditText)findViewById(R.id.setting_changepass_edit_curpass);
		mEditNewPass=(EditText)findViewById(R.id.setting_changepass_edit_newpass);
		mEditConfirmPass=(EditText)findViewById(R.id.setting_changepass_edit_confirmpass);
		mTextError=(TextView)findViewById(R.id.setting_changepass_text_error);
		mBtnSave=(Button)findViewById(R.id.setting_changepass_btn_save);
		
		mEditCurPass.setTransformationMethod(pass);
		mEditNewPass.setTransformationMethod(pass);
		mEditConfirmPass.setTransformationMethod(pass);
		
		mBtnBack.setOnClickListener(this);
		mBtnSave.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepassword);
		// Expects the launching intent to carry an extras bundle; an absent password_modified key
		// reads as false.
		Bundle extra=getIntent().getExtras();
		passwordModified=extra.getBoolean("password_modified");
		if(!passwordModified) {
			((RelativeLayout)findViewById(R.id.currentLayout)).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.newPassBg)).setImageResource(R.drawable.common_textfield_multiple_top);
		} 
		init();
	}
	
	private Runnable requestPasswordModify = new Runnable() {

		@Override
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			if(passwordModified) params.add(new BasicNameValuePair("old_password",mEditCurPass.getText().toString()));
			params.add(new BasicNameValuePair("password", mEditNewPass.getText().toString()));
			String resultString = parser.sendRequest("user/changePassword.json",
					params);
			try {
				final JSONObject result = new JSONObject(resultString);
				boolean res=result.getBoolean("msg");
				if(res){
					// Written only after msg is true, and committed synchronously, so the value
					// kept in userPref is one the server accepted.
					SharedPreferences prefs = getSharedPreferences("userPref",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("Password", mEditNewPass.getText()
							.toString());
					editor.commit();
					Runnable r=new Runnable(){
						@Override
						public void run() {
							mTextError.setText("");
							Toast toast = Toast.makeText(getBaseContext(),
									getString(R.string.message_info_changed), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, toast.getXOffset(),
									toast.getYOffset() - 80);
							toast.show();
						}
					};
					runOnUiThread(r);
				}else{
					Runnable r=new Runnable(){
						@Override
						public void run(){
							try {
								// A failure response without a reason key logs the exception and
								// leaves the previous error text in place.
								mTextError.setText(result.getString("reason"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
					runOnUiThread(r);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuButton:
			onBackPressed();
			break;
		case R.id.setting_changepass_btn_save:
			// Checks run in order: a new password shorter than six characters fails first, so
			// 12345 shows the length alert even if the confirmation matches. Only a long enough,
			// matching pair starts the request.
			if(mEditNewPass.getText().toString().length()<6){
				mTextError.setText(getString(R.string.alert_no_password));
			}else if(mEditNewPass.getText()==null || !mEditNewPass.getText().toString().equals(mEditConfirmPass.getText().toString())){
				mTextError.setText("password error");
			}else {
				Thread newThread=new Thread(requestPasswordModify);
				newThread.start();
			}
			break;
		default:
			break;
		}

	}

}
