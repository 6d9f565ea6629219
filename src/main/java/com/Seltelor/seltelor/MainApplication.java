/*
 * Holds app-wide state: on start it loads the server URLs into static fields and sets up the
 * shared image loader. Login state lives in two SharedPreferences files. "loginInfo" holds the
 * active profile plus login_-prefixed copies of the logged-in account, and "userPref" holds the
 * stored credentials. getLoginInfo, setLoginInfo and setCurrentInfo read and write the first file.
 * relogin reads the second on a background thread and leaves its outcome in a volatile flag, which
 * callers poll through reloginResult. logout wipes both files, so getLoginInfo returns null
 * afterwards.
 */
package com.Seltelor.seltelor;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap.CompressFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.Seltelor.seltelor.contents.userswitch.UserSwitchItem;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application{
	/**
	 * Filled from string resources in onCreate, so both stay null until the application object has
	 * been created.
	 */
	public static String defaultURL;
	public static String defaultImageURL;
	
	/**
	 * Written by the login thread and read from other threads through reloginResult, hence
	 * volatile; relogin resets it to false before each attempt.
	 */
	private volatile boolean reloginResult;
	
	private Runnable requestLogin = new Runnable(){
		@Override
		public void run() {
			// Picks the login form by whether a password is stored. With one it sends email and
			// password; without one it sends the stored ID as a Facebook uid with regist_method
			// "F". After logout both keys are gone, so the second branch runs with an empty ID.
			SharedPreferences getPref = getSharedPreferences("userPref", MODE_PRIVATE);
			
			ArrayList<NameValuePair> mNameValuePairs;
			mNameValuePairs = new ArrayList<NameValuePair>();
			
			if(getPref.getString("Password", null) != null) {
				mNameValuePairs.add(new BasicNameValuePair("email", getPref.getString("ID", "")));
				mNameValuePairs.add(new BasicNameValuePair("password", getPref.getString("Password", "")));
			} else {
				mNameValuePairs.add(new BasicNameValuePair("regist_method", "F"));
				mNameValuePairs.add(new BasicNameValuePair("facebook_uid", getPref.getString("ID", "")));
			}
			
			JSONParser parser = new JSONParser(MainApplication.this);
			// Blocking network call, which is why this runnable runs on the thread that relogin
			// starts rather than on the caller's thread.
			String result = parser.sendRequest("user/login.json",mNameValuePairs);

			System.out.println("relogin result:"+result);
			try{
				// The flag is set only when the reply parses as JSON and carries a boolean "msg";
				// a parse error or a missing key is caught and leaves it false.
				JSONObject jObject = new JSONObject(result);
				reloginResult = jObject.getBoolean("msg");
			}catch(JSONException e){
				System.out.println(e);
			}
		}
	};
	
	/**
	 * Bound to the thread that constructs the application. Other threads send a Message whose obj
	 * is the text, and it appears as a short toast shifted 80 px up from the screen centre.
	 */
	public Handler toastMessage = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset() - 80);
	        toast.show();   
	        
	        return false;
		}
	});
	
	/**
	 * "en" means any default locale that isn't Korean, so "fr_FR" gives true and "ko_KR" gives
	 * false. Any other code is a substring test, so isLocale("ko") is true for "ko_KR".
	 */
	public static boolean isLocale(String string) {
		if(string.equals("en")){
			return Locale.getDefault().toString().contains("ko") ? false : true;
		}else{
			return Locale.getDefault().toString().contains(string);
		}
	}

	/**
	 * True exactly when "loginInfo" holds an "object_fk" key, which is the same test getLoginInfo
	 * uses to decide between null and an item.
	 */
	public boolean isLogined(){
		return getLoginInfo() != null;
	}
	public void onCreate(){
		super.onCreate();
		// Turns off HTTP connection reuse for the whole process before any request is made.
		System.setProperty("http.keepAlive", "false");
		defaultURL = this.getString(R.string.seltelor_url_http);
		defaultImageURL = this.getString(R.string.seltelor_url_http_image);
		
		// Must run before any ImageLoader use. The disc cache keeps images at most 480x800 as PNG,
		// and the memory cache holds only weak references, so bitmaps can be reclaimed.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        		.discCacheExtraOptions(480, 800, CompressFormat.PNG, 0, null)
        		.memoryCache(new WeakMemoryCache())
        		.build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Set by setLoginInfo from whether the login reply listed any galleries; false when nothing is
	 * stored.
	 */
	public boolean enableSwitchType(){    	
    	return getSharedPreferences("loginInfo", MODE_PRIVATE).getBoolean("user_switch_enabled", false);
    }
	
	public int currentSelectedUserPosition() {
		return getSharedPreferences("loginInfo", MODE_PRIVATE).getInt("user_position", 0);
	}
	
	/**
	 * Reads the login_ copy, which setCurrentInfo never overwrites, so this keeps the logged-in
	 * account's key even while another profile is active.
	 */
	public String currentUserAccountPk() {
		return getSharedPreferences("loginInfo", MODE_PRIVATE).getString("login_object_fk", null);
	}
	
	/**
	 * Returns at once; callers must poll reloginResult, which stays false until the thread
	 * finishes with a successful reply.
	 */
	public void relogin() {
		reloginResult = false;
		Thread newThread = new Thread(requestLogin);
		newThread.start();
	}
	
	public boolean reloginResult() {
		return reloginResult;
	}

	public void logout(){
		//clear all shared preference
		SharedPreferences pref = getSharedPreferences("loginInfo", MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.clear();
		// commit writes synchronously, so once logout returns getLoginInfo already yields null.
		edit.commit();
		
		pref = getSharedPreferences("userPref", MODE_PRIVATE);
		edit = pref.edit();
		edit.clear();
		edit.commit();
	}

	/**
	 * Returns null when no "object_fk" is stored. Otherwise it builds an item with defaults for
	 * absent keys, such as type "A", userpk "0" and a null thumbnail.
	 */
	public UserSwitchItem getLoginInfo(){
		SharedPreferences pref = getSharedPreferences("loginInfo", MODE_PRIVATE);
		UserSwitchItem usi = null;
		boolean hasLoginInfo = pref.getString("object_fk", null) != null;
		if(hasLoginInfo){
			usi = new UserSwitchItem();
			usi.name_en = pref.getString("name_en", "");
			usi.name_kr = pref.getString("name_kr", "");
			usi.userpk = pref.getString("object_fk", "0");
			usi.userType = pref.getString("object_type", "A");
			usi.thumbnail = pref.getString("sns_picture", null);
			usi.current_location_en = pref.getString("location_en", "");
			usi.current_location_kr = pref.getString("location_kr", "");
		}
		return usi;
	}
	
	/**
	 * Yields 0 when nothing is stored (the null item throws) or userpk isn't an integer. For
	 * example "12" gives 12, while "abc" gives 0.
	 */
	public int getCurrentUserIdx(){
		int result = 0;
		try{
			result = Integer.parseInt(getLoginInfo().userpk);
		}catch(Exception e){
			
		}
		return result;
	}
	
	/**
	 * Replaces only the active-profile keys. The login_ copies and user_switch_enabled stay, so
	 * currentUserAccountPk still names the logged-in account.
	 */
	public void setCurrentInfo(UserSwitchItem usi){
		SharedPreferences pref = getSharedPreferences("loginInfo", MODE_PRIVATE);
		Editor edit = pref.edit();
			edit.putString("name_en", usi.name_en);
			edit.putString("name_kr", usi.name_kr);
			edit.putString("object_fk", usi.userpk);
			edit.putString("object_type", usi.userType);
			edit.putString("sns_picture", usi.thumbnail);
			edit.putString("location_kr", usi.current_location_kr);
			edit.putString("location_en", usi.current_location_en);
		edit.commit();
	}
	
	/**
	 * Writes each field twice, once as the active profile and once under a login_ prefix, and
	 * always sets the active type to "A".
	 */
	public void setLoginInfo(JSONObject data){
		SharedPreferences pref = getSharedPreferences("loginInfo", MODE_PRIVATE);
		Editor edit = pref.edit();
		try{
			edit.putString("name_en", data.getString("name_en"));
			edit.putString("login_name_en", data.getString("name_en"));
			edit.putString("name_kr", data.getString("name_kr"));
			edit.putString("login_name_kr", data.getString("name_kr"));
			edit.putString("object_fk", data.getString("userpk"));
			edit.putString("login_object_fk", data.getString("userpk"));
			edit.putString("object_type", "A");
			// A missing gallery_list throws JSONException too, so this flag follows the same
			// all-or-nothing rule as the other fields.
			edit.putBoolean("user_switch_enabled", data.getJSONArray("gallery_list").length() > 0);
			edit.putString("sns_picture", data.getString("thumbnail"));
			edit.putString("login_sns_picture", data.getString("thumbnail"));
			edit.putString("location_kr", data.getString("current_location_kr"));
			edit.putString("login_location_kr", data.getString("current_location_kr"));
			edit.putString("location_en", data.getString("current_location_en"));
			edit.putString("login_location_en", data.getString("current_location_en"));
		}catch(JSONException e){
			e.printStackTrace();
			// An answer without one of the fields is not stored, so the fields stay those of one login.
			return;
		}
		
		edit.commit();
	}

}
