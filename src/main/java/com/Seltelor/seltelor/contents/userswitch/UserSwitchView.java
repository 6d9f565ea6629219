/*
 * Shows a full-screen window for switching between the login account and its galleries. setAdapter
 * starts a thread that requests the gallery list, builds the items with the login account first,
 * marks the entry matching the current user and hands the list to a Handler. Pressing Done posts a
 * change request for the selected entry to a worker thread and closes the window at once. On
 * success the worker applies the new user type and current info and asks the menu to reload. The
 * fields menu, mContext and parser must be set before those threads run, and curPos and userpk are
 * shared with them.
 */
package com.Seltelor.seltelor.contents.userswitch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.MenuView;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.utilities.SeltelorShare;
import com.Seltelor.seltelor.utilities.SeltelorWorksThread;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSwitchView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Must be assigned before the loader finishes, since both background tasks post to its
	 * reloadHandler.
	 */
	public MenuView menu;
	
	private Context mContext;
	private MainApplication mAc;
    private ListView mListView;
    private Button   mBtnDone;
	private ArrayList<UserSwitchItem> mList;
	private JSONParser parser;
	private UserSwitchAdapter mAdapter;
	
	public UserSwitchView(Context context) {
		super(context);
	}

	public UserSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The cast needs the root of layout_userswitch to be this class.
	 */
	public static UserSwitchView fromXml(Context c) {
		return (UserSwitchView) LayoutInflater.from(c).inflate(R.layout.layout_userswitch,null);
	}
	
	/**
	 * The context must be an Activity because of the cast on the next line. This must also run
	 * before show(), which needs mContext.
	 */
	public void setAdapter(MainApplication ac, Context c) {
		mAc=ac;
		mContext=c;
    	parser = new JSONParser((Activity)mContext);
		Thread newThread=new Thread(loadGalleryList);
		newThread.start();
	}

    public void show() {
        // Adds the window only when the view is not already attached, so repeated calls are
        // ignored.
        if (this.getParent() == null) {
        	WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            
			lp.gravity = Gravity.CENTER;
            lp.height = WindowManager.LayoutParams.FILL_PARENT;
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
			lp.windowAnimations = R.style.DialogAnimation;
			wm.addView(this, lp);
        }
    }

    public void destroy() {
		// Any exception from removal, such as when the view is not attached, is ignored.
		try {
        	WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(this);
		} catch (Exception e) {}
    }

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back closes the window on key release, and the event is still passed on.
		if (event.getAction()==KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: destroy(); break;
			}
		}

		return super.dispatchKeyEvent(event);
	}
	
	private Runnable loadGalleryList=new Runnable() {
		public void run() {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("object_fk", mAc.currentUserAccountPk()));

            // A blocking network call, which is why this runs on its own thread.
            String resultString =  parser.sendRequest("user/galleries.json", params);
            
            try {
	            JSONObject json=new JSONObject(resultString);
	            // A missing gallery_list throws JSONException; the catch below then only logs it,
	            // and the list is never shown.
	            JSONArray jAry=json.getJSONArray("gallery_list");
	            mList = new ArrayList<UserSwitchItem>();
            	SharedPreferences prefs = mAc.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);

	            // If reading the login entry fails it is skipped, and the list then starts with a
	            // gallery.
	            try {
	            	UserSwitchItem item=new UserSwitchItem();
	            	item.name_en			= prefs.getString("login_name_en", "");
	            	item.name_kr			= prefs.getString("login_name_kr", "");
	            	item.userpk				= prefs.getString("login_object_fk", "0");
	            	item.userType			= "A";
	            	item.thumbnail			= prefs.getString("login_sns_picture", null);
	            	// The login account's own place: location_* holds the current one, a gallery's after a switch.
	            	item.current_location_en= prefs.getString("login_location_en", "");
	            	item.current_location_kr= prefs.getString("login_location_kr", "");
	            	// Matches by comparing the stored key with the current user index turned into
	            	// a string.
	            	item.selected 			= item.userpk.equals(mAc.getCurrentUserIdx()+"");
	            	// curPos starts as the row of the current user, so the user type set below stays the current one.
	            	if (item.selected) curPos = mList.size();
	            	mList.add(item);
	            } catch (Exception e) {}

	            for(int i=0;i < jAry.length();i++){
	            	JSONObject o=jAry.getJSONObject(i);
	            	UserSwitchItem item=new UserSwitchItem();
	            	// name_kr is read only when name_en is present. A getString on a missing key
	            	// throws and aborts the whole load.
	            	if (o.has("name_en")) {
		            	item.name_en			= o.getString("name_en");
		            	item.name_kr			= o.getString("name_kr");
	            	}
	            	item.userpk				= o.getString("object_fk");
	            	item.userType			= "G";
	            	if (o.has("sns_picture_src")) item.thumbnail = o.getString("sns_picture_src");
	            	if (o.has("location_en")) {
		            	item.current_location_en= o.getString("location_en");
		            	item.current_location_kr= o.getString("location_kr");
	            	}
	            	item.selected 			= item.userpk.equals(mAc.getCurrentUserIdx()+"");
	            	// If no entry matches, curPos keeps its earlier value, which is 0 on the first
	            	// load.
	            	if (item.selected) curPos = mList.size();
	            	mList.add(item);
	            }	
	            
	    		// The row index itself is passed as the user type; for example, the login entry in
	    		// row 0 passes 0.
	    		SeltelorShare.setUserType(curPos);
	    		menu.reloadHandler.sendMessage(menu.reloadHandler.obtainMessage());
	    		
            	// The list is attached through a Handler that was created with the view, so the
            	// adapter is set on that thread's looper rather than on this one.
            	setAdapterHandler.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    
    private Handler setAdapterHandler=new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			mAdapter=new UserSwitchAdapter(mAc, mContext, mList);
			// The child views are looked up only once, and every later load just swaps in a new
			// adapter.
			if (mListView==null) {
			    mListView=(ListView)findViewById(R.id.userswitch_listview);
			    mBtnDone=(Button)findViewById(R.id.userswitch_btn_done);
			    mBtnDone.setOnClickListener(UserSwitchView.this);
			}
			
			mListView.setAdapter(mAdapter);
			return false;
		}
    });

    private int 	curPos;
    private String 	userpk;
    /**
     * Runs on SeltelorWorksThread and reads curPos and userpk as set by onClick.
     */
    private Runnable requestUserChanged=new Runnable() {
		public void run() {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("idx", userpk));

            // Sends the chosen key as idx and applies the change only when the response's msg flag
            // is true.
            String resultString =  parser.sendRequest("user/changeType.json", params);
            
            try {
	            JSONObject json=new JSONObject(resultString);
	            if (json.getBoolean("msg")) {
	            	SeltelorShare.setUserType(curPos);
	    	        // Reads mList and curPos when the task runs, not when it was posted.
	    	        mAc.setCurrentInfo(mList.get(curPos));
	    		    menu.reloadHandler.sendMessage(menu.reloadHandler.obtainMessage());
	            }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

	/**
	 * Done handler. It posts one request for each selected entry with a non-empty key, which is at
	 * most one after an adapter click, and then closes without waiting for the reply.
	 */
	public void onClick(View v) {
		for (int i=0; i<mList.size(); i++) {
			if (mList.get(i).selected && mList.get(i).userpk!=null && !"".equals(mList.get(i).userpk)) {
				curPos = i;
				userpk = mList.get(i).userpk;
        		SeltelorWorksThread.getHandler().post(requestUserChanged);
			}
		}
		
		destroy();
	}
}
