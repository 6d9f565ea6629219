/*
 * Lets the user link or unlink one social network (Facebook, Twitter or Google+, chosen by the
 * "sns" extra) and choose whether to post there. On start, a worker thread fetches the current
 * link ids from user/personal.json into mItem. reloadHandler then redraws the status text, button
 * label and checkbox. The link button either clears the id or opens a login screen whose result
 * fills it, and either way requestModify sends the new state to user/modify.json. The checkbox
 * stores a per-user posting flag in the "userPref" preferences.
 */
package com.Seltelor.seltelor.contents.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Seltelor.seltelor.FacebookLoginActivity;
import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.TwitterLoginActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SNS 앱을 사용하고 있는지에 대한 여부를 설정할 수 있는 화면
 */
public class SNSActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Network codes kept in snsType; init picks one from the launch intent, and most handlers
	 * branch on it.
	 */
	private static final int FB_TYPE = 1;
	private static final int TW_TYPE = 2;
	private static final int GG_TYPE = 3;
	/**
	 * Request codes matched in onActivityResult to tell which id the returned data carries:
	 * REQUEST_UID for Twitter, REQUEST_FACEBOOK_UID for Facebook, REQUEST_GOOGLE_UID for Google+.
	 */
	public static final int REQUEST_UID = 1;
	public static final int REQUEST_FACEBOOK_UID = 2;
	
	public static final int REQUEST_GOOGLE_UID = 3;
	private JSONParser parser;

	/**
	 * Link ids shared between worker threads and main-thread handlers; a null id means that
	 * network is not linked.
	 */
	private PersonalItem mItem;
	private Button mBtnUnlink;
	private TextView mTextNavi;
	private ImageButton mBtnBack;
	private TextView mTextSNS;
	private CheckBox mChkPost;
	
	String url;
	
	/**
	 * False until the first redraw, so checkbox changes before the server state is known store no
	 * preference.
	 */
	boolean interact;
	int snsType;

	/**
	 * Each id is read in its own try, so an absent field keeps its earlier value without stopping
	 * the others. The redraw is requested also when the answer can't be parsed or msg is false.
	 */
	private Runnable requestPersonal = new Runnable() {
    	@Override
    	public void run() {
    		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    		String resultString = parser.sendRequest("user/personal.json", params);

    		try {
    			JSONObject result = new JSONObject(resultString);
    			boolean ret = result.getBoolean("msg");

    			if (ret) {

    					try{
    						mItem.facebook_uid = result.getString("facebook_uid");
    					}catch(Exception e){e.printStackTrace();}

    					try{
    						mItem.twitter_uid = result.getString("twitter_uid");
    					}catch(Exception e){e.printStackTrace();}

    					try{
    						mItem.google_uid = result.getString("google_uid");
    					}catch(Exception e){e.printStackTrace();}
						
						try{
							url = result.getString("object_code");
						}catch(Exception e){e.printStackTrace();}
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}

    		reloadHandler.sendMessage(reloadHandler.obtainMessage());
    	}
    };

    /**
     * Only the current network is reported: for Twitter with id "42" it sends twitter=on and
     * twitter_uid=42, with a null id just twitter=off. Any type other than Facebook or Twitter is
     * sent as googleplus.
     */
    private Runnable requestModify = new Runnable() {
    	@Override
    	public void run() {
    		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    	if(snsType==FB_TYPE) {
	    		params.add(new BasicNameValuePair("facebook", mItem.facebook_uid == null ? "off" : "on"));
	    		if (mItem.facebook_uid != null) {
	    			params.add(new BasicNameValuePair("facebook_uid", mItem.facebook_uid));
	    		}
	    	} else if(snsType==TW_TYPE) {
	    		params.add(new BasicNameValuePair("twitter", mItem.twitter_uid == null ? "off" : "on"));
	    		if (mItem.twitter_uid != null) {
	    			params.add(new BasicNameValuePair("twitter_uid", mItem.twitter_uid));
	    		}
	    	} else {
	    		params.add(new BasicNameValuePair("googleplus", mItem.google_uid == null ? "off" : "on"));
	    		if (mItem.google_uid != null) {
	    			params.add(new BasicNameValuePair("googleplus_uid", mItem.google_uid));
	    		}
	    	}
	    		
	    	params.add(new BasicNameValuePair("url", getIntent().getStringExtra("url")));
	    	
	    	String resultString = parser.sendRequest("user/modify.json", params);

	    	try {
	    		JSONObject result = new JSONObject(resultString);
	    		boolean ret = result.getBoolean("msg");

	    		// The screen is redrawn when the server reports success, and reloaded below when the answer can't be read.
	    		if (ret) {
	    			reloadHandler.sendEmptyMessage(0);
	    		}
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    		// An answer that can't be read: the links are read again from the server and shown.
	    		requestPersonal.run();
	    	}
    	}
    };

    /**
     * Runs on the looper of the thread that built the activity, so views are not touched from
     * worker threads. A linked network shows the box checked only when the stored flag is 2, and
     * the default 0 shows unchecked. Once interact is true, a setChecked that changes the box also
     * fires onCheckedChanged, so redrawing an unlinked network stores 1.
     */
    private Handler reloadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean linked = false; // SNS 연결 여부
			// Keys are suffixed with the logged-in user's pk, so each account keeps its own flags;
			// login info must exist here.
			String userpk = ((MainApplication) SNSActivity.this.getApplicationContext()).getLoginInfo().userpk;
			if(snsType==FB_TYPE) {
				if (mItem.facebook_uid != null) {
					linked = true;
					SharedPreferences shared_pref = SNSActivity.this.getSharedPreferences("userPref", MODE_PRIVATE);
					int fbPublish = shared_pref.getInt("facebook_publish"+userpk, 0);
					mChkPost.setChecked(fbPublish == 2);
				} else {
					mChkPost.setChecked(false);
				}	
			} else if(snsType==TW_TYPE) {
				if (mItem.twitter_uid != null) {
					linked = true;
					SharedPreferences shared_pref = SNSActivity.this.getSharedPreferences("userPref", MODE_PRIVATE);
					int twPublish = shared_pref.getInt("twitter_publish"+userpk, 0);
					mChkPost.setChecked(twPublish == 2);
				} else {
					mChkPost.setChecked(false);
				}	
			} else if(snsType==GG_TYPE) {
				if (mItem.google_uid != null) {
					linked = true;
					SharedPreferences shared_pref = SNSActivity.this.getSharedPreferences("userPref", MODE_PRIVATE);
					int ggPublish = shared_pref.getInt("google_publish"+userpk, 0);
					mChkPost.setChecked(ggPublish == 2);
				} else {
					mChkPost.setChecked(false);
				}
			}

			if (linked) {
				mTextSNS.setText(getString(R.string.personal_account_linked,
						mTextNavi.getText().toString(),
						getIntent().getStringExtra("username") // 유저 ID
						));
				mBtnUnlink.setText(getString(R.string.personal_button_disconnect));
			} else {
				mTextSNS.setText(getString(R.string.personal_account_no_link,
						mTextNavi.getText().toString()));
				mBtnUnlink.setText(getString(R.string.personal_button_connect));
			}
			// Set only after the checkbox is synced, which arms onCheckedChanged.
			interact = true;
			return false;
		}
    });

	/**
	 * Must run after setContentView because it looks up the views. snsType and mItem are set
	 * before the personal request thread starts, since that thread and the redraw read them.
	 */
	private void init() {
		parser = new JSONParser(this);
		
		mItem = new PersonalItem();

		mTextNavi = (TextView) findViewById(R.id.naviTitle);
		mBtnBack = (ImageButton) findViewById(R.id.menuButton);

		mTextSNS = (TextView) findViewById(R.id.setting_sns_text);
		mChkPost = (CheckBox) findViewById(R.id.settings_sns_chk_post);
		mBtnUnlink = (Button) findViewById(R.id.settings_sns_btn_unlink);

		mBtnBack.setOnClickListener(this);
		mBtnUnlink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The id is cleared locally before the thread starts, so the modify request reads
				// null and reports off; the SDK logout does not wait for the server. An unlinked
				// network opens the login screen instead.
				if (snsType == FB_TYPE) {
					if (mItem.facebook_uid != null) {
						mItem.facebook_uid = null;
						Thread newThread = new Thread(requestModify);
						newThread.start();
						FacebookLoginActivity.onClickLogout();
					} else {
						Intent intent = new Intent(getApplicationContext(),FacebookLoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityForResult(intent, REQUEST_FACEBOOK_UID);
					}
				} else if(snsType==TW_TYPE) {
					if (mItem.twitter_uid != null) {
						mItem.twitter_uid = null;
						Thread newThread = new Thread(requestModify);
						newThread.start();
						TwitterLoginActivity.logout(getApplicationContext());
					} else {
						Intent intent = new Intent(getApplicationContext(),TwitterLoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("returnUid", true);
						startActivityForResult(intent, REQUEST_UID);
					}
				}
			}
		});
		mChkPost.setOnCheckedChangeListener(this);

		// getExtras must not be null; any sns value other than facebook or twitter, including
		// none, selects Google+.
		if ("facebook".equals(getIntent().getExtras().getString("sns"))) {
			snsType = FB_TYPE;
			mTextNavi.setText("Facebook");
		} else if("twitter".equals(getIntent().getExtras().getString("sns"))) {
			snsType = TW_TYPE;
			mTextNavi.setText("Twitter");
		} else {
			snsType = GG_TYPE;
			mTextNavi.setText("Google+");
		}

		//기본적으로 connected 되지 않음으로 놓고 들어옴
		mTextSNS.setText(getString(R.string.personal_account_no_link,
				mTextNavi.getText().toString()));
		((TextView) findViewById(R.id.sns_text)).setText(getString(R.string.personal_account_rescape, mTextNavi.getText().toString()));

		Thread newThread = new Thread(requestPersonal);
		newThread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_sns);

		init();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menuButton:
				onBackPressed();
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Stores 2 when posting is turned on and 1 when turned off, under the per-user key.
		// Turning it on while unlinked stores nothing and clicks the link button instead.
		if (interact) {
			SharedPreferences shared_pref = getSharedPreferences("userPref", MODE_PRIVATE);
			String userpk = ((MainApplication) getApplicationContext()).getLoginInfo().userpk;

			if (snsType == FB_TYPE) {
				if (isChecked) {
					if (mItem.facebook_uid == null) {
						mBtnUnlink.performClick();
					} else {
						SharedPreferences.Editor faceEditor = shared_pref.edit();
						faceEditor.putInt("facebook_publish"+userpk, 2);
						faceEditor.commit();
					}
				} else {
					SharedPreferences.Editor faceEditor = shared_pref.edit();
					faceEditor.putInt("facebook_publish"+userpk, 1);
					faceEditor.commit();
				}
			} else if (snsType == TW_TYPE) {
				if (isChecked) {
					if (mItem.twitter_uid == null) {
						mBtnUnlink.performClick();
					} else {
						SharedPreferences.Editor twitterEditor = shared_pref.edit();
						twitterEditor.putInt("twitter_publish"+userpk, 2);
						twitterEditor.commit();
					}
				} else {
					SharedPreferences.Editor twitterEditor = shared_pref.edit();
					twitterEditor.putInt("twitter_publish" + userpk, 1);
					twitterEditor.commit();
				}
			}else {
				if (isChecked) {
					if (mItem.google_uid == null) {
						mBtnUnlink.performClick();
					} else {
						SharedPreferences.Editor ggEditor = shared_pref.edit();
						ggEditor.putInt("google_publish"+userpk, 2);
						ggEditor.commit();
					}
				} else {
					SharedPreferences.Editor ggEditor = shared_pref.edit();
					ggEditor.putInt("google_publish"+userpk, 1);
					ggEditor.commit();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any successful result, whatever its code, sends a modify request; a cancelled login
		// sends nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_UID) {
				if (data != null) {
					// Twitter returns its id as a long, stored as its decimal string.
					mItem.twitter_uid = String.valueOf(data.getExtras().getLong("T_UID"));
				}
			} else if(requestCode==REQUEST_FACEBOOK_UID) {
				if(data!=null) {
					mItem.facebook_uid = String.valueOf(data.getExtras().getString("facebook_uid"));
				}
			} else if(requestCode == REQUEST_GOOGLE_UID) {
				mItem.google_uid = String.valueOf(data.getExtras().getString("google_uid"));
			}
			
			System.out.println("url(onActivityResult) : " + getIntent().getStringExtra("url"));
			Thread newThread = new Thread(requestModify);
			newThread.start();
		}
	}
}
