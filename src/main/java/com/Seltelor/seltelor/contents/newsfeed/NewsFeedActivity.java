/*
 * Shows a paged news feed in a pull-to-refresh list, with a slide-in side menu. onCreate wires the
 * menu, the refresh and last-item listeners and the adapter, then starts the first load. Each load
 * runs requestList on a new thread, which builds a copy of the list from one server page plus
 * inserted ads and hands it to reloadHandler, which swaps it into the adapter's list on the UI
 * thread. isLoading is set before every worker starts and cleared only by reloadHandler, so each
 * refresh or scroll-end trigger is ignored while a load runs. isComplete stops further paging
 * until a pull-to-refresh resets it.
 */
package com.Seltelor.seltelor.contents.newsfeed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Seltelor.seltelor.DataConverter;
import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.MenuView;
import com.Seltelor.seltelor.MenuView.SelectedMenu;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.WebViewActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedActivity extends Activity {
	private Animation leftInAnim;
	private Animation leftOutAnim;
	private Animation leftInMenuAnim;
	private Animation leftOutMenuAnim;

	JSONParser parser;

	private ImageButton menuButton;
	private PullToRefreshListView listView;

	private NewsFeedAdapter mAdapter;

	/**
	 * The adapter's backing list; its contents are replaced only in reloadHandler, on the UI
	 * thread, after a worker has built the new version.
	 */
	private ArrayList<NewsFeedItem> mList;

	/**
	 * Page requested by the next worker run; starts at 1, is reset to 1 on refresh and is
	 * incremented when the last row becomes visible.
	 */
	private int pageIndex;

	/**
	 * True from the moment a worker is started until reloadHandler runs, so refresh and scroll-end
	 * triggers are ignored while a page is loading.
	 */
	boolean isLoading;

	MenuView menuView;
	RelativeLayout mainLayout;
	RelativeLayout contentLayout;
	ImageButton closeMenu;
	/**
	 * Flipped by afterMenuAnimation at the end of each slide, so it reflects the menu state only
	 * once an animation has finished.
	 */
	boolean isMenuOpened;
	/**
	 * Set when a slide starts and cleared in afterMenuAnimation; the open and close buttons ignore
	 * clicks while it is true.
	 */
	boolean isAnimating;
	View footer;

	/**
	 * Running total of raw items received across pages since the last refresh, used as the upper
	 * bound of the ad insertion loop.
	 */
	private int lastItemCount;
	// 마지막 아이템 지점 텀

	private int length;
	// 받은 아이템이 이전 받은 아이템과 같은 길이인지 비교하기 위함

	private boolean isComplete;
	// 데이터를 다 받았는지 구분

	JSONArray adArray;

	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<NewsFeedItem> loadedList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsfeed);

		this.parser = new JSONParser(this);

		this.leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_anim);
		this.leftInMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_menu_anim);
		this.leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_anim);
		this.leftOutMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_menu_anim);

		// Only the slide-in animations keep their end position, so the content stays shifted while
		// the menu is open and returns after the slide-out.
		this.leftInAnim.setFillAfter(true);
		this.leftInMenuAnim.setFillAfter(true);

		this.mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		this.contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
		this.leftInAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Both the in and out slide ends go through afterMenuAnimation, which flips the
				// open flag and hides the menu after a close.
				afterMenuAnimation();
			}
		});
		this.leftOutAnim.setAnimationListener(new AnimationListener() {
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

		this.menuButton = (ImageButton) this.findViewById(R.id.menuButton);
		this.menuButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAnimating == false) {
					// The menu is built on the first click and reused afterwards; the close button
					// is looked up only after the menu view has been added to mainLayout.
					if (menuView == null) {
						menuView = new MenuView(getBaseContext());
						menuView.currentActivity = NewsFeedActivity.this;
						mainLayout.addView(menuView);
						menuView.setSelectedItem(SelectedMenu.NEWS_FEED);

						closeMenu = (ImageButton) findViewById(R.id.menuClose);
						RelativeLayout.LayoutParams closeParam = (RelativeLayout.LayoutParams) closeMenu
								.getLayoutParams();
						// The close button is 17% of the screen width, truncated to int; a
						// 1080-pixel-wide screen gives 183 pixels.
						closeParam.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.17);
						closeMenu.setLayoutParams(closeParam);
						closeMenu.setOnClickListener(new Button.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (isAnimating == false) {
									menuButton.setSelected(false);
									isAnimating = true;
									menuView.startAnimation(leftOutMenuAnim);
									contentLayout.startAnimation(leftOutAnim);
								}
							}
						});
					}
					// The menu is made visible before it slides in; afterMenuAnimation sets
					// isMenuOpened when leftInAnim ends.
					isAnimating = true;
					menuView.setVisibility(View.VISIBLE);
					menuView.startAnimation(leftInMenuAnim);
					contentLayout.startAnimation(leftInAnim);
					menuButton.setSelected(true);
				}
			}
		});

		this.listView = (PullToRefreshListView) this.findViewById(R.id.listView);
		this.listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh restarts paging from page 1: the counters used for ad placement and
				// end detection are zeroed, the footer indicator is shown again, and the worker
				// clears its copy of the list because pageIndex is 1.
				if (isLoading == false) {
					isLoading = true;
					isComplete = false;
					if (footer != null) {
						View footerView = footer.findViewById(R.id.indicator);
						footerView.setVisibility(View.VISIBLE);
					}

					pageIndex = 1;
					lastItemCount = 0;
					length = 0;
					Thread newThread = new Thread(requestList);
					newThread.start();
				}
			}
		});

		// KK gives hours 0 to 11, so 13:05 shows as 01:05 with the AM/PM marker; the labels get
		// the current time again after every load in reloadHandler.
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
		String CloseText = sdfNow.format(new Date());
		this.listView.getLoadingLayoutProxy().setRefreshingLabel(
				Html.fromHtml("<b>Updating</b><br>Last update : " + CloseText));
		this.listView.getLoadingLayoutProxy().setPullLabel(
				Html.fromHtml("<b>Pull down to Update...</b><br>Last update : " + CloseText));
		this.listView.getLoadingLayoutProxy().setReleaseLabel(
				Html.fromHtml("<b>Release to Update</b><br>Last update : " + CloseText));

		this.listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads the next page only when no load is running and the last page hasn't been
				// reached; pageIndex is incremented before the worker starts, so the worker
				// requests the new page.
				if (isLoading == false && isComplete == false) {
					pageIndex++;
					isLoading = true;

					Thread newThread = new Thread(requestList);
					newThread.start();

					if (footer != null) {
						// The cast relies on onWindowFocusChanged having set the
						// activity_animation drawable as the indicator's background.
						ImageView footerView = (ImageView) footer.findViewById(R.id.indicator);
						AnimationDrawable frameAnimation = (AnimationDrawable) footerView.getBackground();
						frameAnimation.start();
					}
				}
			}
		});

		ListView actualListView = this.listView.getRefreshableView();
		registerForContextMenu(actualListView);
		// A 5-pixel divider drawn with the empty drawable leaves a gap between rows.
		actualListView.setDividerHeight(5);
		actualListView.setDivider(this.getResources().getDrawable(R.drawable.empty));
		actualListView.setSelector(R.color.transparent);

		this.mList = new ArrayList<NewsFeedItem>();
		this.mAdapter = new NewsFeedAdapter(this.getApplication(), this.mList);
		this.mAdapter.mActivity = this;
		actualListView.setAdapter(this.mAdapter);

		// The footer holds the loading indicator below the last row; reloadHandler hides it once
		// isComplete is set.
		this.footer = this.getLayoutInflater().inflate(R.layout.list_footer, null, false);
		actualListView.addFooterView(this.footer);

		this.pageIndex = 1;
		this.lastItemCount = 0;
		this.length = 0;
		this.isComplete = false;
		// isLoading is set before the first worker starts so a last-item event during setup can't
		// start a second load.
		this.isLoading = true;
		Thread newThread = new Thread(this.requestList);
		newThread.start();
	}

	/**
	 * Starts the footer indicator's frame animation when the window gains focus, assigning the
	 * drawable here so that later scroll-end loads can cast it and restart it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && this.footer != null) {
			ImageView footerView = (ImageView) this.footer.findViewById(R.id.indicator);
			footerView.setBackgroundResource(R.drawable.activity_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) footerView.getBackground();
			frameAnimation.start();
		}
	}

	/**
	 * Runs on a worker thread for each load: posts the page number and user type, turns the
	 * response into items, adds ads, decides whether paging is complete, and always ends by
	 * handing the list to reloadHandler, even after a parse error, so isLoading gets cleared.
	 */
	private Runnable requestList = new Runnable() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			// The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
			ArrayList<NewsFeedItem> mList = new ArrayList<NewsFeedItem>(NewsFeedActivity.this.mList);
			// 요청에 넘길 arraylist 생성
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			// 넘길 페이지 번호 설정
			params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));

			// 사용자의 type을 불러와 전달
			params.add(new BasicNameValuePair("type", ((MainApplication) getApplication()).getLoginInfo().userType));
			String resultString = parser.sendRequest("newsfeed/list.json", params);

			try {
				JSONObject result = new JSONObject(resultString);
				JSONArray itemArray = result.getJSONArray("data");

				// 받은 array의 길이가 24 미만이면 데이터를 모두 받아 온 것이 됨.
				if (itemArray.length() < 24) {
					isComplete = true;
				}

				// 첫째 페이지면 리스트를 클리어 시킨다.
				if (pageIndex == 1) {
					mList.clear();
				}

				for (int i = 0; i < itemArray.length(); i++) {
					JSONObject object = itemArray.getJSONObject(i);
					// 피드 데이터를 아이템에 담아 리스트에 추가하기

					// 타입이 C, G, H 가 아닌 타입이면 추가하기
					String type = object.getString("feed_type");
					// Feed types C, G and H are skipped, so the list can grow by fewer items than
					// itemArray holds; a page of 24 with 4 such entries adds 20.
					if (!"C".equals(type) && !"G".equals(type) && !"H".equals(type)) {
						NewsFeedItem item = new NewsFeedItem();

						// Each field is read in its own try, so a missing key leaves only that
						// field unset and the item is still added.
						try {
							item.isMedia = object.getString("info4").equals("M");
						} catch (JSONException e) {
						}
						try {
							item.rn = object.getString("rn");
						} catch (JSONException e) {
						}
						try {
							item.object_fk = object.getString("object_fk");
						} catch (JSONException e) {
						}
						try {
							item.idx = object.getString("idx");
						} catch (JSONException e) {
						}
						try {
							item.name_en = object.getString("name_en");
						} catch (JSONException e) {
						}
						try {
							item.feed_status = object.getString("feed_status");
						} catch (JSONException e) {
						}
						try {
							item.feed_type = object.getString("feed_type");
						} catch (JSONException e) {
						}
						try {
							item.sns_picture_src = object.getString("sns_picture_src");
						} catch (JSONException e) {
						}
						try {
							item.object_code = object.getString("object_code");
						} catch (JSONException e) {
						}
						try {
							item.object_type = object.getString("object_type");
						} catch (JSONException e) {
						}
						try {
							item.feed_fk = object.getString("feed_fk");
						} catch (JSONException e) {
						}
						try {
							// create_date is built from the concatenated date and time strings
							// through DataConverter; if either key is missing the field stays
							// unset.
							item.create_date = DataConverter.dateToString(
									object.getString("create_date") + object.getString("create_time"), getBaseContext());
						} catch (JSONException e) {
						}
						try {
							item.target_object_type = object.getString("target_object_type");
						} catch (JSONException e) {
						}
						try {
							item.target_fk = object.getString("target_fk");
						} catch (JSONException e) {
						}
						try {
							item.name_kr = object.getString("name_kr");
						} catch (JSONException e) {
						}
						try {
							item.create_time = object.getString("create_time");
						} catch (JSONException e) {
						}
						try {
							// For type J with a target_name_kr key, info1 is the Korean target
							// name when the locale is ko and target_name_en otherwise; if the
							// chosen key is absent, info1 stays unset.
							if (item.feed_type.equals("J") && (object.has("target_name_kr") == true)) {
								item.info1 = object.getString(MainApplication.isLocale("ko") ? "target_name_kr"
										: "target_name_en");
							} else {
								item.info1 = object.getString("info1");
							}
						} catch (JSONException e) {
						}
						try {
							item.info2 = object.getString("info2");
						} catch (JSONException e) {
						}
						try {
							item.info3 = object.getString("info3");
						} catch (JSONException e) {
						}
						try {
							item.info4 = object.getString("info4");
						} catch (JSONException e) {
						}
						try {
							item.active_status = object.getString("active_status");
						} catch (JSONException e) {
						}
						mList.add(item);
					}
				}

				// Ads are fetched once and cached in adArray; if the request or its parsing fails,
				// adArray stays null and the next page load tries again.
				if (adArray == null) {
					ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>();
					params2.add(new BasicNameValuePair("type", "B"));

					String resultString2 = parser.sendRequest("marketing/ad.json", params2);

					JSONObject adObject;
					try {
						adObject = new JSONObject(resultString2);
						adArray = adObject.getJSONArray("data");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (adArray != null && adArray.length() > 0) {
					int adCount = 0;
					// Counts raw items from every page since the last refresh, before filtering
					// and without ads.
					lastItemCount += itemArray.length();

					// Starts at the first index of this page's items and places an ad at each
					// index that is a positive multiple of 10, shifted by the ads already placed
					// on this page. Example: a first page of 24 kept items gives lastItemCount 24
					// and i from 0 to 23, so ads go in at 10 and then at 21 (20 plus one), leaving
					// 26 items.
					for (int i = mList.size() - itemArray.length(); i < lastItemCount; i++) {
						if ((i % 10 == 0) && (i > 0)) {
							Random r = new Random();
							int randomNumber = r.nextInt(adArray.length());

							NewsFeedItem item = new NewsFeedItem();
							item.feed_type = "Ad"; // feed_type에
													// Ad를 넣고, info1, info2,
													// info3, info4에 title, description,
													// page_url, ad_image_src를 넣는다.
							item.info1 = adArray.getJSONObject(randomNumber).getString("title");
							item.info2 = adArray.getJSONObject(randomNumber).getString("description");
							item.info3 = adArray.getJSONObject(randomNumber).getString("page_url");
							item.info4 = adArray.getJSONObject(randomNumber).getString("ad_image_src");

							// IndexOutOfBoundsException을 체크한다.
							if ((i + adCount) > mList.size())
								break;
							mList.add(i + adCount, item);
							adCount++;
						}
					}
				}
			} catch (JSONException e) {
				// A bad response or a missing "data" key skips the rest; the copy keeps its
				// previous items and still goes to reloadHandler.
				System.out.println(e.toString());
			}

			// A page after the first that leaves the list size unchanged, for example when every
			// item was filtered or the response failed, also ends paging; otherwise length records
			// the new size for the next comparison.
			if (mList.size() == length && pageIndex > 1) { // 실제 받을 데이터가 재시도 할때
															// 더 이상 받지 못했을때
				isComplete = true;
			} else {
				length = mList.size();
			}
			// Read by reloadHandler on the UI thread, which copies it into mList.
			loadedList = mList;
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		}
	};

	/**
	 * Shows msg.obj as a short toast centered on screen and raised 80 pixels above its default
	 * offset.
	 */
	Handler toastMessage = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, toast.getXOffset(),
					toast.getYOffset() - 80);
			toast.show();

			return false;
		}
	});

	/**
	 * Created along with the activity on the UI thread, so messages sent by the worker run there:
	 * it refreshes the label times, hides the footer indicator when paging is complete, replaces
	 * the adapter's items and ends the pull-to-refresh animation.
	 */
	Handler reloadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// 완료뷰를 업데이트
			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
			String CloseText = sdfNow.format(new Date());
			listView.getLoadingLayoutProxy().setRefreshingLabel(
					Html.fromHtml("<b>Updating</b><br>Last update : " + CloseText));
			listView.getLoadingLayoutProxy().setPullLabel(
					Html.fromHtml("<b>Pull down to Update...</b><br>Last update : " + CloseText));
			listView.getLoadingLayoutProxy().setReleaseLabel(
					Html.fromHtml("<b>Release to Update</b><br>Last update : " + CloseText));

			if (footer != null && isComplete == true) {
				View footerView = footer.findViewById(R.id.indicator);
				footerView.setVisibility(View.INVISIBLE);
			}

			isLoading = false;
			// Clearing and refilling keeps the same list object the adapter was built with, so
			// notifyDataSetChanged sees the new items.
			mList.clear();
			mList.addAll(loadedList);
			mAdapter.notifyDataSetChanged();
			listView.onRefreshComplete();

			return false;
		}
	});

	/**
	 * Opens the given URL in WebViewActivity with type "direct".
	 */
	public void openAdActivity(String url) {
		Intent newIntent = new Intent(this.getBaseContext(), WebViewActivity.class);
		newIntent.putExtra("type", "direct");
		newIntent.putExtra("url", url);
		startActivity(newIntent);
	}

	/**
	 * Called at the end of both slide animations; flips isMenuOpened, allows new clicks and hides
	 * the menu when it has just closed, so the next open must make it visible again, as the menu
	 * button does.
	 */
	public void afterMenuAnimation() {
		isMenuOpened = !isMenuOpened;
		isAnimating = false;

		if (isMenuOpened == false) {
			menuView.setVisibility(View.GONE);
		}
	}
}
