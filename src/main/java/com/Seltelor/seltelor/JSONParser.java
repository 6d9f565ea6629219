/*
 * Sends POST requests to paths under a base URL held in a string resource and returns the reply
 * body as text, or "" when the request throws. Each instance creates one HttpClient on first use
 * and reuses it. A session cookie passes between instances through the "Cookie" preferences: it is
 * read before each request, and the store's first cookie is written back afterwards. A form reply
 * containing "notlogined" while the app is logged in triggers a re-login with stored credentials
 * and a retry. sendListRequests adds paging on top, remembering the last URL, params and page and
 * collecting items into mList.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;

import com.Seltelor.seltelor.contents.CollectionItemList;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser{
	
	/**
	 * Chooses the type letter sendListRequests stores for each item.
	 */
	public enum ListType{
		ARTWORK_LIST, EVENT_LIST, PROJECT_ITEMS, RESCAPE_ITEMS
	}
	
	private MainApplication application;
	public HttpClient httpClient;
	
	/**
	 * Set by callers before paging; null or RESCAPE_ITEMS makes items take the server's
	 * object_type.
	 */
	public ListType listType;
	public int index;
	/**
	 * The current page, kept between calls; 0 means none yet and becomes 1 on the next list
	 * request.
	 */
	public int pageIndex;
	public boolean isEnded;
	/**
	 * Remembered so a later call can pass a null url or params and reuse them, e.g. to fetch
	 * another page.
	 */
	private ArrayList<NameValuePair> lastParams;
	private String lastUrl;
	
	/**
	 * Holds items across pages until a call passes clear; created only by the Activity
	 * constructor.
	 */
	private ArrayList<CollectionItemList> mList;
	
	public JSONParser(Activity acc){
		// Keeps only the application object from the activity passed in.
		application = (MainApplication) acc.getApplicationContext();
		mList = new ArrayList<CollectionItemList>();
	}
	public JSONParser(MainApplication app){
		application = app;
	}
	public String sendListRequests(String url, ArrayList<NameValuePair> params, int index, boolean clear){
		
		if(url!=null){
			lastUrl = url;
		}
		if(params!=null){
			lastParams = params;
		}
		// Page choice: index 3 sets page 3; index 0 keeps the current page unless it is 0 or clear
		// is set, and both of those start at 1.
		if(index!=0){
			pageIndex = index;
		}else if(pageIndex==0 || clear){
			pageIndex = 1;
		}
		if(clear){
			mList.clear();
		}
		
		// A copy, so the page pairs don't pile up in lastParams over repeated calls.
		ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>(lastParams);
		// The same page number goes out under three names: pageIndex, pageindex and index.
		params2.add(new BasicNameValuePair("pageIndex",pageIndex+""));
		params2.add(new BasicNameValuePair("pageindex",pageIndex+""));
		params2.add(new BasicNameValuePair("index",pageIndex+""));
		
		String result = sendRequest(lastUrl, params2);
		
		try {
			JSONArray arr = new JSONObject(result).getJSONArray("listitems");
			for(int i=0;i<arr.length();i++){
				JSONObject res = arr.getJSONObject(i);
				CollectionItemList ci = new CollectionItemList();
				ci.idx = res.getString("idx");
				// ARTWORK_LIST and PROJECT_ITEMS give "A" and EVENT_LIST gives "E"; otherwise the
				// reply's object_type is used when present and not null.
				if(listType==ListType.ARTWORK_LIST || listType==ListType.PROJECT_ITEMS){
					ci.type = "A";
				}else if(listType==ListType.EVENT_LIST){
					ci.type = "E";
				}else if(!res.isNull("object_type")){
					ci.type = res.getString("object_type");
				}
				mList.add(ci);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	public String sendRequest(String url){
		return sendRequest(url, null);
	}
	public String sendRequest(String url, ArrayList<NameValuePair> params){
		String result="";
		HttpResponse httpResponse;
		
		// Through these preferences the cookie survives between parser instances and between app
		// runs.
		SharedPreferences cookiePref = application.getSharedPreferences("Cookie", Context.MODE_PRIVATE);
		
		try {
			String postURL = application.getString(R.string.seltelor_url_http)+url; 
			
			System.out.println("URL: "+postURL);
			
			HttpPost post = new HttpPost(postURL);
			if(params!=null){
				// Form fields are URL-encoded as UTF-8; with null params the POST has no body.
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
				post.setEntity(ent);
			}
			if(httpClient==null){
				httpClient = getNewHttpClient();
			}
			// The stored cookie is re-added each time; the store keeps one cookie per name, domain
			// and path, so a repeat replaces rather than adds.
			if(cookiePref.getString("name", null)!=null){
				BasicClientCookie cookie = new BasicClientCookie(cookiePref.getString("name", null), cookiePref.getString("value", null));
				cookie.setPath(cookiePref.getString("path", null));
				cookie.setDomain(cookiePref.getString("domain", null));
				((DefaultHttpClient)httpClient).getCookieStore().addCookie(cookie);
			}
			httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			// Both timeouts are 60000 ms, set on the shared client before every request.
			httpClient.getParams().setParameter("http.connection.timeout", 60000);
			httpClient.getParams().setParameter("http.socket.timeout", 60000);
			
			httpResponse = httpClient.execute(post);
			// Any failure up to here leaves result as "", which the checks below treat as an
			// ordinary reply.
			result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Re-login happens only when the reply says "notlogined" and the app still counts itself
		// as logged in.
		if(result.contains("notlogined")&&application.isLogined()){
			SharedPreferences prefs = application.getSharedPreferences("userPref", Context.MODE_PRIVATE);
			ArrayList<NameValuePair> loginParams = new ArrayList<NameValuePair>();
			// A stored Password means an email account; without one, the ID is sent as a Facebook
			// uid with regist_method F.
			if(prefs.getString("Password", null)!=null){
        		loginParams.add(new BasicNameValuePair("email",prefs.getString("ID", "")));
        		loginParams.add(new BasicNameValuePair("password",prefs.getString("Password", "")));
        	}else{
        		loginParams.add(new BasicNameValuePair("regist_method","F"));
        		loginParams.add(new BasicNameValuePair("facebook_uid",prefs.getString("ID", "")));
        	}
			
			// A fresh parser logs in with its own client and writes its session cookie into the
			// shared preferences, which the retry below reads back.
			JSONParser parser = new JSONParser(application);
			String rst = parser.sendRequest("user/login.json", loginParams);
			
			System.out.println("relogin result:"+rst);
			
			// A failed re-login returns the server's own answer, which callers read as a refusal.
			try{
				JSONObject obj = new JSONObject(rst);
				if(obj.getBoolean("msg")){
					result = sendRequest(url, params);
				}else{
					// Clearing loginInfo is the forced logout; the login screen then opens.
					SharedPreferences login = application.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		        	SharedPreferences.Editor editor = login.edit();
		        	editor.clear();
		        	editor.commit();
					
					//authentication 만료시 강제 로그아웃
		        	Intent intent = new Intent(application, LoginActivity.class);
		        	intent.putExtra("finish_after_login", true);
		        	// NEW_TASK is needed because the start comes from the application context, not
		        	// from an activity.
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	application.startActivity(intent);
		        	Message msg = application.toastMessage.obtainMessage();
		        	msg.obj = "You need to re-login";
		        	application.toastMessage.sendMessage(msg);
				}
			}catch(JSONException e){
				
			}
		}
		
		// Only the first cookie in the store is saved.
		BasicCookieStore store = (BasicCookieStore)((DefaultHttpClient)httpClient).getCookieStore();
		List<Cookie> c = store.getCookies();
		if(c.size()>0){
			Cookie cookie = c.get(0);
			SharedPreferences.Editor editor = cookiePref.edit();
			editor.putString("name", cookie.getName());
			editor.putString("value", cookie.getValue());
			editor.putString("path", cookie.getPath());
			editor.putString("domain", cookie.getDomain());
			editor.commit();
		}
		
		return result;
	}
	/**
	 * Multipart variant for uploads: each param becomes a UTF-8 text part, and each FilePair a
	 * file part under its name. params must hold BasicNameValuePair instances, since each one is
	 * cast. It sends the stored cookie but neither checks for notlogined nor saves cookies back.
	 */
	public String sendRequest(String url, ArrayList<NameValuePair> params, ArrayList<FilePair> files){
		String result="";
		HttpResponse httpResponse;
		
		SharedPreferences cookiePref = application.getSharedPreferences("Cookie", Context.MODE_PRIVATE);
		
		try {
			String postURL = application.getString(R.string.seltelor_url_http)+url; 
			
			HttpPost post = new HttpPost(postURL);
			MultipartEntity reqEntity = new MultipartEntity();
			
			Charset chars = Charset.forName("UTF-8");
			
			if(params!=null){
				for(int i=0; i<params.size(); i++){
					BasicNameValuePair param = (BasicNameValuePair) params.get(i);
					reqEntity.addPart(param.getName(),new StringBody(param.getValue(),chars));
				}
			}
			if(files!=null){
				for(int i=0; i<files.size(); i++){
					reqEntity.addPart(files.get(i).name,new FileBody(files.get(i).file));
				}
			}
			post.setEntity(reqEntity);
			
			if(httpClient==null){
				httpClient = getNewHttpClient();
			}
			if(cookiePref.getString("name", null)!=null){
				BasicClientCookie cookie = new BasicClientCookie(cookiePref.getString("name", null), cookiePref.getString("value", null));
				cookie.setPath(cookiePref.getString("path", null));
				cookie.setDomain(cookiePref.getString("domain", null));
				((DefaultHttpClient)httpClient).getCookieStore().addCookie(cookie);
			}
			httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			httpClient.getParams().setParameter("http.connection.timeout", 60000);
			httpClient.getParams().setParameter("http.socket.timeout", 60000);
			
			httpResponse = httpClient.execute(post);
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {    
			  result = EntityUtils.toString(resEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Borrows a default client's params and scheme registry, then rebuilds the client on a
	 * thread-safe connection manager.
	 */
	public static DefaultHttpClient getThreadSafeClient() {
		DefaultHttpClient client = new DefaultHttpClient();
	  	ClientConnectionManager mgr = client.getConnectionManager();
	  	HttpParams params = client.getParams();
	  	client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	  	return client;
	}
	/**
	 * Registers http on port 80 and https on port 443 with the default SSL factory; the
	 * thread-safe manager lets one client serve several threads. Any setup failure falls back to a
	 * plain default client.
	 */
	public HttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
}
