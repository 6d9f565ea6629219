/*
 * Wraps the shared ImageLoader singleton in a single call that puts a remote picture into a view.
 * Every call reuses one static options object with memory caching on, so a URL that was already
 * loaded can be served from memory.
 */
package com.Seltelor.seltelor;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads an image URL into an ImageView in the background with the ImageLoader that
 * MainApplication sets up. The placeholder is shown at once and stays when the URL is empty or
 * the load fails. A recycled list row gets only the image of its latest URL.
 */
public class DrawableBackgroundDownloader {
	private static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.build();

	public void loadDrawable(String url, ImageView imageView, Drawable placeholder) {
		ImageLoader loader = ImageLoader.getInstance();
		// Cancelling before the placeholder is set keeps an earlier, slower load for this view
		// from landing on top of the new placeholder or image.
		loader.cancelDisplayTask(imageView);
		imageView.setImageDrawable(placeholder);
		if (url != null && url.length() > 0) {
			loader.displayImage(url, imageView, options);
		}
	}
}
