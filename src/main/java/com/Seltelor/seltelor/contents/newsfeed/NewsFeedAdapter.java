/*
 * Binds NewsFeedItem rows to list rows, using an ad layout or a news layout depending on
 * feed_type. For news rows, getView builds an HTML sentence with custom-scheme links (artist:,
 * gallery:, event:, artwork:, society:) from the item's type and status. It shows that sentence
 * both in a TextView via Html.fromHtml and in a WebView, and loads thumbnails through the
 * Universal Image Loader singleton. Link taps in the WebView go to the shared WebViewClient, which
 * splits the scheme from the id and opens ArtRoomActivity or ArtworkViewActivity. Taps on the
 * secondary info text go to onClick, which routes by feed_type. mActivity is public and not set by
 * the constructor, so the caller must assign it before rows are tapped or sized.
 */
package com.Seltelor.seltelor.contents.newsfeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.ThumbnailGenerator;
import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.Seltelor.seltelor.contents.ArtworkViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

public class NewsFeedAdapter extends BaseAdapter implements View.OnClickListener{
	
	/**
	 * Held by reference as passed in, so later changes by the caller appear once the adapter is
	 * notified.
	 */
	private ArrayList<NewsFeedItem> mList;
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Used to start activities from WebView link taps, to open ads and to read display metrics; it
	 * is assigned from outside.
	 */
	public Activity mActivity;
	/**
	 * Both mHolder and currentPosition are overwritten on every getView call and only describe the
	 * row being bound at that moment.
	 */
	private Holder mHolder;
	private int currentPosition;
	/**
	 * Filled lazily by convertSize on its first call and reused afterwards.
	 */
	private DisplayMetrics dm;
	/**
	 * Recreated on every getView call from mContext, which must therefore be the MainApplication
	 * instance, or the cast at creation fails.
	 */
	ThumbnailGenerator generator;

    /**
     * One client is shared by every row's WebView, so link handling is the same for all feed
     * items.
     */
    WebViewClient client=new WebViewClient(){

        public boolean shouldOverrideUrlLoading(WebView view, String url){
            if(url!=null){
                // Splitting on ':' separates scheme and id, so "artist:42" gives arrayUrl[1] =
                // "42"; every link built in getView has this form.
                String[] arrayUrl = url.split("\\:");
                if(url.startsWith("artist")){
                    // Artist Info 화면으로 이동 (data : ArtistCode)
                    Intent intent = new Intent(mActivity, ArtRoomActivity.class);
                    // The type extra tells ArtRoomActivity what the idx refers to; here C is used
                    // for artist links, D for gallery links and E for society links.
                    intent.putExtra("type", "C");
                    intent.putExtra("idx", arrayUrl[1]);
                    mActivity.startActivity(intent);
                }else if(url.startsWith("gallery")){
                    // Gallery info 화면으로 이동 (data : Gallery code)
                    Intent intent = new Intent(mActivity, ArtRoomActivity.class);
                    intent.putExtra("type", "D");
                    intent.putExtra("idx", arrayUrl[1]);
                    mActivity.startActivity(intent);
                }else if (url.startsWith("event")){
                    Intent intent = new Intent(mActivity,ArtworkViewActivity.class);
                    intent.putExtra("type","B");
                    intent.putExtra("idx",arrayUrl[1]);
                    // Event and artwork links open the viewer with isNoSwipe set, unlike the row
                    // taps handled in onClick.
                    intent.putExtra("isNoSwipe",true);
                    mActivity.startActivity(intent);
                }else if (url.startsWith("artwork")){
                    Intent intent = new Intent(mActivity,ArtworkViewActivity.class);
                    intent.putExtra("type","A");
                    intent.putExtra("idx",arrayUrl[1]);
                    intent.putExtra("isNoSwipe",true);
                    mActivity.startActivity(intent);
                }else if (url.startsWith("society")){
                    Intent intent = new Intent(mActivity,ArtRoomActivity.class);
					intent.putExtra("type","E");
                    intent.putExtra("idx",arrayUrl[1]);
                    mActivity.startActivity(intent);
                }
            }
            // Returning true for every URL, including unknown schemes, keeps the WebView from
            // loading anything itself.
            return true;

        }
    };
	/**
	 * The inflater is fetched once here and reused for every newly inflated row.
	 */
	public NewsFeedAdapter(Context context, ArrayList<NewsFeedItem>List){		
		this.mContext = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = List;
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		currentPosition = position;
		final NewsFeedItem item = mList.get(currentPosition);
		generator = new ThumbnailGenerator((MainApplication) mContext);
		// Recycled rows reuse the Holder kept in their tag, so the findViewById lookups in the
		// else branch run once per inflated row.
		if (convertView != null) {
			mHolder = (Holder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.item_newsfeed, null);
			mHolder = new Holder();
			mHolder.form1_thumnail = (ImageView) convertView
					.findViewById(R.id.form1_img_thumnail);
			mHolder.form1_info = (TextView) convertView
					.findViewById(R.id.form1_txt_info);
			mHolder.form1_day = (TextView) convertView
					.findViewById(R.id.form1_txt_day);
			mHolder.form1_link = (TextView) convertView
					.findViewById(R.id.txt_link);
			mHolder.form2 = (RelativeLayout) convertView
					.findViewById(R.id.form2);
			mHolder.form2_thumnail = (ImageView) convertView
					.findViewById(R.id.form2_img_thumnail);
			mHolder.form2_info = (TextView) convertView
					.findViewById(R.id.form2_txt_info);

			convertView.setTag(mHolder);
		}

        // The WebView is looked up on each bind rather than cached in Holder, and is given the
        // shared client so its links reach shouldOverrideUrlLoading.
        WebView webView = (WebView)convertView.findViewById(R.id.newsfeed_text_webview);
        webView.setWebViewClient(client);


		// Rows are recycled between ad and news items, so each branch sets the visibility of both
		// layouts.
		if (item.feed_type.equals("Ad")){
			convertView.findViewById(R.id.newsfeed_item).setVisibility(View.GONE);
			convertView.findViewById(R.id.ad_item).setVisibility(View.VISIBLE);
			ImageView ad_thumb = (ImageView)convertView.findViewById(R.id.ad_thumnail);
			TextView ad_title = (TextView)convertView.findViewById(R.id.ad_title);
			TextView ad_desc = (TextView)convertView.findViewById(R.id.ad_desc);

			ad_title.setText(item.info1);
			ad_desc.setText(item.info2);
			// The ad target in info3 is kept as the thumbnail's tag so the click listener can read
			// it back from the clicked row.
			ad_thumb.setTag(item.info3);

			// Setting the placeholder before displayImage stops a recycled row from showing the
			// previous row's picture while loading.
			ad_thumb.setImageResource(R.drawable.news_empty);
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(generator.getImgURL(item.info4, false), ad_thumb);


			// mActivity must be a NewsFeedActivity here, because the click handler casts it to
			// open the ad.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = v.findViewById(R.id.ad_thumnail).getTag().toString();
					((NewsFeedActivity)mActivity).openAdActivity(url);
				}
			});

		} else {
			convertView.findViewById(R.id.newsfeed_item).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.ad_item).setVisibility(View.GONE);

			mHolder.form1_thumnail.setImageResource(R.drawable.artist_list_thumbnail_default);
				String feedType = item.feed_type;
				String feedStatus = item.feed_status;
				String infoMessage = mContext.getString(R.string.news_view_artwork);
				// The name and date are inserted into HTML for both Html.fromHtml and the WebView.
				// They are escaped so markup in them is not rendered; for example, "A&B" becomes
				// "A&amp;B".
				String name = MainApplication.isLocale("en") ? item.name_en : item.name_kr;
				if (name != null) {
					name = TextUtils.htmlEncode(name);
				}
				// A null date becomes the empty string so no "null" text lands inside the link.
				String infoDate = item.info1 == null ? "" : TextUtils.htmlEncode(item.info1);
				// Object type G links the actor's name to a gallery page; any other value,
				// including null, links to an artist page.
				String targetMessage = "G".equals(item.object_type) ? "gallery":"artist";
				// Starts as a single space, so feed types with no branch below (C, G, H or
				// unknown) show blank text.
				String news = " ";
				// Clears an ad click listener that a recycled row may still carry.
				convertView.setOnClickListener(null);
				if ("A".equals(feedType)) {
					// Artwork 인 경우
					news = mContext.getString(R.string.news_artwork, "<a href="+targetMessage+":" + item.object_fk + ">" + name + "</a>");
					infoMessage = mContext.getString(R.string.news_view_artwork);
				} else if ("B".equals(feedType)) {
					// Event 인 경우
					if ("A".equals(feedStatus)) {
						// Event 생성된 경우
						news = mContext.getString(R.string.news_event_created, "<a href="+targetMessage+":" + item.object_fk + ">" + name + "</a>", "<a href=event:" + item.feed_fk + ">" + infoDate + "</a>");
					} else if ("B".equals(feedStatus)) {
						// Event 에 참여한 경우
						news = mContext.getString(R.string.news_event_attend, "<a href="+targetMessage+":" + item.object_fk + ">" + name + "</a>", "<a href=event:" + item.feed_fk + ">" + infoDate + "</a>");
					} else {
						// Event 를 등록한 경우 = info1: 이벤트등록경과일
						news = mContext.getString(R.string.news_event_apply, "<a href="+targetMessage+":" + item.object_fk + ">" + name + "</a>", "<a href=event:" + item.feed_fk + ">" + infoDate + "</a>");
					}
					infoMessage = mContext.getString(R.string.news_view_event);
				} else if ("D".equals(feedType)) {
					// Like 인 경우 = info1: 좋아요경과일
					// MESSAGE: to show something(Art wort or Event)
					String view = "B".equals(item.feed_status) ? "event" : "artwork";
					news = mContext.getString(R.string.news_like, "<a href="+targetMessage+":" + item.object_fk + ">" + name + "</a>", "<a href="+view+":" + item.feed_fk + ">" + infoDate + "</a>");
					infoMessage = mContext.getString(R.string.news_view_etc);
				} else if ("E".equals(feedType)) {
					// 코멘트한 경우 = info1: 코멘트한경과일
					String view = "B".equals(item.feed_status) ? "event" : "artwork";
					news = mContext.getString(R.string.news_comment, "<a href="+targetMessage+":" + item.object_fk + ">" + name + "</a>", "<a href="+view+":" + item.feed_fk + ">" + infoDate + "</a>");
					infoMessage = mContext.getString(R.string.news_view_etc);
				} else if ("F".equals(feedType)) {
					// 리스케이프한 경우 = info1: 리사이즈경과일
					String view = "B".equals(item.feed_status) ? "event" : "artwork";
					news = mContext.getString(R.string.news_rescape, "<a href="+targetMessage+":" + item.object_fk + ">" + name + "</a>", "<a href="+view+":" + item.feed_fk + ">" + infoDate + "</a>");
					infoMessage = mContext.getString(R.string.news_view_etc);
				} else if ("I".equals(feedType)) {
					// Society 에 가입한 경우 = info1: 가입경과일
					news = mContext.getString(R.string.news_society_join, "<a href="+targetMessage+":" + item.object_fk + ">" + name + "</a>", "<a href=society:" + item.feed_fk + ">" + infoDate + "</a>");
					infoMessage = mContext.getString(R.string.news_view_society);
				} else if ( "J".equals(feedType)) {
					// Follow 정보 = info1: feed_status(target_object_type)
					// followed_id ,followed_name
					String view = item.target_object_type != null && !item.target_object_type.equals("A") ? "gallery":"artist";
					news = mContext.getString(R.string.news_follow, "<a href="+targetMessage+":" + item.object_fk + ">" + name + "</a>", "<a href="+view+":" + item.target_fk + ">" + infoDate + "</a>");
					infoMessage = mContext.getString(R.string.news_view_artroom);
				}

			ImageView videoIcon = (ImageView)convertView.findViewById(R.id.video_icon);
				// INVISIBLE rather than GONE keeps the icon's space in the layout, so row text
				// does not shift.
				if (item.isMedia == true){
					videoIcon.setVisibility(View.VISIBLE);
				} else {
					videoIcon.setVisibility(View.INVISIBLE);
				}


				// The same HTML string is shown here and in the WebView below.
				mHolder.form1_info.setText(Html.fromHtml(news));
				mHolder.form1_day.setText(item.create_date);
				mHolder.form1_link.setText(item.getFeedTypeToText());
			mHolder.form2_info.setText(infoMessage);
			// The item travels as the tag, so onClick can route without knowing the position; the
			// adapter itself is the listener.
			mHolder.form2_info.setTag(item);
			mHolder.form2_info.setOnClickListener(this);


			// The WebView font size is form2_info's pixel text size divided by 1.7 and written as
			// pt; a 34 px text size gives font-size:20.0pt.
			webView.loadDataWithBaseURL("file:///android_asset/", "<head><style>a{color:#296a9d;font-weight:bold;text-decoration:none;}</style></head><body scroll=no style='color:#5e5e5e;padding:0px;background:#f6f6f6;font-size:"+mHolder.form2_info.getTextSize()/1.7+"pt;' leftmargin=0 topmargin=0>"+news+"</body>","text/html","UTF-8",null);
			// If building the avatar URL throws, the catch shows a gallery or artist default image
			// based on object_type.
			try {
				String url = generator.getImgURL(item.sns_picture_src, true);
				mHolder.form1_thumnail.setImageResource(R.drawable.news_empty);
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(url, mHolder.form1_thumnail);
				} catch (Exception e) {
					if ("G".equals(item.object_type)) {
						mHolder.form1_thumnail.setImageResource(R.drawable.gallery_list_thumbnail_default);
					} else {
						mHolder.form1_thumnail.setImageResource(R.drawable.artist_list_thumbnail_default);
					}
				}

				// Only artwork rows and newly created event rows (type B, status A) show the large
				// info3 image; every other row hides form2.
				if (item.feed_type.equals("A")
					|| (item.feed_type.equals("B") && item.feed_status.equals("A"))) {

				if (item.info3 == null) {
						mHolder.form2.setVisibility(View.GONE);
					} else {

						try {
								mHolder.form2.setVisibility(View.VISIBLE);

								String img_url = generator.getImgURL(item.info3, true, true);

								mHolder.form2_thumnail.setTag(currentPosition);

								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHolder.form2_thumnail.getLayoutParams();
								// Sizes are given for a 720-pixel-wide design and scaled to the
								// screen by convertSize.
								params.width = convertSize(670);
								params.height = convertSize(560);
								mHolder.form2_thumnail.setLayoutParams(params);
								mHolder.form2_thumnail.setImageResource(R.drawable.news_empty);
								ImageLoader imageLoader = ImageLoader.getInstance();
								imageLoader.displayImage(img_url, mHolder.form2_thumnail);

							} catch (Exception e) {
								// Any failure while building the URL or resizing hides the image
								// block instead of showing a broken one.
								mHolder.form2.setVisibility(View.GONE);
							}

						}

					} else {
						mHolder.form2.setVisibility(View.GONE);
					}
			}
		return convertView;
	}

    ImageLoadingListener listener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // Image loading start, set loading image
            ((ImageView)view).setImageResource(Integer.parseInt(view.getTag().toString()));

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Image loading failed, set failure image
            ((ImageView)view).setImageResource(Integer.parseInt(view.getTag().toString()));
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Image loading done
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

    };
	/**
	 * Caches the view lookups of one inflated news row; the ad views, video icon and WebView are
	 * looked up on each bind instead.
	 */
	private class Holder{
		public ImageView form1_thumnail;
		public TextView form1_info, form1_day, form1_link, form2_info;
		public RelativeLayout form2;
		public ImageView form2_thumnail;

	}

	/**
	 * Scales a length given for a 720-pixel-wide design to the real screen width; on a 1080-pixel
	 * screen, 670 becomes 1080*670/720 = 1005. Multiplying before dividing keeps integer
	 * precision, and the result rounds down.
	 */
	private int convertSize(int size){
		if(dm == null){
			dm = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		return dm.widthPixels*size/720;
	}

	/**
	 * Reached from form2_info taps; tags that are not a NewsFeedItem are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof NewsFeedItem){
			NewsFeedItem item = (NewsFeedItem)v.getTag();

			Intent artworkIntent = new Intent(mContext, ArtworkViewActivity.class);
			Intent artroomIntent = new Intent(mContext, ArtRoomActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because mContext is the application object, not an
			// activity.
			artworkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			artroomIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Types A and B pass feed_type directly as the viewer type, with feed_fk as idx.
				if ("A".equals(item.feed_type)) {
					artworkIntent.putExtra("type", item.feed_type);
					artworkIntent.putExtra("idx",item.feed_fk);
					mContext.startActivity(artworkIntent);
				 } else if ("B".equals(item.feed_type)) {
                     artworkIntent.putExtra("type", item.feed_type);
                     artworkIntent.putExtra("idx", item.feed_fk);
                     mContext.startActivity(artworkIntent);
                } else if ("C".equals(item.feed_type)) {
					// JOB
				}else if ("D".equals(item.feed_type)) {
                    // For D, E and F, status "B" (an event) opens the viewer as type B, as it expects; any other status
                    // opens it as type A.
                    if("B".equals(item.feed_status))artworkIntent.putExtra("type", "B");
                    else artworkIntent.putExtra("type", "A");
					artworkIntent.putExtra("idx", item.feed_fk);
					mContext.startActivity(artworkIntent);
                } else if ("E".equals(item.feed_type)) {
					if("B".equals(item.feed_status))artworkIntent.putExtra("type", "B");
					else artworkIntent.putExtra("type", "A");
					artworkIntent.putExtra("idx", item.feed_fk);
					mContext.startActivity(artworkIntent);
				} else if ("F".equals(item.feed_type)) {
					if("B".equals(item.feed_status))artworkIntent.putExtra("type", "B");
					else artworkIntent.putExtra("type", "A");
					artworkIntent.putExtra("idx", item.feed_fk);
					mContext.startActivity(artworkIntent);
                } else if ("G".equals(item.feed_type)) {
                    // FeedBack
                } else if ("H".equals(item.feed_type)) {
                    // DISCUSSION
                } else if ("I".equals(item.feed_type)) {
                    // Society rows open the art room as type E, the same as society links in the
                    // WebView.
                    artroomIntent.putExtra("type", "E");
                    artroomIntent.putExtra("idx", item.feed_fk);
                    mContext.startActivity(artroomIntent);
				} else if ( "J".equals(item.feed_type)) {
					// Follow 정보 = info1: feed_status(target_object_type)
					// followed_id ,followed_name
					if (item.target_object_type != null && !"A".equals(item.target_object_type))
						artroomIntent.putExtra("type", "D");
					else
						artroomIntent.putExtra("type", "C");
					// Follow rows open the followed artist or gallery by target_fk rather than
					// feed_fk.
					artroomIntent.putExtra("idx", item.target_fk);
					mContext.startActivity(artroomIntent);
				}

        }
	}
}
