/*
 * Binds folder entries to list rows and sizes each row to the screen width. A row shows a title, a
 * type icon, two info lines and a thumbnail loaded with Universal Image Loader. getView reuses the
 * row's Holder and fills in the text and icon. When isRescaped is set, it highlights the row whose
 * idx equals currentFolder. It then resets the thumbnail to a placeholder and starts a new load.
 * currentActivity must be set before the first row is drawn, because convertSize reads the display
 * metrics through it.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Seltelor.seltelor.contents.CollectionItemList;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

public class RescapeAdapter extends ArrayAdapter<CollectionItemList> {

	private Context mContext;
	private int mResource;
	private ArrayList<CollectionItemList> mList;
	private LayoutInflater mInflater;
	private DisplayMetrics dm;
	/**
	 * Holder of the row most recently bound; getView replaces it on every call.
	 */
	private Holder mHolder;
	/**
	 * Compared with each item's parsed idx to pick the highlighted row; RescapeView sets it before
	 * the list is shown.
	 */
	public int currentFolder;
	public boolean isRescaped;
	public Activity currentActivity;

	MainApplication application;

	Handler loadThumbnail = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage((String) msg.obj, mHolder.thumbnail, listener);
			return false;
		}
	});

	/**
	 * Shared by every thumbnail load in the list; only failures and cancellations do anything.
	 */
	ImageLoadingListener listener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			System.out.println("onLoadingFailed:" + imageUri + ":" + failReason);
			// Each out-of-memory failure starts the same load again, with the same URI and the
			// same view. Any other failure leaves the placeholder shown.
			if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY && view != null) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(imageUri, (ImageView) view, listener);
			}
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {

		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			// A cancelled load is requested again with the same URI and listener, into its own view,
			// and only while that view still waits for this URI: a row bound to another item since
			// has its own load (the view's loading key is the URI plus "_" and the size).
			System.out.println("onLoadingCancelled::" + imageUri);
			ImageLoader imageLoader = ImageLoader.getInstance();
			String loading = view == null ? null : imageLoader.getLoadingUriForView((ImageView) view);
			if (loading != null && loading.startsWith(imageUri + "_"))
				imageLoader.displayImage(imageUri, (ImageView) view, listener);
		}
	};

	public RescapeAdapter(Context c, int resId, ArrayList<CollectionItemList> data) {
		super(c, resId, data);
		mContext = c;
		application = (MainApplication) mContext.getApplicationContext();
		mResource = resId;
		mList = data;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// Scales a size given for a 720 px wide screen to the current screen width
	private int convertSize(int value) {

		// The metrics are read on the first call and kept for every later one.
		if (dm == null) {
			dm = new DisplayMetrics();
			currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		}

		// The multiplication runs before the integer division. On a 1080 px wide screen, 140
		// becomes 1080*140/720 = 210.
		return (int) (dm.widthPixels * value / 720);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		int screenWidth;

		final CollectionItemList item = mList.get(position);

		// A row is inflated only when there is none to recycle. Its child views are looked up once
		// and kept in a Holder set as the row's tag.
		if (v == null) {
			v = mInflater.inflate(mResource, null);
			mHolder = new Holder();

			mHolder.title = (TextView) v.findViewById(R.id.itemTitle);
			mHolder.icon = (ImageView) v.findViewById(R.id.iconImage);
			mHolder.text1 = (TextView) v.findViewById(R.id.itemInfo1);
			mHolder.text2 = (TextView) v.findViewById(R.id.itemInfo2);
			mHolder.thumbnail = (ImageView) v.findViewById(R.id.thumbImage);
			mHolder.frame = (ImageView) v.findViewById(R.id.thumbFrame);

			v.setTag(mHolder);
		} else {
			mHolder = (Holder) v.getTag();
		}

		if (item != null) {
			screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			int iconNameId;

			try {

				// A row without an itemBg view throws NullPointerException here; it is caught, so
				// the rest of the row is still filled.
				ImageView bg = (ImageView) v.findViewById(R.id.itemBg);
				
				// A recycled row may still be selected from its earlier item, so every row that is
				// not the current folder is cleared explicitly.
				if (isRescaped) {
					if (currentFolder == Integer.parseInt(item.idx)) {
						bg.setSelected(true);
					} else {
						bg.setSelected(false);
					}
				} else {
					bg.setSelected(false);
				}

			} catch (NullPointerException e) {

			}

			try {
				// Text sizes are pixel values from integer division of the screen width. A 1080 px
				// screen gives 1080/25 = 43 px for the title and 1080/30 = 36 px for the info
				// lines.
				mHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth / 25));
				mHolder.title.setText(item.title);
			} catch (NullPointerException e) {

			}

			try {
				// The icon is found in two steps. item.type picks the string resource
				// type_icon_<type>, and that string, lowercased, names the drawable icon_<string>.
				// If the string lookup fails, the exception is caught and the row keeps its
				// previous icon.
				iconNameId = getContext().getResources().getIdentifier("type_icon_" + item.type, "string", "com.Seltelor.seltelor");
				String icon_str = getContext().getString(iconNameId);

				int iconid = getContext().getResources().getIdentifier("icon_" + icon_str.toLowerCase(Locale.getDefault()), "drawable", "com.Seltelor.seltelor");
				mHolder.icon.setImageResource(iconid);

			} catch (Exception e) {

			}

			try {
				mHolder.text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth / 30));
				// username can carry markup such as font tags, so it is rendered through
				// Html.fromHtml.
				mHolder.text1.setText(Html.fromHtml(item.username));
			} catch (NullPointerException e) {

			}

			try {
				mHolder.text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth / 30));
				mHolder.text2.setText(item.text2);
			} catch (NullPointerException e) {

			}

			mHolder.thumbnail.setImageResource(R.drawable.empty);
			// The row's earlier load, if still running, is cancelled so it can't replace the placeholder.
			ImageLoader.getInstance().cancelDisplayTask(mHolder.thumbnail);
			// Thumbnail and frame sizes are given for a 720 px wide screen and scaled by
			// convertSize. The frame is 11 units wider than the thumbnail and starts 2 units to
			// its left.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHolder.thumbnail.getLayoutParams();
			params.width = convertSize(140);
			params.height = convertSize(182);
			params.setMargins(0, 0, convertSize(25), 0);
			mHolder.thumbnail.setLayoutParams(params);

			RelativeLayout.LayoutParams f_params = (RelativeLayout.LayoutParams) mHolder.frame.getLayoutParams();
			f_params.width = convertSize(151);
			f_params.height = convertSize(183);
			f_params.setMargins(convertSize(-2), 0, 0, 0);
			mHolder.frame.setLayoutParams(f_params);

			try {
				if (item.url != null) {
					// Only URLs longer than one character are loaded, after ThumbnailGenerator
					// turns them into the image URL. Any exception on the way leaves the
					// placeholder.
					if (item.url.length() > 1) {
						String url = item.url;
						url = new ThumbnailGenerator(application).getImgURL(url, true);

						ImageLoader imageLoader = ImageLoader.getInstance();
						imageLoader.displayImage(url, mHolder.thumbnail, listener);
					}

				}
			} catch (Exception e) {

			}
		}
		return v;
	}

	/**
	 * Keeps the six child views of one row, so a recycled row needs no second view lookup.
	 */
	private class Holder {
		public TextView title;
		public TextView text1;
		public TextView text2;
		public ImageView icon;
		public ImageView thumbnail;
		public ImageView frame;
	}

}
