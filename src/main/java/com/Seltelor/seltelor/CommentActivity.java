/*
 * Shows the comment list for one item, posts new comments and lets users delete their own comments
 * by swiping a row. The intent's "type" picks the post and list endpoints in onCreate, and its
 * "idx" goes with every request. Each network call runs on a new thread (requestList, requestPost,
 * requestDelete) and reports back through a main-thread Handler. reloadHandler swaps the fetched
 * rows into mList, sendRequest reloads after a post, deleteItemHandler removes one row and
 * toastMessage shows errors. The workers build copies, while the handlers and UI listeners edit
 * mList, the adapter's backing list.
 */
package com.Seltelor.seltelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.Seltelor.seltelor.module.CommentAdapter;
import com.Seltelor.seltelor.module.CommentList;
import com.Seltelor.seltelor.module.SwipeDetector;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {
	/**
	 * Its login info decides, in the swipe handler, whether a row offers a delete button.
	 */
	MainApplication application;
	JSONParser parser;
	EditText commentField;
	ProgressDialog mDialog;
	private PullToRefreshListView listView;
    private CommentAdapter mAdapter;
	private ArrayList<CommentList> mList;
	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<CommentList> loadedList;
	/**
	 * Set from the "type" extra in onCreate; they stay null for any type other than A, B, F, G or
	 * H.
	 */
	String sendURL, requestURL;
	/**
	 * Written by the delete tap and cleared by deleteItemHandler; requestDelete reads its own copy
	 * from the thread name.
	 */
	String[] infoToDelete;
	/**
	 * Set only by a pull-to-refresh and cleared by reloadHandler, so a second pull during a load
	 * starts nothing.
	 */
	boolean isLoading;
	int index;
	
	/**
	 * Sent from requestPost after a post, refused or not. It clears the list on the main thread and
	 * reloads it from the start.
	 */
	Handler sendRequest = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Clears again on the main thread before starting requestList, whose worker starts
			// from the current rows, so the reload holds only the server's rows.
			mAdapter.clear();
			index = 1;
			Thread newThread = new Thread(requestList);
			newThread.start();
			return true;
		}
	});
	
	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parentView, View clickedView, int position, long id) {
			clickedView.getTag();
		}};
		
	private Runnable requestPost = new Runnable(){
		@Override
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idx","" + getIntent().getStringExtra("idx")));
			params.add(new BasicNameValuePair("content",commentField.getText().toString()));
			String resultString = parser.sendRequest(sendURL,params);
			try {
				// The response must be a JSON object with a boolean "msg"; on true the text field
				// is emptied through runOnUiThread, since an EditText is changed only on the UI
				// thread.
				if(new JSONObject(resultString).getBoolean("msg")){
					sendRequest.sendEmptyMessage(0);
					Runnable r = new Runnable(){
						@Override
						public void run() {
							commentField.setText("");
						}};
					runOnUiThread(r);
				}else{
					System.out.println(resultString);
					// A refused post still reloads the list (cleared at the tap); reloadHandler also closes the progress dialog.
					sendRequest.sendEmptyMessage(0);
				}
			} catch (JSONException e) {sendRequest.sendEmptyMessage(0);};
		}};
	
		
	/**
	 * The worker starts from the current rows and appends the server's, so every caller clears the
	 * adapter first or a reload would repeat old rows.
	 */
	private Runnable requestList = new Runnable() {
		@SuppressLint("SimpleDateFormat")
		public void run() {
			// The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
			ArrayList<CommentList> mList = new ArrayList<CommentList>(CommentActivity.this.mList);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idx", getIntent().getStringExtra("idx")));
			String resultString = parser.sendRequest(requestURL, params);
			try {
				JSONArray itemArray = new JSONObject(resultString)
						.getJSONArray("data");
				for (int i = 0; i < itemArray.length(); i++) {
					JSONObject tempObject = itemArray.getJSONObject(i);
					CommentList newInfo = new CommentList();
					// Each field is read in its own try, so a missing key leaves only that field
					// null and the row is still added.
					try {newInfo.content = tempObject.getString("text");} catch (JSONException e) {}
					try {newInfo.userpk = tempObject.getString("object_fk");} catch (JSONException e) {}
					// Takes "name_en" when the locale check for "en" passes, otherwise "name_kr".
					try {newInfo.username = tempObject.getString(MainApplication.isLocale("en")?"name_en":"name_kr");} catch (JSONException e) {}
					try {newInfo.idx = tempObject.getString("idx");} catch (JSONException e) {}
					try {newInfo.url = tempObject.getString("sns_picture_src");} catch (JSONException e) {}
					// Without "object_type" the type comes from the picture address: one
					// containing "gallery" gives "G", any other gives "A", and a missing picture
					// leaves url null, so contains throws and the type is "A".
					try {newInfo.usertype = tempObject.getString("object_type");}
						catch (JSONException e) { 
							try {
								newInfo.usertype = newInfo.url.contains("gallery") ? "G" : "A"; 
							} catch (NullPointerException err) {
								newInfo.usertype = "A";
							}
						}
					try {
						// "create_date" and "create_time" are joined with no separator before
						// conversion; if either is missing regdate stays null.
						newInfo.regdate = DataConverter.dateToString(tempObject.getString("create_date")+tempObject.getString("create_time"),getBaseContext());
						System.out.println("time:"+newInfo.regdate+"/ origin:"+tempObject.getString("create_date")+tempObject.getString("create_time"));
					} catch (JSONException e) {}
					mList.add(newInfo);
				}
			} catch (JSONException e) {
				System.out.println(e.toString());
			}
			// Handed over through the field; the empty message then makes reloadHandler copy it
			// into mList.
			loadedList = mList;
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		}
	};
	
	View.OnClickListener deleteItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the comment idx and list position joined by ':', set in the swipe
			// handler; hiding the button at once stops a second tap on the same row.
			infoToDelete = v.getTag().toString().split("\\:");
			v.setVisibility(View.GONE);
			Thread newThread = new Thread(requestDelete, v.getTag().toString());
			newThread.start();
		}
	};
	
	Handler deleteItemHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			infoToDelete = null;
			index = 1;
			// The row is looked up by its comment idx: a delete finished since the tap may have moved it up.
			for(int i = 0; i < mList.size(); i++) if(mList.get(i).idx.equals(msg.obj)) msg.arg1 = i;
			// If no row's idx matches, arg1 keeps the position worked out from the tag.
			mList.remove(msg.arg1);
			mAdapter.notifyDataSetChanged();
			return false;
		}
	});
	
	private Runnable requestDelete = new Runnable() {
		public void run() {
			// This tap's own tag, carried as the thread's name: a later tap or a finished delete replaces the field meanwhile.
			String[] infoToDelete = Thread.currentThread().getName().split("\\:");
			if(infoToDelete != null){
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("idx", "" + getIntent().getStringExtra("idx")));
				params.add(new BasicNameValuePair("contentfk", infoToDelete[0]));
				// Deleting uses the same endpoint as posting and is told apart by sending
				// "contentfk" instead of "content".
				String resultString = parser.sendRequest(sendURL, params);
				System.out.println(params + " : " +resultString);
				try {
					JSONObject result = new JSONObject(resultString);
					if (result.getBoolean("msg")) {
						// Example: a button tag "57:3" sends obj "57" and arg1 2.
						Message msg = deleteItemHandler.obtainMessage();
						msg.arg1 = Integer.parseInt(infoToDelete[1]) - 1; // the row's list position counts the refresh header
						msg.obj = infoToDelete[0];
						deleteItemHandler.sendMessage(msg);
					} else {
						// A refusal shows the server's "reason"; the row stays in the list with
						// its delete button hidden.
						Message msg = toastMessage.obtainMessage();
						msg.obj = result.getString("reason");
						toastMessage.sendMessage(msg);
					}
				} catch (JSONException e) {
					Message msg = toastMessage.obtainMessage();
					msg.obj = "Sorry. Some Error was Occured.";
					toastMessage.sendMessage(msg);
				}
			}
		}
	};
	
	Handler toastMessage = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(),
					Toast.LENGTH_SHORT);
			// With CENTER gravity, subtracting 80 from the y offset raises the toast 80 pixels
			// above its default place.
			toast.setGravity(Gravity.CENTER, toast.getXOffset(),
					toast.getYOffset() - 80);
			toast.show();
			return false;
		}
	});
	
	Handler reloadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// mDialog exists only once a post has been made; on a plain load it is null and the
			// catch swallows the NullPointerException.
			try{mDialog.dismiss();}catch(Exception e){}
			// "KK" is the hour from 0 to 11, paired with the am/pm marker from "a".
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy.MM.dd, KK:mm a", Locale.getDefault());
			String formatDate = dateFormat.format(new Date());
			listView.getLoadingLayoutProxy().setRefreshingLabel(
					Html.fromHtml("<b>Updating</b><br>Last update : "
							+ formatDate + "</center>"));
			listView.getLoadingLayoutProxy()
					.setPullLabel(
							Html.fromHtml("<b>Pull down to Update...</b><br>Last update : "
									+ formatDate));
			listView.getLoadingLayoutProxy()
					.setReleaseLabel(
							Html.fromHtml("<b>Release to Update</b><br>Last update : "
									+ formatDate));
			isLoading = false;
			// Refilling mList in place, instead of assigning loadedList, keeps the adapter bound
			// to the same list object.
			mList.clear();
			mList.addAll(loadedList);
			mAdapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			return false;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		parser = new JSONParser(CommentActivity.this);
		application = (MainApplication) getApplicationContext();
		
		String type = getIntent().getStringExtra("type");
		// F and G share the rescape endpoints; a missing "type" extra makes this equals call
		// throw.
		if(type.equals("A")){
			sendURL = "artwork/comment.json";
			requestURL = "artwork/commentList.json";
		}else if(type.equals("B")){
			sendURL = "event/comment.json";
			requestURL = "event/commentList.json";
		}else if(type.equals("F") || type.equals("G")){
			sendURL = "rescape/comment.json";
			requestURL = "rescape/commentList.json";
		}else if(type.equals("H")){
			sendURL = "artwork/projectComment.json";
			requestURL = "artwork/projectCommentList.json";
		}
		
		System.out.println("Comment : "+type+" : "+sendURL+" : "+requestURL+" : "+getIntent().getStringExtra("idx"));
		
		ImageButton backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});
		Button postButton = (Button)findViewById(R.id.postButton);
		commentField = (EditText)findViewById(R.id.commentField);
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A comment needs at least three characters; shorter text only shows the
				// alert_comment_length toast.
				if(commentField.getText().length() > 2){
					mDialog = ProgressDialog.show(CommentActivity.this, "", Html.fromHtml(getResources().getString(R.string.button_post)), true, false);
					InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentField.getWindowToken(), 0);
					// The list is emptied at the tap, so it stays blank until the post's reload
					// arrives through reloadHandler.
					mAdapter.clear();
					index = 1;
					Thread newThread = new Thread(requestPost);
					newThread.start();
				}else{
					Toast toast = Toast.makeText(getBaseContext(), getString(R.string.alert_comment_length), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset() - 80);
					toast.show();
				}
			}
		});
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isLoading) {
					index = 1;
					isLoading = true;
					mAdapter.clear();
					Thread newThread = new Thread(requestList);
					newThread.start();
				}
			}
		});
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
		String formatDate = dateFormat.format(new Date());
		listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : "+ formatDate + "</center>"));
		listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : "+ formatDate));
		listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : "+ formatDate));

		ListView actualListView = listView.getRefreshableView();
		actualListView.setOnItemClickListener(listListener);
		registerForContextMenu(actualListView);
		// Must exist before the first requestList thread starts, because that worker copies it;
		// the adapter is built on this same list.
		mList = new ArrayList<CommentList>(); 
        mAdapter = new CommentAdapter(this, R.layout.comment_item_row, mList );
        actualListView.setAdapter(mAdapter);
        actualListView.setItemsCanFocus(false);
        final SwipeDetector swipeDetector = new SwipeDetector();
        actualListView.setOnTouchListener(swipeDetector);
        // A ListView keeps one item click listener, so this one replaces listListener set above.
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a swipe counts; the row tag is split on ':', its second part is compared
                // with the logged-in user's key, and on a match each swipe toggles the delete
                // button.
                if (swipeDetector.swipeDetected()){
                	String[] str = view.getTag().toString().split("\\:");
                	if(str[1].equals(application.getLoginInfo().userpk)){
                		Button del = (Button) view.findViewById(R.id.delItem);
                		try{
                			del.setVisibility(del.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                			// Example: a row tag "57:u9" swiped at position 3 gives the button tag
                			// "57:3".
                			del.setTag(str[0]+":"+position);
                			del.setOnClickListener(deleteItemListener);
                		}catch(NullPointerException e){
                			System.out.println(e);
                		}
                	}
                }
            }
        });
		// The first load runs with no dialog open, so reloadHandler's dismiss finds mDialog null.
		index = 1;
		Thread newThread = new Thread(requestList);
		newThread.start();
	}
}
