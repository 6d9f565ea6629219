/*
 * Two worker runnables talk to the server, and every view change happens on the main thread.
 * requestPersonal's reply goes through reloadHandler, which fills the fields and the shared name,
 * url and passwordModified that the click handlers later hand to PasswordActivity and SNSActivity.
 * requestModify posts the edits, updates the cached login info, reruns requestPersonal inline and
 * shows any refusal through runOnUiThread. onResume starts the load, so the fields are refilled
 * after every visit to a child screen.
 */
package com.Seltelor.seltelor.contents.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.contents.userswitch.UserSwitchItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account from user/personal.json: its name, page address and birth date, which Save
 * sends to user/modify.json, its e-mail, and its linked SNS accounts, with rows leading to the
 * password, SNS link and notification settings. Reloaded on every return, so a link made in
 * SNSActivity shows at once.
 */
public class PersonalInfomationActivity extends Activity implements View.OnClickListener {
	private JSONParser parser;
	private PersonalItem mItem;

	private EditText mEditName;
	private TextView mTextMail;
	private EditText mEditUrl;
	private EditText mEditBirth;
	private TextView mTextError;
	private Button mBtnFacebook;
	private Button mBtnTwitter;
	private Button mBtnGoogle;

	String name = "";
	/**
	 * name starts as "" and url as null until the first reply arrives, so opening SNSActivity
	 * before that sends those values.
	 */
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
			// A fresh item on every reply means a reply with msg false, or one that fails to
			// parse, clears all three checkmarks while leaving the text fields as they were.
			mItem = new PersonalItem();
			try {
				JSONObject result = new JSONObject(String.valueOf(msg.obj));
				if (result.getBoolean("msg")) {
					try { mItem.facebook_uid = result.getString("facebook_uid"); } catch (JSONException e) { }
					try { mItem.twitter_uid = result.getString("twitter_uid"); } catch (JSONException e) { }
					try { mItem.google_uid = result.getString("google_uid"); } catch (JSONException e) { }
					// An English locale reads name_en; any other locale reads name_kr.
					try { name = result.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr"); } catch (JSONException e) { }
					try { url = result.getString("object_code"); } catch (JSONException e) { }
					mEditName.setText(name);
					mEditUrl.setText(url);
					// optString gives "" when birth_date is absent, so the field is blanked rather
					// than kept.
					mEditBirth.setText(result.optString("birth_date"));
					try { mTextMail.setText(result.getString("email")); } catch (JSONException e) { }
					// When the key is absent, passwordModified keeps its previous value, which
					// starts as true.
					try { passwordModified = result.getBoolean("password_modified"); } catch (JSONException e) { }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after a parse failure too, with all three uids null.
			showLinked(mBtnFacebook, mItem.facebook_uid);
			showLinked(mBtnTwitter, mItem.twitter_uid);
			showLinked(mBtnGoogle, mItem.google_uid);
			return false;
		}
	});

	/**
	 * Runs on a worker thread, as PasswordActivity's save does. The one name field goes out as both
	 * name_en and name_kr, as JoinActivity sends it. On success the menu's name follows, unless the
	 * menu shows a gallery that the user switched to.
	 */
	private Runnable requestModify = new Runnable() {
		@Override
		public void run() {
			String newName = mEditName.getText().toString();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name_en", newName));
			params.add(new BasicNameValuePair("name_kr", newName));
			params.add(new BasicNameValuePair("url", mEditUrl.getText().toString()));
			params.add(new BasicNameValuePair("birth_date", mEditBirth.getText().toString()));
			String resultString = parser.sendRequest("user/modify.json", params);
			try {
				final JSONObject result = new JSONObject(resultString);
				final boolean saved = result.getBoolean("msg");
				if (saved) {
					MainApplication app = (MainApplication) getApplicationContext();
					UserSwitchItem info = app.getLoginInfo();
					// info is null when no login is cached. Comparing its userpk with the current
					// account's pk skips the name update when a different account is on show.
					if (info != null && info.userpk.equals(app.currentUserAccountPk())) {
						info.name_en = newName;
						info.name_kr = newName;
						app.setCurrentInfo(info);
					}
					// Reloaded, so the fields and the name and url handed to SNSActivity are the stored ones.
					requestPersonal.run();
					// The toast goes through the application's handler because this code runs on
					// the worker thread.
					app.toastMessage.obtainMessage(0, getString(R.string.message_info_changed)).sendToTarget();
				}
				// The error text is set on the main thread. A success writes "", which clears a
				// reason left by an earlier failed save.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// optString yields "" when the refusal carries no reason.
						mTextError.setText(saved ? "" : result.optString("reason"));
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private void showLinked(Button button, String uid) {
		// The third argument is the right-hand drawable: a checkbox icon when the uid is non-null,
		// or 0 to remove it.
		button.setCompoundDrawablesWithIntrinsicBounds(0, 0, uid != null ? android.R.drawable.checkbox_on_background : 0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalinformaion);

		parser = new JSONParser(this);

		mEditName = (EditText) findViewById(R.id.settings_info_edit_name);
		mTextMail = (TextView) findViewById(R.id.settings_info_edit_mail);
		mEditUrl = (EditText) findViewById(R.id.settings_info_edit_url);
		mEditBirth = (EditText) findViewById(R.id.settings_info_edit_birth);
		mTextError = (TextView) findViewById(R.id.settings_info_text_error);
		mBtnFacebook = (Button) findViewById(R.id.settings_info_btn_facebook);
		mBtnTwitter = (Button) findViewById(R.id.settings_info_btn_twiiter);
		mBtnGoogle = (Button) findViewById(R.id.settings_info_btn_google);

		// The SNS names are written as SNSActivity writes them in its title.
		mBtnFacebook.setText("Facebook");
		mBtnTwitter.setText("Twitter");
		mBtnGoogle.setText("Google+");

		((ImageButton) findViewById(R.id.menuButton)).setOnClickListener(this);
		findViewById(R.id.settings_info_btn_pass).setOnClickListener(this);
		mBtnFacebook.setOnClickListener(this);
		mBtnTwitter.setOnClickListener(this);
		mBtnGoogle.setOnClickListener(this);
		findViewById(R.id.settingButton).setOnClickListener(this);
		findViewById(R.id.settings_info_btn_save).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread on each resume; a reply that arrives later simply overwrites the fields
		// again.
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
				// Before the first reply arrives this is still the default true.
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
				// The Google button passes "other" as the SNS key, not "google".
				openSNS("other");
				break;
			case R.id.settingButton:
				startActivity(new Intent(getBaseContext(), NotificationsActivity.class));
				break;
			case R.id.settings_info_btn_save:
				// No local check is made; any refusal comes back as the server's reason in
				// mTextError.
				new Thread(requestModify).start();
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
