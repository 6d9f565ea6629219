/*
 * Shows one artwork or event fetched from the server as a full-screen, pinch-zoomable image with
 * like, comment, info, rescape and share controls, and lets the user swipe through a list of items
 * handed over in the launching intent. Network work runs in the Runnables requestList, requestInfo
 * and like on plain threads, and their results come back through Handlers that update views on the
 * thread that built the activity. The current item lives in the intent's "idx" and "type" extras,
 * so those must be set before requestInfo runs; drawView then fills the controls from artworkInfo
 * and starts the image load, whose listener ends in resizeImage. Side panels slide in and out with
 * paired animations guarded by isAnimating, and Facebook publishing goes through requestSession
 * and the status callback.
 */
package com.Seltelor.seltelor.contents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.Seltelor.seltelor.CommentActivity;
import com.Seltelor.seltelor.FacebookLoginActivity;
import com.Seltelor.seltelor.InfoView;
import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainActivity;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.RescapeView;
import com.Seltelor.seltelor.ThumbnailGenerator;
import com.Seltelor.seltelor.contents.share.SNSPublisher;
import com.Seltelor.seltelor.module.SwipeDetector;
import com.Seltelor.seltelor.module.SwipeDetector.Action;
import com.Seltelor.seltelor.utilities.SeltelorShare;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtworkViewActivity extends Activity {
	
	/**
	 * Created only on the first callback pass that needs publish permission, so every lifecycle
	 * forward below checks it for null.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * The single Facebook permission asked for before a story is published.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Counts CLOSED_LOGIN_FAILED callbacks; the callback's branches choose retry, cache reset or
	 * giving up from this value.
	 */
	private int retryCount;
	/**
	 * Handed to uiHelper.onCreate when the helper is built lazily inside the callback.
	 */
	private Bundle savedInstanceState;
	
	/**
	 * Items to swipe through, each carrying the idx and type sent to the detail request;
	 * requestList appends the next page here.
	 */
	ArrayList<CollectionItemList> mList;
	/**
	 * Position in mList of the item on screen; swipes move it by one before the intent extras are
	 * rewritten.
	 */
	int index;
	/**
	 * Last page requested for mList; requestList sends it and the RL swipe raises it first.
	 */
	int pageIndex;
	/**
	 * Endpoint that requestList posts to for more list pages, taken from the intent.
	 */
	String urlString;
	String rootString;
	/**
	 * Text handed to the share button: title, site address, item path and a trailing tag, built in
	 * drawView.
	 */
	String sharedURL;

	DisplayImageOptions options;

	/**
	 * Base request parameters for list pages, rebuilt in onCreate from the "paramDict" bundle
	 * extra.
	 */
	ArrayList<NameValuePair> paramDict;
	public CookieManager cookieManager;
	MainApplication application;
	private Animation rightInAnim;
	private Animation rightInMenuAnim;
	private Animation rightOutAnim;
	private Animation rightOutMenuAnim;
	/**
	 * Set when a page request returns no items, which stops further page loads from the RL swipe.
	 */
	boolean isEnded;
	
	/**
	 * Slot in buttonArray of the event image shown; -1 marks an item without a thumbnail strip, 0
	 * is the cover, and n is the (n-1)th artwork of the event.
	 */
	int eventItemIndex;
	/**
	 * Thumbnails of a gallery event in strip order, cover first; stays null until drawView builds
	 * a strip.
	 */
	ImageView[] buttonArray;
	
	ImageView contentImageView;
	
	RelativeLayout contentLayout;
	RelativeLayout mainLayout;
	RelativeLayout objectLayout;
	ImageButton showButton;
	FrameLayout thumbFrame;
	ScrollView thumbScroll;
	LinearLayout thumbList;
	LinearLayout topItems;
	int topItemsWidth = 0;
	
	/**
	 * Fed every touch on contentLayout; the click listener below asks it which gesture finished,
	 * and its distance fields drive zoomImage.
	 */
	final SwipeDetector swipeDetector = new SwipeDetector();
	/**
	 * Reads the gesture the detector saw and turns it into navigation. A left-to-right swipe steps
	 * back and a right-to-left swipe steps forward, first inside an event's thumbnail strip and
	 * then through mList; a plain tap shows or hides the control overlay.
	 */
	public View.OnClickListener touchSwipeDetector = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(swipeDetector.swipeDetected()){
				// Gestures are handled when a strip exists or the thumbnail layout is gone, that
				// is while the thumbnail grid isn't being shown.
				if(buttonArray != null || findViewById(R.id.thumbLayout).getVisibility() == View.GONE){
					if(swipeDetector.getAction() == Action.LR) {
						// Inside a strip, stepping back clicks the previous thumbnail so openImage
						// loads it and resets eventItemIndex.
						if(eventItemIndex > 0){
							eventItemIndex--;
							buttonArray[eventItemIndex].performClick();
						}
						else if(!isNoSwipe && index > 0){
							index--;
							getIntent().putExtra("idx", mList.get(index).idx);
							getIntent().putExtra("type", mList.get(index).type);							
							Thread requestThread = new Thread(requestInfo);
							requestThread.start();
						}
					}
					else if(swipeDetector.getAction() == Action.RL) {
						// eventItemIndex of -1 means no strip, so the swipe falls through to the
						// next list item.
						if(eventItemIndex != -1 && eventItemIndex < buttonArray.length-1){
							eventItemIndex++;
							buttonArray[eventItemIndex].performClick();
						}
						else if(!isNoSwipe && mList != null && index < mList.size()-1){
							index++;
							getIntent().putExtra("idx", mList.get(index).idx);
							getIntent().putExtra("type", mList.get(index).type);
							Thread requestThread = new Thread(requestInfo);
							requestThread.start();
						}
						else if(!isNoSwipe && !isEnded){
							pageIndex++;
							Thread requestThread = new Thread(requestList);
							requestThread.start();
						}
					}
					else if(swipeDetector.getAction() == Action.CLICK) {
						if(objectLayout.getVisibility() == LinearLayout.GONE){
							objectLayout.setVisibility(LinearLayout.VISIBLE);
						}
						else
							objectLayout.setVisibility(LinearLayout.GONE);
					}
				}
			}
		}
	};

	/**
	 * Set from the "isNoSwipe" extra; when true, swipes never leave the current item, though a
	 * thumbnail strip still steps.
	 */
	public boolean isNoSwipe;
	public boolean isWorking;
	/**
	 * Fetches the next page of list items on a worker thread and, if any arrive, moves to the
	 * first new one. The page number goes out under three key spellings so the endpoint finds it
	 * under whichever name it reads.
	 */
	private Runnable requestList = new Runnable() {
		@Override
		public void run() {
			// Copies the base parameters so the page keys aren't added to paramDict itself on
			// every call.
			ArrayList<NameValuePair> tempDict = new ArrayList<NameValuePair>(paramDict);
			tempDict.add(new BasicNameValuePair("index", "" + pageIndex));
			tempDict.add(new BasicNameValuePair("pageindex", "" + pageIndex));
			tempDict.add(new BasicNameValuePair("pageIndex", "" + pageIndex));
			String resultString = parser.sendRequest(urlString, tempDict);
			try{
				JSONObject tempObj = new JSONObject(resultString);
				JSONArray resultArray = tempObj.getJSONArray("data");
				// Each result becomes an item of type "B" when object_type is "E" and "A" for
				// anything else.
				if(resultArray.length() > 0){
					for(int i=0; i<resultArray.length(); i++){
						JSONObject valueObj = resultArray.getJSONObject(i);
						CollectionItemList newItemList = new CollectionItemList();
						// An entry without object_type counts as a dummy and borrows the type of
						// the list's first item.
						boolean isDummy = false;
						try {
							newItemList.type = valueObj.getString(
									"object_type").equals("E") ? "B" : "A";
						} catch (JSONException e1) {
							isDummy = true;
						}
						// An entry without idx keeps a null idx, since that exception is
						// swallowed.
						if(isDummy){
							newItemList.type = mList.get(0).type;
						}
						try {
							newItemList.idx = valueObj.getString("idx");
						} catch (JSONException e) {
							
						}
						mList.add(newItemList);
					}
					// index was the last old item, so after the append it points at the first new
					// one; for example with 20 items and index 19 it becomes 20.
					index++;
					getIntent().putExtra("idx", mList.get(index).idx);
					getIntent().putExtra("type", mList.get(index).type);
					Thread requestThread = new Thread(requestInfo);
					requestThread.start();
				}
				else{
					isEnded = true;
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	JSONObject artworkInfo;
	JSONParser parser;

	/**
	 * Loads the detail JSON of the item named by the intent extras on a worker thread. It first
	 * posts resetView to show the spinner, then posts drawView on success or a toast when the
	 * server reports the item gone.
	 */
	private Runnable requestInfo = new Runnable() {
		@Override
		public void run() {	
			// Sent before the request so the spinner appears while the network call blocks this
			// thread.
			resetView.sendMessage(resetView.obtainMessage());
			ArrayList<NameValuePair> tempDict = new ArrayList<NameValuePair>();
			tempDict.add(new BasicNameValuePair("idx", getIntent().getExtras()
							.getString("idx")));
			// Type "B" selects the event endpoint, e.g. "event/detail.json"; anything else gets
			// "artwork/detail.json".
			String actionName = getIntent().getExtras().getString("type")
					.equals("B") ? "event" : "artwork";
			actionName += "/detail.json";
			String resultString = parser.sendRequest(actionName, tempDict);
			try {
				artworkInfo = new JSONObject(resultString);

				// "msg" is the server's success flag; false means the item was removed.
				if (artworkInfo.getBoolean("msg")) {
					drawView.sendMessage(drawView.obtainMessage());
				}
				else{
					Message ms = toastMessage.obtainMessage();
					ms.obj = "이미 삭제된 컨텐츠입니다";
					toastMessage.sendMessage(ms);
				}
			} catch (JSONException e) {
				return;
			}
		}
	};
	/**
	 * Sends a like for the current item on a worker thread. Success flips the like button through
	 * changeButtonStatus; a refusal shows a toast, with a localized text when the reason mentions
	 * a duplicate.
	 */
	private Runnable like = new Runnable() {
		@Override
		public void run() {	
			ArrayList<NameValuePair> tempDict = new ArrayList<NameValuePair>();
			tempDict.add(new BasicNameValuePair("idx", getIntent().getExtras()
							.getString("idx")));
			String actionName = getIntent().getExtras().getString("type")
					.equals("B") ? "event" : "artwork";
			actionName += "/like.json";
			String resultString = parser.sendRequest(actionName, tempDict);
			try {
				JSONObject tempObject = new JSONObject(resultString);
				// On success no obj is attached, so changeButtonStatus toggles the button's
				// selected state.
				if (tempObject.getBoolean("msg")) {
					Message tm = changeButtonStatus.obtainMessage();
					tm.arg1 = R.id.likeButton;
					changeButtonStatus.sendMessage(tm);
				}
				else{
					Message ms = toastMessage.obtainMessage();
					// A reason containing "already" is a repeated like and gets the app's own
					// message; other reasons are shown as sent.
					if (tempObject.getString("reason").contains(
							"already")) {
						ms.obj = getString(R.string.alert_like_duplicated);
					} else {
						ms.obj = tempObject.getString("reason");
					}
					toastMessage.sendMessage(ms);
				}
			} catch (JSONException e) {
				Message ms = toastMessage.obtainMessage();
				ms.obj = getResources().getString(
						R.string.alert_error);
				toastMessage.sendMessage(ms);
			}
		}
	};	

	/**
	 * Facebook session callback that drives publishing and login retries. It runs again after the
	 * permission request below, so one open session can pass twice: once to ask for
	 * publish_actions and once to publish.
	 */
	final StatusCallback callback = 
			new StatusCallback() {
				@Override
				public void call(Session session,
						SessionState state, Exception exception) {
					System.out.println("callBack");
					// Publishing needs an open session; other states are ignored except a failed
					// login.
					if (session.isOpened()) {
						// Without publish_actions the helper is built if needed and a permission
						// request is made with this same callback, which is called back when the
						// request finishes.
						if(!session.getPermissions().contains("publish_actions")){
							System.out.println("callBack1-1");
							if (uiHelper == null) {
								uiHelper = new UiLifecycleHelper(ArtworkViewActivity.this, callback);
								uiHelper.onCreate(savedInstanceState);
							}
							Session.NewPermissionsRequest newPermissionsRequest = new Session
									.NewPermissionsRequest(ArtworkViewActivity.this, PERMISSIONS);
							newPermissionsRequest.setCallback(callback);
							session.requestNewPublishPermissions(newPermissionsRequest);
						}
						else{
							System.out.println("callBack1-2");
							// A "data" object in the detail JSON marks an event, so the story type
							// follows it.
							String objectType = artworkInfo.has("data") ? "event" : "artwork";							
							SNSPublisher publisher = new SNSPublisher();
							publisher.publishStory(objectType, artworkInfo, application);
						}
					} else if(state.equals(SessionState.CLOSED_LOGIN_FAILED)){
						System.out.println("callBack2");
						// Increment first, so the first failure is seen as 1.
						retryCount++;
						if(retryCount < 2){
							Log.i("FacebookLogin","retry");
							requestSession();
						}
						else if(retryCount == 3){
							Log.i("FacebookLogin","delete cache");
							SharedPreferences pref = getSharedPreferences("userPref", MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
							try {
								edit.putInt("AutoLogin", MainActivity.NO_AUTO_LOGIN);
								edit.remove("ID");
								edit.remove("Password");
								
							} catch (Exception e) {
							}
							edit.commit();
							CookieSyncManager.createInstance(ArtworkViewActivity.this);
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
							FacebookLoginActivity.onClickLogout();
							requestSession();
						}
						else if(retryCount < 4){
							Log.i("FacebookLogin","retry");
							requestSession();
						}
						else{
							Log.i("FacebookLogin","Failed");
							finish();
						}
					}
				}
			};

	/**
	 * Flipped by afterMenuAnimation at the end of each content slide, so it tracks whether a side
	 * panel is open.
	 */
	boolean isMenuOpened;
	/**
	 * Set when a panel slide starts and cleared when it ends, so taps during a slide don't start
	 * another.
	 */
	boolean isAnimating;
	int screenWidth;
	int screenHeight;
	public boolean isZooming;

	/**
	 * Builds the controls, wires the buttons, reads the list state from the intent and starts the
	 * first detail request. The "idx" and "type" extras must be present, since requestInfo and
	 * several listeners read them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artwork_view);
		parser = new JSONParser(this);
		application = (MainApplication) getApplicationContext();
		buttonArray = null;
		
		rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_in_anim);
		rightInMenuAnim = AnimationUtils.loadAnimation(this,
				R.anim.right_in_menu_anim);
		rightOutAnim = AnimationUtils
				.loadAnimation(this, R.anim.right_out_anim);
		rightOutMenuAnim = AnimationUtils.loadAnimation(this,
				R.anim.right_out_menu_anim);
		// Slide-ins keep their end position so the content stays shifted while a panel is open.
		rightInAnim.setFillAfter(true);
		rightInMenuAnim.setFillAfter(true);
		// Base for every image URL built from paths in the detail JSON.
		rootString = MainApplication.defaultImageURL;
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
		// Images are cached in memory and on disk, scaled to exact size, decoded as RGB_565, and
		// the empty drawable appears when a load fails.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).resetViewBeforeLoading(
				true).bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(
				R.drawable.empty).build();
		// Only the content slides have listeners, so afterMenuAnimation runs once per panel open
		// or close, not once per animated view.
		rightInAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				afterMenuAnimation();
			}
		});
		rightOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				afterMenuAnimation();
			}
		});
		objectLayout = (RelativeLayout) findViewById(R.id.objectLayout);
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
		ImageButton likeButton = (ImageButton) findViewById(R.id.likeButton);
		Button commentButton = (Button) findViewById(R.id.commentButton);
		ImageButton rescapeButton = (ImageButton) findViewById(R.id.resButton);
		ImageButton shareButton = (ImageButton) findViewById(R.id.shareButton);
		
		// Without login info, actions that need an account are hidden and only info and back
		// remain.
		if(application.getLoginInfo() == null){
			likeButton.setVisibility(View.GONE);
			rescapeButton.setVisibility(View.GONE);
			commentButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Buttons are sized against a 720-pixel-wide design where they are 104 pixels; a
		// 1080-pixel screen gives 156.
		int width = dm.widthPixels * 104/720;
		LinearLayout.LayoutParams navImageButtonParams = (LinearLayout.LayoutParams) infoButton.getLayoutParams();
		navImageButtonParams.width = width;
		navImageButtonParams.height = width;
		infoButton.setLayoutParams(navImageButtonParams);
		likeButton.setLayoutParams(navImageButtonParams);
		commentButton.setLayoutParams(navImageButtonParams);
		rescapeButton.setLayoutParams(navImageButtonParams);
		shareButton.setLayoutParams(navImageButtonParams);
		// Padding scales the same way from an 89-pixel design; with width 156 the left inset is
		// 156*45/89 = 78.
		commentButton.setPadding(width*45/89, width*12/89, width*5/89, width*55/89);
		
		// Shares sharedURL as text, which is empty until drawView has run.
		shareButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						SeltelorShare.sendShareString(
								ArtworkViewActivity.this, "Seltelor",
								sharedURL);
					}
				});
		
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
		// Opens comments for the item currently shown, read from the intent at tap time.
		commentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(),CommentActivity.class);
				intent.putExtra("type", getIntent().getStringExtra("type"));
				intent.putExtra("idx", getIntent().getStringExtra("idx"));
				startActivity(intent);				
			}
		});		

		// Builds a new InfoView for the current item, adds it over the content and slides it in
		// while the content slides out. The idx extra must parse as an integer here.
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				infoView = new InfoView(getBaseContext());
				infoView.infoType = getIntent().getStringExtra("type");
				infoView.idx = Integer
						.parseInt(getIntent().getExtras().getString("idx"));
				infoView.currentActivity = ArtworkViewActivity.this;
				mainLayout.addView(infoView);
				infoView.drawInfo();
				closeMenu = (Button) infoView
						.findViewById(R.id.menuClose);
				RelativeLayout.LayoutParams closeParam = (RelativeLayout.LayoutParams) closeMenu
						.getLayoutParams();
				DisplayMetrics dpm = getResources()
						.getDisplayMetrics();
				// The panel's close button is 17 percent of screen width; 720 pixels gives 122.
				double param = dpm.widthPixels * 0.17;
				closeParam.width = (int) param;
				closeMenu.setLayoutParams(closeParam);
				closeMenu
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Closing is refused mid-slide; a missing view clears isAnimating
								// since no animation will end to clear it.
								if (isAnimating != true) {
									isAnimating = true;
									if (infoView != null)
										infoView
												.startAnimation(rightOutMenuAnim);
									else
										isAnimating = false;
									if (contentLayout != null)
										contentLayout
												.startAnimation(rightOutAnim);
									else
										isAnimating = false;
								}
							}
						});
				// Opening sets isAnimating directly; the slide-in's end clears it through
				// afterMenuAnimation.
				isAnimating = true;
				infoView.setVisibility(View.VISIBLE);
				infoView.startAnimation(rightInMenuAnim);
				contentLayout.startAnimation(rightInAnim);		
			}
		});

		// The like request runs off the main thread, since JSONParser.sendRequest blocks.
		likeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Thread requestThread = new Thread(like); 
				requestThread.start();
			}
		});

		// Opens the rescape panel for the current item when no slide is running. The button's
		// selected state and tag were set in drawView from the detail JSON, and isProject was
		// decided there too.
		rescapeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAnimating != true) {
					resView = new RescapeView(getBaseContext());
					resView.currentActivity = ArtworkViewActivity.this;
					mainLayout.addView(resView);
					// Selected means the item is already rescaped; the tag holds the folder key.
					resView.isRescaped = v.isSelected();
					resView.currentFolderIdx = v.getTag().toString();
					// Event items are passed as "E" and all others as "A".
					resView.openRescapeView(ArtworkViewActivity.this, getIntent()
						.getStringExtra("type").equals("B") ? "E" : "A", getIntent()
						.getExtras().getString("idx"), isProject);
					
					closeMenu = (Button) resView.findViewById(R.id.menuClose);
					RelativeLayout.LayoutParams closeParam = (RelativeLayout.LayoutParams) closeMenu.getLayoutParams();
					DisplayMetrics dpm = getResources().getDisplayMetrics();
					double param = dpm.widthPixels * 0.17;
					closeParam.width = (int)param;
					closeMenu.setLayoutParams(closeParam);
					closeMenu.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// isWorking keeps the rescape panel from closing while it is busy.
							// closeRescape clears the flag.
							// RescapeView clears it too when the server refuses a pick.
							if(isAnimating != true && isWorking != true){
								isAnimating = true;
								if(resView != null)
									resView.startAnimation(rightOutMenuAnim);
								else{
									isMenuOpened = false;
									isAnimating = false;
								}
								if(contentLayout != null)
									contentLayout.startAnimation(rightOutAnim);
								else{
									isMenuOpened = false;
									isAnimating = false;
								}
							}
						}
					});				
					// Same slide pairing as the info panel: panel in from the right, content out.
					isAnimating = true;
					resView.setVisibility(View.VISIBLE);
					resView.startAnimation(rightInMenuAnim);
					contentLayout.startAnimation(rightInAnim);
				}
			}
		});
		contentImageView = (ImageView) findViewById(R.id.content_image_view);
		thumbFrame = (FrameLayout) findViewById(R.id.thumbView);
		thumbList = (LinearLayout) findViewById(R.id.thumbList);
		topItems = (LinearLayout) findViewById(R.id.topItems);
		
		// Touches go to the detector and the click that follows goes to touchSwipeDetector, which
		// reads what the detector saw.
		contentLayout.setOnTouchListener(swipeDetector);
		swipeDetector.mActivity = this;
		contentLayout.setOnClickListener(touchSwipeDetector);

		// In swipe mode the list, position and paging state come from the intent; a missing piece
		// throws and leaves the defaults.
		if (getIntent().getExtras().getBoolean("isNoSwipe"))
			isNoSwipe = true;
		else{
			try{
				// mList may come back null; the swipe handler checks for that on forward swipes.
				mList = getIntent().getParcelableArrayListExtra("mList");
				index = getIntent().getIntExtra("index", 0);
				
				// Paging state is read only while the list can still grow.
				isEnded = getIntent().getBooleanExtra("isEnded", false);
				if(!isEnded){
					urlString = getIntent().getStringExtra("urlString");
					pageIndex = getIntent().getIntExtra("pageIndex", 1);
					
					// Each bundle entry becomes a request pair, with values cast to String; a
					// missing bundle leaves paramDict empty.
					try{
						paramDict = new ArrayList<NameValuePair>();
		                Bundle bundle = getIntent().getBundleExtra("paramDict");
		                Set<String> keys = bundle.keySet();
		                for (String key : keys) {
		                	paramDict.add(new BasicNameValuePair(key, (String) bundle.get(key)));
		                }
					} catch(NullPointerException e){
					}
				}
			} catch(NullPointerException e){		
				e.printStackTrace();
			}
		}


		// The first detail load runs for every launch, swipe mode or not.
		Thread requestThread = new Thread(requestInfo);
		requestThread.start();			
	}
	
	/**
	 * Reuses the active Facebook session or builds and registers one, then opens it with the login
	 * UI allowed; the outcome arrives in callback.
	 */
	private void requestSession(){
		Session session = Session.getActiveSession();

	    if (session == null) {
	        session = new Session.Builder(this).build();
	        Session.setActiveSession(session);
	    }
	    Session.openActiveSession(this, true, callback);
	}	

	/**
	 * Passes results on to the Facebook helper when it exists, otherwise to the active session.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    // Exceptions from the base class are swallowed so the Facebook result is still delivered.
	    try {
	        super.onActivityResult(requestCode, resultCode, data);
	    } catch (Exception e) {
	    }

	    // The dialog callback only logs the outcome.
	    if (uiHelper != null) {
	        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	            @Override
	            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	                Log.e("Activity", String.format("Error: %s", error.getMessage()));
	            }

	            @Override
	            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	                Log.i("Activity", "Success!");
	            }
	        });
	    }
	    // A login screen opened by requestSession before uiHelper exists hands its result to the session.
	    else if (Session.getActiveSession() != null)
	        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}	

	/**
	 * Moves the image against the given distances by lowering its margins; distX 30 shifts it 30
	 * pixels left.
	 */
	public void moveImage(int distX, int distY){
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
		params.topMargin -= distY;
		params.leftMargin -= distX;
		contentImageView.setLayoutParams(params);
	}
	
	/**
	 * Sets the image to twice the fitted size when change is false, or back to the fitted size
	 * when true, then centers it. With a fitted 720x720 image on a 720x1280 screen, false gives
	 * 1440x1440 with margins top -80 and left -360.
	 */
	public void resetZoom(boolean change) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
		if (!change) {
			params.width = lastWidth*2;
			params.height = lastHeight*2;
		} else {
			params.width = lastWidth;
			params.height = lastHeight;
		}
		isZooming = false;
		params.topMargin = (screenHeight - params.height) / 2;
		params.leftMargin = (screenWidth - params.width) / 2;
		contentImageView.setLayoutParams(params);
	}

	/**
	 * Resizes the image from the pinch distance change in swipeDetector, keeping the fitted aspect
	 * ratio and the image's center. Changes of 10 or less leave the size as is.
	 */
	public void zoomImage(){
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
		
		int prevWidth = params.width;
		int prevHeight = params.height;
		
		int tempWidth = prevWidth;
		int tempHeight = prevHeight;
				
		// The change is taken relative to the image diagonal: a 600x800 image has diagonal 1000,
		// so a spread of 50 gives 0.05.
		if(swipeDetector.newDist-swipeDetector.oldDist > 10f){
			float shrinking = (float) Math.sqrt(
					(swipeDetector.newDist-swipeDetector.oldDist)*
					(swipeDetector.newDist-swipeDetector.oldDist)/
					(tempHeight*tempHeight+tempWidth*tempWidth));
			// Height grows by twice that fraction, 800 becoming 880, and the width follows from
			// the fitted ratio lastWidth/lastHeight.
			tempHeight*=(1+2*shrinking);
			tempWidth = lastWidth*tempHeight/lastHeight;
		}
		else if(swipeDetector.oldDist-swipeDetector.newDist > 10f){
			float shrinking = (float) Math.sqrt(
					(swipeDetector.newDist-swipeDetector.oldDist)*
							(swipeDetector.newDist-swipeDetector.oldDist)/
							(tempHeight*tempHeight+tempWidth*tempWidth));
			tempHeight*=(1-2*shrinking);
			tempWidth = lastWidth*tempHeight/lastHeight;
		}
		// Margins move by half the size change so the center stays put.
		params.topMargin -= (tempHeight - params.height)/2;
		params.leftMargin -= (tempWidth - params.width)/2;
		params.width = tempWidth;
		params.height = tempHeight;		
		
		if((lastWidth/tempWidth < 1.05f && lastWidth/tempWidth > 0.95f)){
			isZooming = false;
			params.width = lastWidth;
			params.height = lastHeight;
			params.topMargin = (screenHeight - params.height) / 2;
			params.leftMargin = (screenWidth - params.width) / 2;
		}
		
		else
			isZooming = true;
		// The new size is applied only when its width lies strictly between a third of and three
		// times the screen width, 240 to 2160 on a 720-pixel screen.
		if(!(screenWidth/3 >= params.width) && !(screenWidth*3 <= params.width))
			contentImageView.setLayoutParams(params);
	}
	
	/**
	 * Called when rescaping finishes: clears the busy flag, slides the panel out, and when a
	 * rescape happened and this user's "facebook_publish" preference is 2, starts the Facebook
	 * session flow that ends in publishing.
	 */
	public void closeRescape(boolean isRescape){
		isWorking = false;
		if(isAnimating != true){
			isAnimating = true;
			if(resView != null)
				resView.startAnimation(rightOutMenuAnim);
			else
				isAnimating = false;
			if(contentLayout != null)
				contentLayout.startAnimation(rightOutAnim);
			else
				isAnimating = false;
		}		
		
		// Publishing depends on a per-user key, "facebook_publish" followed by the user's pk.
		if(isRescape){
			SharedPreferences pref = getSharedPreferences(
					"userPref", MODE_PRIVATE);
			if(pref.getInt("facebook_publish" + ((MainApplication) getBaseContext().getApplicationContext()).getLoginInfo().userpk, 0) == 2){
				requestSession();
			}
		}
	}
	
	Button closeMenu;
	
	/**
	 * Fitted image size set by resizeImage; zoomImage and resetZoom scale from it.
	 */
	int lastWidth;
	int lastHeight;
	
	/**
	 * Returns the package's launch intent, or null when the package manager has none.
	 */
	public static Intent getIntentForPackage(Context context, String uri, String packageName){
    	PackageManager pm = context.getPackageManager();
    	Intent browserIntent = pm.getLaunchIntentForPackage(packageName);
		return browserIntent;
	}
	
	/**
	 * Runs when a content slide ends. After a close it hides the open panel and drops its
	 * references so the next open builds a fresh one.
	 */
	public void afterMenuAnimation(){
		// Each open and each close passes here once, so toggling tracks the panel state.
		isMenuOpened = !isMenuOpened;
		isAnimating = false;
		if (!isMenuOpened) {
			try {
				if (resView != null) {
					resView.setVisibility(View.GONE);
					closeMenu = null;
					resView = null;
				}
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
			try {
				if (infoView != null) {
					infoView.setVisibility(View.GONE);
					closeMenu = null;
					infoView = null;
				}
			} catch (NullPointerException e2) {
				e2.printStackTrace();
			}
		}
	}
	
	RescapeView resView;
	InfoView infoView;
	boolean isProject;
	
	/**
	 * Resumes the Facebook helper, shows or hides the overlay by screen shape, and re-fits the
	 * current image to the display.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
	    super.onResume();
	    if (uiHelper != null) {
	        uiHelper.onResume();
	    }
	    
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        }
        else{
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        if(size.x / size.y > 0.99){
        	double height = size.y / size.x;
        	objectLayout.setVisibility(RelativeLayout.GONE);
        }
        else{
        	objectLayout.setVisibility(RelativeLayout.VISIBLE);
        }

        // arg1 of 0 makes resizeImage read the size from the bitmap already shown.
        Message ms = resizeImage.obtainMessage();
    	ms.arg1 = 0;
    	
        resizeImage.sendMessage(ms);
	    
	}

	/**
	 * Helper state is saved only once it exists.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if (uiHelper != null) {
	        uiHelper.onSaveInstanceState(outState);
	    }
	}

    @Override
    public void onPause() {
        super.onPause();
	    if (uiHelper != null) {
	        uiHelper.onPause();
	    }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
	    if (uiHelper != null) {
	        uiHelper.onDestroy();
	    }
    }

	/**
	 * Fills the screen from artworkInfo on the main thread after requestInfo succeeds. Each
	 * section has its own try so a missing field skips only that control. Event payloads nest
	 * their fields under "data"; artwork payloads keep them at top level.
	 */
	Handler drawView = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			LinearLayout topItems = (LinearLayout) findViewById(R.id.topItems);
			topItems.setVisibility(View.VISIBLE);
			try {
				ImageButton rescaperButton = (ImageButton) findViewById(R.id.resButton);

				// A non-null "data" object marks an event payload.
				boolean isFestivalCollection = artworkInfo.isNull("data") ? false : true;
				
				// The rescape button becomes the project button only for an artwork whose
				// object_fk equals the logged-in user's pk; for events the trailing check keeps it
				// a rescape button.
				if (Integer.parseInt(application.getLoginInfo().userpk) == (isFestivalCollection ? artworkInfo.getJSONObject("data").getInt("create_object_fk") : artworkInfo.getInt("object_fk")) && !isFestivalCollection) {
					isProject = true;
					rescaperButton.setImageResource(R.drawable.artwork_project_button);
					rescaperButton.setSelected(false);
					rescaperButton.setTag(artworkInfo.getString("folder_fk"));
				} else {
					isProject = false;
					// Event and artwork payloads spell the rescaped flag differently: is_rescaped
					// under data, isrescaped at top level.
					boolean isRescaped = isFestivalCollection ? artworkInfo.getJSONObject("data").getBoolean(
							"is_rescaped") : artworkInfo.getBoolean("isrescaped");
					rescaperButton.setTag(isFestivalCollection ? artworkInfo.getJSONObject("data").getString("folder_fk") : artworkInfo.getString("folder_fk"));
					rescaperButton.setImageResource(R.drawable.artwork_rescape_button);
					if (isRescaped)
						rescaperButton.setSelected(true);
					else
						rescaperButton.setSelected(false);
				}

			} catch (Exception e) {
				System.out.println(e);
			}
			// The like state likewise comes from data.is_liked for events and isliked for
			// artworks.
			try {
				ImageButton likeButton = (ImageButton) findViewById(R.id.likeButton);
				if (getIntent().getExtras().getString("type")
						.equals("B")) {
					likeButton.setSelected(artworkInfo.getJSONObject(
							"data").getBoolean("is_liked"));
				} else {
					likeButton.setSelected(artworkInfo.getBoolean("isliked"));
				}
			} catch (Exception e) {
			}	
			// A positive comment count selects the button and shows the number; zero clears both.
			try {
				Button commentButton = (Button) findViewById(R.id.commentButton);
				int commentCount = artworkInfo.isNull("data") ? artworkInfo.getInt("comment_count") : artworkInfo.getJSONObject("data").getInt("comment_count");
				if(commentCount > 0){
					commentButton.setSelected(true);
					commentButton.setText(commentCount + "");
				}
				else{
					commentButton.setSelected(false);
					commentButton.setText("");
				}
				
			} catch (Exception e) {
			}

			TextView description = (TextView) findViewById(R.id.titleText);
			TextView description2 = (TextView) findViewById(R.id.infoText1);
			TextView description3 = (TextView) findViewById(R.id.infoText2);
			RelativeLayout thumbLayout = (RelativeLayout) findViewById(R.id.thumbLayout);	
			LinearLayout textLayout = (LinearLayout) findViewById(R.id.textLayout);
			
			if (getIntent().getExtras().getString("type")
					.equals("B")) {
				try {
					JSONObject dataObject = artworkInfo.getJSONObject("data");
					// Event types D and R have an artwork gallery and get the thumbnail strip;
					// other events show only a title.
					if(dataObject.getString("event_type").equals("D") || dataObject.getString("event_type").equals("R")){
						
						// The cover is shown first, so the strip starts at slot 0.
						eventItemIndex = 0;

						thumbList.removeAllViews();
						JSONArray thumbImages = artworkInfo.getJSONArray("artworks");
						JSONArray images = artworkInfo.getJSONArray("artworks");
						
						ThumbnailGenerator thumbGenerator = new ThumbnailGenerator(
								application);

						// One slot per artwork plus the cover, matching the slots that
						// eventItemIndex counts.
						buttonArray = new ImageView[thumbImages.length() + 1];
						ImageView newImageButton = new ImageView(getBaseContext());
						LinearLayout.LayoutParams newImageParams = new LinearLayout.LayoutParams(50,50);
						newImageParams.setMargins(20, 0, 12, 0);
						newImageButton.setScaleType(ScaleType.CENTER_CROP);
						// The "cover" tag tells openImage to load the event's cover instead of
						// parsing an artwork tag.
						newImageButton.setTag("cover");
						thumbList.addView(newImageButton,newImageParams);
						ImageLoader.getInstance().displayImage(
								thumbGenerator.getImgURL(artworkInfo.getJSONObject("data")
										.getString("cover_img_src"), true,
										false), newImageButton);
						newImageButton.setOnClickListener(openImage);
						buttonArray[0] = newImageButton;
						for (int i = 0; i < thumbImages.length(); i++) {
							JSONObject object = thumbImages.getJSONObject(i);
							ImageView newImageButton2 = new ImageView(getBaseContext());
							LinearLayout.LayoutParams newImageParams2 = new LinearLayout.LayoutParams(50,50);
							newImageParams2.setMargins(12, 0, 12, 0);
							newImageButton2.setScaleType(ScaleType.CENTER_CROP);
							
							// Artwork tags read image path:idx[:media source]:strip position; with
							// a media source openImage sees more than three fields.
							String imgTag = object.getString("img_src") + ":" + object.getString("idx");
							if(!object.isNull("media_src")) imgTag += ":" + object.getString("media_src");
							imgTag += ":" + i;
							newImageButton2.setTag(imgTag);
							thumbList.addView(newImageButton2,newImageParams2);
							ImageLoader.getInstance().displayImage(
									thumbGenerator.getImgURL(object.getString("thumb"), true,
											false), newImageButton2);
							newImageButton2.setOnClickListener(openImage);
							buttonArray[i+1] = newImageButton2;
						}
						
						// With a strip the title text is hidden and the thumbnails take its place.
						thumbLayout.setVisibility(View.VISIBLE);
						textLayout.setVisibility(View.GONE);
						
						// Toggles a three-column grid of the same thumbnails over the screen. The
						// first tap builds the grid; later taps show or hide it. While it shows,
						// the strip, arrows, show button and top controls are hidden or disabled.
						final ImageButton thumbButton = (ImageButton)findViewById(R.id.thumbButton);
						thumbButton.setOnClickListener(new View.OnClickListener() {
							
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {
								final ImageView leftArrow = (ImageView)findViewById(R.id.leftArrow);
								final ImageView rightArrow = (ImageView)findViewById(R.id.rightArrow);
								// thumbScroll stays null until the first tap, which marks the grid
								// as not yet built.
								if(thumbScroll == null){
									thumbScroll = (ScrollView)findViewById(R.id.thumbScroll);
									thumbScroll.setVisibility(View.VISIBLE);
									
									showButton.setVisibility(View.INVISIBLE);
									thumbList.setVisibility(View.INVISIBLE);
									leftArrow.setVisibility(View.INVISIBLE);
									rightArrow.setVisibility(View.INVISIBLE);
									v.setSelected(true);
									for(int i=0; i<topItems.getChildCount(); i++){
										topItems.getChildAt(i).setEnabled(false);
									}
									
									Display display = getWindowManager().getDefaultDisplay();
									Point size = new Point();
									if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
										display.getSize(size);
									}
									else{
										size.x = display.getWidth();
										size.y = display.getHeight();
									}
									// Thumbnails take 30 percent of the width with 2.5 percent
									// gaps; 720 pixels gives 216 and 18.
									int imageSize = (int)Math.floor(size.x * 0.3);
									int imageMargin = (int)Math.floor(size.x * 0.025);

									try {
										JSONArray thumbImages = artworkInfo.getJSONArray("artworks");
										JSONArray images = artworkInfo.getJSONArray("artworks");
										
										ThumbnailGenerator thumbGenerator = new ThumbnailGenerator(
												application);
										thumbFrame.removeAllViews();
										ImageView newImageButton = new ImageView(getBaseContext());
										FrameLayout.LayoutParams newImageParams = new FrameLayout.LayoutParams(imageSize, imageSize);
										newImageParams.setMargins(imageMargin, imageMargin, 0, 0);
										newImageButton.setScaleType(ScaleType.CENTER_CROP);
										newImageButton.setTag("cover");
										thumbFrame.addView(newImageButton,newImageParams);
										ImageLoader.getInstance().displayImage(
												thumbGenerator.getImgURL(artworkInfo.getJSONObject("data")
														.getString("cover_img_src"), true,
														false), newImageButton);
										newImageButton.setOnClickListener(openImage);
										for (int i = 0; i < thumbImages.length(); i++) {
											JSONObject object = thumbImages.getJSONObject(i);
											ImageView newImageButton2 = new ImageView(getBaseContext());
											FrameLayout.LayoutParams newImageParams2 = new FrameLayout.LayoutParams(imageSize, imageSize);
											// Position i+1 skips the cover's cell: artwork 3 lands
											// at cell 4, column 1 and row 1, so left and top are
											// both 18 + 234 = 252.
											newImageParams2.setMargins(imageMargin + (imageMargin + imageSize)*((i+1) % 3), imageMargin + (int)Math.floor((i+1) / 3)*(imageMargin + imageSize), 0, 0);
											newImageButton2.setScaleType(ScaleType.CENTER_CROP);
											String imgTag = object.getString("img_src") + ":" + object.getString("idx");
											if(!object.isNull("media_src")) imgTag += ":" + object.getString("media_src");
											imgTag += ":" + i; // openImage reads the strip position last, as in the strip's tags
											newImageButton2.setTag(imgTag);
											thumbFrame.addView(newImageButton2,newImageParams2);											
											ImageLoader.getInstance().displayImage(
													thumbGenerator.getImgURL(object.getString("thumb"), true,
															false), newImageButton2);
											newImageButton2.setOnClickListener(openImage);
										}
									} catch (JSONException e1) {					
									}
								}
								else{
									// On hide the show button comes back only when an artwork, not
									// the cover, is on screen.
									if(thumbScroll.getVisibility() == View.VISIBLE){
										thumbScroll.setVisibility(View.INVISIBLE);
										
										if(eventItemIndex == 0){
											showButton.setVisibility(View.INVISIBLE);
										}
										else{
											showButton.setVisibility(View.VISIBLE);
										}
										thumbList.setVisibility(View.VISIBLE);
										v.setSelected(false);
										leftArrow.setVisibility(View.VISIBLE);
										rightArrow.setVisibility(View.VISIBLE);
										for(int i=0; i<topItems.getChildCount(); i++){
											topItems.getChildAt(i).setEnabled(true);
										}
									}
									else{
										thumbScroll.setVisibility(View.VISIBLE);
										
										showButton.setVisibility(View.INVISIBLE);
										thumbList.setVisibility(View.INVISIBLE);
										leftArrow.setVisibility(View.INVISIBLE);
										rightArrow.setVisibility(View.INVISIBLE);
										v.setSelected(true);
										for(int i=0; i<topItems.getChildCount(); i++){
											topItems.getChildAt(i).setEnabled(false);
										}
									}
								}
							}
						});
						// Opens a new viewer for the artwork whose idx openImage stored in the
						// tag; the cover tag does nothing.
						showButton = (ImageButton)findViewById(R.id.showButton);
						showButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String showButtonId = showButton.getTag().toString();
								if(!showButtonId.equals("cover")){
									Intent intent = new Intent(getBaseContext(),ArtworkViewActivity.class);
									intent.putExtra("type", "A");
									intent.putExtra("idx", showButtonId);
									startActivity(intent);
								}
							}
						});			
					}
					else{
						// A plain event has no strip, so swipes fall through to list navigation.
						eventItemIndex = -1;
						
						thumbLayout.setVisibility(View.GONE);
						textLayout.setVisibility(View.VISIBLE);
			
						description.setText(dataObject.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr"));
						description2.setVisibility(View.GONE);
						description3.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				
				// Artwork payloads show title, a medium and size line, and the creation year.
				eventItemIndex = -1;
				
				thumbLayout.setVisibility(View.GONE);
				textLayout.setVisibility(View.VISIBLE);
				try {
					description.setText(artworkInfo.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr"));
				} catch (JSONException e) {
				}String infoString = "";
				// The medium comes from the third "|" field of artworks_mediums with commas
				// removed, unless the first field is 161; a comma follows when a size comes next.
				try{
					if(artworkInfo.has("artworks_mediums") && 
							!artworkInfo.getString("artworks_mediums").split("\\|")[0].equals("161")){
						infoString += artworkInfo.getString("artworks_mediums").split("\\|")[2].replaceAll(",", "");
						if(artworkInfo.has("size_width"))
							infoString += ", ";
					}
					if(artworkInfo.has("user_medium")){
						if(infoString.length() > 0)
							infoString += ", ";
						infoString += artworkInfo.getString("user_medium");
					}
				} catch(Exception e){
				}
				// Size reads width x height, plus depth when present, followed by the unit text
				// for the locale; for example "100x80cm".
				try {
					if(artworkInfo.has("size_width")){
						infoString += artworkInfo.getString("size_width") + "x" + artworkInfo.getString("size_height");
						if(!artworkInfo.isNull("size_depth")){
							infoString += "x" + artworkInfo.getString("size_depth");
						}
						infoString += artworkInfo.getString(MainApplication.isLocale("ko") ? "size_type_kr" : "size_type_en");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				description2.setText(infoString);
				try {
					description3.setText(artworkInfo
							.getString("artwork_create_year"));
				} catch (JSONException e) {
				}
			}
			// Events show their cover and artworks their first image; with neither the URL stays
			// empty and no load starts.
			String artworkURL = "";
			try {
				artworkURL = rootString
						+ artworkInfo.getJSONObject("data").getString(
								"cover_img_src");
			} catch (Exception e) {
				try {
					artworkURL = rootString
							+ artworkInfo.getString("img_0_src");
				} catch (Exception e2) {
				}
			}

			// Joining root and path can leave a double slash; collapsing all of them also cuts the
			// scheme's, so the next line restores it.
			artworkURL = artworkURL.replaceAll("//", "/");
			artworkURL = artworkURL.replaceAll("http:/", "http://");
			
			// The image is hidden until resizeImage has fitted it.
			if (artworkURL.length() > 0) {
				ImageLoader loader = ImageLoader
						.getInstance();
				contentImageView.setVisibility(View.INVISIBLE);
				loader.loadImage(artworkURL, options, imageListener);
			}
			// Top-level fields are tried first; an event payload throws here and the same fields
			// are read from "data" instead.
			try {
				sharedURL = artworkInfo.getString(MainApplication.isLocale("en") ? "title_en" : "title_kr") + "  "
						+ getString(R.string.seltelor_url_http);
				try {
					sharedURL += artworkInfo.getString("events_url");
				} catch (JSONException e) {
					sharedURL += artworkInfo.getString("artworks_url");
				}
				sharedURL += "  via. Artrecape";
			} catch (JSONException e1) {
				try {
					sharedURL = artworkInfo.getJSONObject("data").getString(MainApplication.isLocale("en") ? "title_en" : "title_kr") + "  "
							+ getString(R.string.seltelor_url_http);
					try {
						sharedURL += artworkInfo.getJSONObject("data").getString("events_url");
					} catch (JSONException e) {
						sharedURL += artworkInfo.getJSONObject("data").getString("artworks_url");
					}
					sharedURL += "  via. Artrecape";
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			}
			
			// The video icon shows when the item has a media source, which the icon keeps as its
			// tag for videoPlayer.
			ImageView videoIcon = (ImageView) findViewById(R.id.video_thumb);
			videoIcon.setVisibility(artworkInfo.isNull("media_src")?View.GONE:View.VISIBLE);
			try {
				videoIcon.setTag(artworkInfo.isNull("media_src")?"":artworkInfo.getString("media_src"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			videoIcon.setOnClickListener(videoPlayer);
			return false;
		}
	});	
	
	/**
	 * The tag may hold embed HTML, in which case the src attribute is taken out. YouTube links are
	 * reduced to their last path segment and opened through the vnd.youtube scheme. Other links
	 * open in the stock browser activity named explicitly, or in any viewer when it is missing.
	 */
	View.OnClickListener videoPlayer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getTag().toString().length() > 0){
				String videoURL = v.getTag().toString();
				if(videoURL.contains("youtube")){
					Pattern p = Pattern.compile("src=\"(.*?)\"");
			        Matcher m = p.matcher(videoURL);
			        if (m.find()) {
			            System.out.println("youtube : "+m.group(1));
			            videoURL = m.group(1);
			        }
					// Only the last path segment is kept, so a link ending in "/embed/abc123"
					// yields "abc123".
					videoURL = videoURL.split("/")[videoURL.split("/").length-1];
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoURL));
			            intent.putExtra("VIDEO_ID", videoURL);
			            startActivity(intent);
					} catch(Exception e){
						
					}
				}
				else{
					// Embed HTML is reduced to its src link in this branch too.
					Pattern p = Pattern.compile("src=\"(.*?)\"");
			        Matcher m = p.matcher(videoURL);
			        if (m.find()) {
			            System.out.println("etc : "+m.group(1));
			            videoURL = m.group(1);
			        }
					Intent it = new Intent();
					it.setClassName("com.android.browser","com.android.browser.BrowserActivity");
					it.setAction(Intent.ACTION_VIEW);
					it.setData(Uri.parse(videoURL));
					// Without the stock browser, any app that views the link opens it.
					if (getPackageManager().resolveActivity(it, 0) == null) it.setComponent(null);
					startActivity(it);
				}
			}
		}
	};	
	
	/**
	 * Receives the outcome of each full-image load and sends the size on to resizeImage.
	 */
	ImageLoadingListener imageListener = 
			new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(
						String imageUri, View view) {
				}

				// On failure the fit is done from whatever bitmap the view holds.
				@Override
				public void onLoadingFailed(
						String imageUri, View view, FailReason failReason) {
					Message ms = resizeImage.obtainMessage();
					ms.arg1 = 0;
					
					resizeImage.sendMessage(ms);
				}

				// The scaled size of the loaded bitmap is passed in arg1 and arg2, so resizeImage
				// needn't read the view.
				@Override
				public void onLoadingComplete(
						String imageUri, View view, Bitmap loadedImage) {

					contentImageView.setImageBitmap(loadedImage);
					Message ms = resizeImage.obtainMessage();
					DisplayMetrics dm = getResources().getDisplayMetrics();
					ms.arg1 = loadedImage.getScaledWidth(dm);
					ms.arg2 = loadedImage.getScaledHeight(dm);
					resizeImage.sendMessage(ms);
				}

				// A cancelled load starts the same load again with the same listener.
				@Override
				public void onLoadingCancelled(
						String imageUri, View view) {
					ImageLoader loader = 
							ImageLoader.getInstance();
					loader.loadImage(imageUri, options,
							imageListener);
				}
			};
			
	/**
	 * Puts the screen in loading state: starts the spinner and hides controls, text, thumbnails
	 * and image until drawView and resizeImage show them again.
	 */
	Handler resetView = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			ImageView activityView = (ImageView) findViewById(R.id.activity);
			activityView.setVisibility(View.VISIBLE);
			// The animation drawable is set once and reused on later loads.
			if(activityView.getBackground() == null)
				activityView.setBackgroundResource(R.drawable.activity_big_animation);
			AnimationDrawable progressAnimation = (AnimationDrawable) activityView
					.getBackground();
			progressAnimation.start();
			findViewById(R.id.activity).setVisibility(
					View.VISIBLE);
			findViewById(R.id.topItems)
					.setVisibility(View.INVISIBLE);
			findViewById(R.id.textLayout)
					.setVisibility(View.INVISIBLE);
			findViewById(R.id.thumbLayout)
			.setVisibility(View.INVISIBLE);
			contentImageView.setVisibility(View.INVISIBLE);
			return false;
		}
	});	
	
	/**
	 * Fits the image inside the screen keeping its aspect ratio, centers it and shows it. The
	 * fitted size becomes the base that zoom works from.
	 */
	Handler resizeImage = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			findViewById(R.id.activity).setVisibility(
					View.INVISIBLE);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentImageView
					.getLayoutParams();
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int width = displaymetrics.widthPixels;
			int height = displaymetrics.heightPixels;
			screenWidth = width;
			screenHeight = height;
			// A nonzero arg1 carries the bitmap's size; zero means read it from the drawable shown
			// now.
			if (msg.arg1 != 0) {
				int imgWidth = msg.arg1;
				int imgHeight = msg.arg2;

				if ((long) imgHeight * width > (long) height * imgWidth) { // taller than the screen's shape: fit the height
					params.height = height;
					params.width = imgWidth * height / imgHeight;
				} else {
					params.width = width;
					params.height = imgHeight * width / imgWidth;
				}
			} else {
				// With no bitmap drawable the exception is swallowed and the previous size stays.
				try {
					BitmapDrawable drawable = 
							((BitmapDrawable)contentImageView
									.getDrawable());
					int imgWidth = drawable
							.getBitmap().getWidth();
					int imgHeight = drawable
							.getBitmap().getHeight();

					if ((long) imgHeight * width > (long) height * imgWidth) {
						params.height = height;
						params.width = imgWidth * height / imgHeight;
					} else {
						params.width = width;
						params.height = imgHeight * width / imgWidth;
					}
				} catch (Exception e) {
				}
			}
			// A 1000x1000 image on a 720x1280 screen fits to 720x720, so these become 720 and the
			// top margin (1280-720)/2 = 280.
			lastWidth = params.width;
			lastHeight = params.height;
			params.topMargin = (height - params.height) / 2;
			params.leftMargin = (width - params.width) / 2;
			contentImageView.setLayoutParams(params);
			contentImageView
					.setVisibility(View.VISIBLE);
			return false;
		}
	});	
	
	/**
	 * Loads the image a thumbnail stands for and updates slot, show button and video icon to
	 * match. Closing the grid first returns the screen to the strip view.
	 */
	View.OnClickListener openImage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String imageURL = v.getTag().toString();
			// A tap in the grid closes it and restores the strip, arrows and top controls.
			if(thumbScroll != null){
				thumbScroll.setVisibility(View.GONE);
				if(eventItemIndex == 0){
					showButton.setVisibility(View.INVISIBLE);
				}
				else{
					showButton.setVisibility(View.VISIBLE);
				}
				
				thumbList.setVisibility(View.VISIBLE);
				((ImageButton)findViewById(R.id.thumbButton)).setSelected(false);
				((ImageView)findViewById(R.id.leftArrow)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.rightArrow)).setVisibility(View.VISIBLE);
				for(int i=0; i<topItems.getChildCount(); i++){
					topItems.getChildAt(i).setEnabled(true);
				}
			}
			ImageLoader loader = ImageLoader.getInstance();
			contentImageView.setVisibility(View.INVISIBLE);
			// The cover resets to slot 0 and hides the show button, since there is no artwork to
			// open.
			if(imageURL.equals("cover")){
				showButton.setVisibility(View.INVISIBLE);
				showButton.setTag("cover");
				eventItemIndex = 0;
				try {
					String coverImageURL = rootString + artworkInfo.getJSONObject("data")
							.getString("cover_img_src");
					coverImageURL = coverImageURL.replaceAll("//", "/");
					coverImageURL = coverImageURL.replaceAll("http:/", "http://");
					loader.loadImage(coverImageURL, options, imageListener);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else{
				// The last field is the strip position, so slot = position + 1; position 2 gives
				// eventItemIndex 3.
				String[] imageTags = imageURL.split("\\:");
				try{
					eventItemIndex = Integer.parseInt(imageTags[imageTags.length-1]) + 1;
				} catch (Exception e){
				}
				String coverImageURL = rootString + imageTags[0]; 
				coverImageURL = coverImageURL.replaceAll("//", "/");
				coverImageURL = coverImageURL.replaceAll("http:/", "http://");
				loader.loadImage(coverImageURL, options, imageListener);
				showButton.setVisibility(View.VISIBLE);
				// The second field, the artwork idx, is what the show button opens.
				showButton.setTag(imageTags[1]);
				ImageView videoIcon = (ImageView) findViewById(R.id.video_thumb);
				// More than three fields means a media source was included as field 2.
				if(imageTags.length > 3){
					videoIcon.setVisibility(View.VISIBLE);
					videoIcon.setTag(imageTags[2]);
				}
				else{
					videoIcon.setVisibility(View.GONE);
				}
				videoIcon.setOnClickListener(videoPlayer);
			}
		}
	};
	
	/**
	 * Shows msg.obj as a short toast centered and raised 80 pixels.
	 */
	Handler toastMessage = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT); 
			toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset()-80); 
			toast.show();
			return false;
		}
    });


	/**
	 * Updates the button whose id is in arg1: an obj sets it as the tag and selects the button,
	 * otherwise the selection toggles; arg2 is set as its image.
	 */
	public Handler changeButtonStatus = new Handler(
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					ImageButton currentButton = (ImageButton) findViewById(msg.arg1);
					if(msg.obj != null) {
						currentButton.setTag(msg.obj);
						currentButton.setSelected(true);
					}
					else
						currentButton.setSelected(!currentButton.isSelected());		
					currentButton.setImageResource(msg.arg2);
					return false;
				}
			});	
}
