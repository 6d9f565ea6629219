/*
 * Shows twelve notification check boxes, a mobile and a mail choice for each of six kinds, and
 * keeps them in step with the server. On creation a background thread fetches the stored settings
 * and parks each one as a Boolean in its box's tag. A message to reloadHandler then copies the
 * tags into the checked states on the UI thread and sets loaded. Leaving by the back key or the
 * menu button sends every box's state as Y or N on another background thread, but only once loaded
 * is set.
 */
package com.Seltelor.seltelor.contents.settings;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Shared by both request runnables, and both of its sendRequest calls run on worker threads
	 * started by init and onBackPressed.
	 */
	private JSONParser parser;
	private ImageButton mBtnBack;
	/**
	 * Boxes come in pairs per notification kind: the Mobi box maps to the key ending _m and the
	 * Mail box to the key ending _e, in both the load and the save.
	 */
	private CheckBox mChkFollowerMobi;
	private CheckBox mChkFollowerMail;
	private CheckBox mChkActMobi;
	private CheckBox mChkActMail;
	private CheckBox mChkMsgMobi;
	private CheckBox mChkMsgMail;
	private CheckBox mChkFeedbackMobi;
	private CheckBox mChkFeedbackMail;
	private CheckBox mChkInviteMobi;
	private CheckBox mChkInviteMail;
	private CheckBox mChkExhibitionMobi;
	private CheckBox mChkExhibitionMail;
	// True once every box shows the stored setting; until then leaving saves nothing, so the
	// server keeps what it has.
	private boolean loaded;
	/**
	 * Must run after setContentView, because every findViewById here reads the inflated layout;
	 * the load thread is started last so requestNoti sees all twelve fields already assigned.
	 */
	private void init() {
		parser=new JSONParser(NotificationsActivity.this);
		mBtnBack = (ImageButton) findViewById(R.id.menuButton);
		
		mChkFollowerMobi=(CheckBox)findViewById(R.id.settings_noti_chk_follower_mobi);
		mChkFollowerMail=(CheckBox)findViewById(R.id.settings_noti_chk_follower_mail);
		
		mChkActMobi=(CheckBox)findViewById(R.id.settings_noti_chk_activities_mobi);
		mChkActMail=(CheckBox)findViewById(R.id.settings_noti_chk_activities_mail);
		
		mChkMsgMobi=(CheckBox)findViewById(R.id.settings_noti_chk_messages_mobi);
		mChkMsgMail=(CheckBox)findViewById(R.id.settings_noti_chk_messages_mail);
		
		mChkFeedbackMobi=(CheckBox)findViewById(R.id.settings_noti_chk_feedbacks_mobi);
		mChkFeedbackMail=(CheckBox)findViewById(R.id.settings_noti_chk_feedbacks_mail);
		
		mChkInviteMobi=(CheckBox)findViewById(R.id.settings_noti_chk_invite_mobi);
		mChkInviteMail=(CheckBox)findViewById(R.id.settings_noti_chk_invite_mail);
		
		mChkExhibitionMobi=(CheckBox)findViewById(R.id.settings_noti_chk_exhibition_mobi);
		mChkExhibitionMail=(CheckBox)findViewById(R.id.settings_noti_chk_exhibition_mail);
		
		mBtnBack.setOnClickListener(this);
		Thread newThread=new Thread(requestNoti);
		newThread.start();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		init();
	}
	/**
	 * Fetches the stored settings with an empty parameter list. Results go into view tags rather
	 * than checked states, and reloadHandler later copies them across on the UI thread.
	 */
	private Runnable requestNoti = new Runnable() {

		@Override
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			String resultString = parser.sendRequest("user/notification.json",
					params);
			try {
				JSONObject result = new JSONObject(resultString);
				// If msg is false, or missing so that this line throws, no tag is written and all
				// twelve stay null.
				boolean ret=result.getBoolean("msg");
				if(ret){
					try {
						// Each key has its own try, so one missing key leaves only that tag null.
						// Only the exact string Y gives true: Y becomes true, while N, y or any
						// other value becomes false.
						mChkFollowerMobi.setTag("Y".equals(result.getString("newfollowers_m")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkFollowerMail.setTag("Y".equals(result.getString("newfollowers_e")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkActMobi.setTag("Y".equals(result.getString("followeractivities_m")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkActMail.setTag("Y".equals(result.getString("followeractivities_e")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkMsgMobi.setTag("Y".equals(result.getString("messages_m")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkMsgMail.setTag("Y".equals(result.getString("messages_e")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkFeedbackMobi.setTag("Y".equals(result.getString("feedbacks_m")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkFeedbackMail.setTag("Y".equals(result.getString("feedbacks_e")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkInviteMobi.setTag("Y".equals(result.getString("invite_m")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkInviteMail.setTag("Y".equals(result.getString("invite_e")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkExhibitionMobi.setTag("Y".equals(result.getString("exhibition_m")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkExhibitionMail.setTag("Y".equals(result.getString("exhibition_e")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
				// Sent on every path, failures included, so the handler always runs; with any null
				// tag it stops before setting loaded.
				Message m=reloadHandler.obtainMessage();
				reloadHandler.sendMessage(m);
		}
	};
	/**
	 * Saves the current state of all twelve boxes; every request carries every key, as Y when
	 * checked and N otherwise, so the server receives a full set rather than only the boxes that
	 * changed.
	 */
	private Runnable requestNotiModi= new Runnable(){

		@Override
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("newfollowers_m", mChkFollowerMobi.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("newfollowers_e", mChkFollowerMail.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("followeractivities_m", mChkActMobi.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("followeractivities_e", mChkActMail.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("messages_m", mChkMsgMobi.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("messages_e", mChkMsgMail.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("feedbacks_m", mChkFeedbackMobi.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("feedbacks_e", mChkFeedbackMail.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("invite_m", mChkInviteMobi.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("invite_e", mChkInviteMail.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("exhibition_m", mChkExhibitionMobi.isChecked()?"Y":"N"));
			params.add(new BasicNameValuePair("exhibition_e", mChkExhibitionMail.isChecked()?"Y":"N"));
			String resultString = parser.sendRequest("user/notificationModify.json",
					params);
			try {
				JSONObject result = new JSONObject(resultString);
				boolean ret=result.getBoolean("msg");
				if(ret){
					try {
						mChkFollowerMobi.setChecked("Y".equals((result.getString("newfollowers_m"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkFollowerMail.setChecked("Y".equals((result.getString("newfollowers_e"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkActMobi.setChecked("Y".equals((result.getString("followeractivities_m"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkActMail.setChecked("Y".equals((result.getString("followeractivities_e"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkMsgMobi.setChecked("Y".equals((result.getString("messages_m"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkMsgMail.setChecked("Y".equals((result.getString("messages_e"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkFeedbackMobi.setChecked("Y".equals((result.getString("feedbacks_m"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkFeedbackMail.setChecked("Y".equals((result.getString("feedbacks_e"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkInviteMobi.setChecked("Y".equals((result.getString("invite_m"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkInviteMail.setChecked("Y".equals((result.getString("invite_e"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkExhibitionMobi.setChecked("Y".equals((result.getString("exhibition_m"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mChkExhibitionMail.setChecked("Y".equals((result.getString("exhibition_e"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
				// The handler copies the tags from the initial load back into the boxes; this
				// runnable never changes those tags.
				Message m=reloadHandler.obtainMessage();
				reloadHandler.sendMessage(m);
		}
		
	};
	// Applies the states stored in the check box tags on the UI thread
	private Handler reloadHandler = new Handler() {
		// Copies tags in a fixed order. A null tag makes the Boolean unboxing throw, and the empty
		// catch then leaves that box and every later one unchanged. For example, if only
		// messages_e was absent from the load, the five boxes before it are set, the six after it
		// are not, and loaded stays false.
		@Override
		public void handleMessage(Message msg) {
			try{
				mChkFollowerMobi.setChecked((Boolean)mChkFollowerMobi.getTag());
				mChkFollowerMail.setChecked((Boolean)mChkFollowerMail.getTag());
				mChkActMobi.setChecked((Boolean)mChkActMobi.getTag());
				mChkActMail.setChecked((Boolean)mChkActMail.getTag());
				mChkMsgMobi.setChecked((Boolean)mChkMsgMobi.getTag());
				mChkMsgMail.setChecked((Boolean)mChkMsgMail.getTag());
				mChkFeedbackMobi.setChecked((Boolean)mChkFeedbackMobi.getTag());
				mChkFeedbackMail.setChecked((Boolean)mChkFeedbackMail.getTag());
				mChkInviteMobi.setChecked((Boolean)mChkInviteMobi.getTag());
				mChkInviteMail.setChecked((Boolean)mChkInviteMail.getTag());
				mChkExhibitionMobi.setChecked((Boolean)mChkExhibitionMobi.getTag());
				mChkExhibitionMail.setChecked((Boolean)mChkExhibitionMail.getTag());
				// Reached only when all twelve tags held a Boolean; this is the only place loaded
				// becomes true.
				loaded = true;
			}catch(Exception e){
			}

		}
	};
	@Override
	public void onBackPressed() {
		Thread newThread=new Thread(requestNotiModi);
		if(loaded) newThread.start();
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		// The menu button goes through onBackPressed, so it saves under the same loaded rule as
		// the back key.
		switch (v.getId()) {
		case R.id.menuButton:
			onBackPressed();
			break;

		default:
			break;
		}

	}

}
