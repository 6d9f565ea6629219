package com.Seltelor.seltelor.contents.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.contents.userswitch.UserSwitchItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account: name, e-mail and linked SNS accounts from user/personal.json, with rows
 * leading to the password, SNS link and notification settings. Reloaded on every return, so a
 * link made in SNSActivity shows at once.
 */
public class PersonalInfomationActivity extends Activity implements View.OnClickListener {
	private JSONParser parser;
	private PersonalItem mItem;

	private TextView mTextName;
	private TextView mTextMail;
	private Button mBtnFacebook;
	private Button mBtnTwitter;
	private Button mBtnGoogle;

	String name = "";
	String url;
	/**
	 * True unless the server says the account has no password of its own yet (an SNS sign-up);
	 * PasswordActivity then asks for no current password.
	 */
	boolean passwordModified = true;

	/**
	 * Runs on a worker thread; only the raw reply is sent on to reloadHandler.
	 */
	private Runnable requestPersonal = new Runnable() {
		@Override
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			String resultString = parser.sendRequest("user/personal.json", params);
			Message msg = reloadHandler.obtainMessage();
			msg.obj = resultString;
			reloadHandler.sendMessage(msg);
		}
	};

	/**
	 * Each field is read on its own, as SNSActivity does: an absent uid means "not linked".
	 */
	private Handler reloadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mItem = new PersonalItem();
			try {
				JSONObject result = new JSONObject(String.valueOf(msg.obj));
				if (result.getBoolean("msg")) {
					try { mItem.facebook_uid = result.getString("facebook_uid"); } catch (JSONException e) { }
					try { mItem.twitter_uid = result.getString("twitter_uid"); } catch (JSONException e) { }
					try { mItem.google_uid = result.getString("google_uid"); } catch (JSONException e) { }
					try { url = result.getString("object_code"); } catch (JSONException e) { }
					try { mTextMail.setText(result.getString("email")); } catch (JSONException e) { }
					try { passwordModified = result.getBoolean("password_modified"); } catch (JSONException e) { }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			showLinked(mBtnFacebook, mItem.facebook_uid);
			showLinked(mBtnTwitter, mItem.twitter_uid);
			showLinked(mBtnGoogle, mItem.google_uid);
			return false;
		}
	});

	private void showLinked(Button button, String uid) {
		button.setCompoundDrawablesWithIntrinsicBounds(0, 0, uid != null ? android.R.drawable.checkbox_on_background : 0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalinformaion);

		parser = new JSONParser(this);

		mTextName = (TextView) findViewById(R.id.settings_info_edit_name);
		mTextMail = (TextView) findViewById(R.id.settings_info_edit_mail);
		mBtnFacebook = (Button) findViewById(R.id.settings_info_btn_facebook);
		mBtnTwitter = (Button) findViewById(R.id.settings_info_btn_twiiter);
		mBtnGoogle = (Button) findViewById(R.id.settings_info_btn_google);

		// The SNS names are written as SNSActivity writes them in its title.
		mBtnFacebook.setText("Facebook");
		mBtnTwitter.setText("Twitter");
		mBtnGoogle.setText("Google+");

		UserSwitchItem info = ((MainApplication) getApplicationContext()).getLoginInfo();
		if (info != null) {
			name = MainApplication.isLocale("en") ? info.name_en : info.name_kr;
		}
		mTextName.setText(name);

		((ImageButton) findViewById(R.id.menuButton)).setOnClickListener(this);
		findViewById(R.id.settings_info_btn_pass).setOnClickListener(this);
		mBtnFacebook.setOnClickListener(this);
		mBtnTwitter.setOnClickListener(this);
		mBtnGoogle.setOnClickListener(this);
		findViewById(R.id.settingButton).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Thread newThread = new Thread(requestPersonal);
		newThread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menuButton:
				onBackPressed();
				break;
			case R.id.settings_info_btn_pass:
				Intent passIntent = new Intent(getBaseContext(), PasswordActivity.class);
				passIntent.putExtra("password_modified", passwordModified);
				startActivity(passIntent);
				break;
			case R.id.settings_info_btn_facebook:
				openSNS("facebook");
				break;
			case R.id.settings_info_btn_twiiter:
				openSNS("twitter");
				break;
			case R.id.settings_info_btn_google:
				openSNS("other");
				break;
			case R.id.settingButton:
				startActivity(new Intent(getBaseContext(), NotificationsActivity.class));
				break;
		}
	}

	private void openSNS(String sns) {
		Intent intent = new Intent(getBaseContext(), SNSActivity.class);
		intent.putExtra("sns", sns);
		intent.putExtra("url", url);
		intent.putExtra("username", name);
		startActivity(intent);
	}
}
