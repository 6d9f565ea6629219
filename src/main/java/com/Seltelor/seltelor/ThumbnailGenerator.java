/*
 * Builds image URLs and checks whether an image exists. getImgURL returns absolute URLs from other
 * hosts unchanged. Otherwise it splits the path into folder, base name and extension, URL-encodes
 * the base name, and adds a size suffix for thumbnails. It also prefixes the default image root
 * unless the URL is already on the image host. exists sends a HEAD request and reports true only
 * for status 200.
 */
package com.Seltelor.seltelor;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ThumbnailGenerator {
	MainApplication application;
	
	public ThumbnailGenerator(MainApplication app) {
		application = app;
	}
	
	/**
	 * The non-cover form, which uses the 200x200 suffix for thumbnails.
	 */
	public String getImgURL(String url, boolean isThumbnail) {
		
		return getImgURL(url, isThumbnail, false);
	}
	
	public String getImgURL(String url, boolean isThumbnail, boolean isCoverImage) {
	
		String imgURL = "";
		if (url.contains("http") && !url.contains("imagehost.example")) {
			imgURL = url;
		}
		else {
			// Example: '/upload/a b.jpg' as a thumbnail gives folder '/upload/', name 'a b' and
			// extension '.jpg', ending as root + '/upload/a%20b_200x200.jpg'.
			int index = url.lastIndexOf("/");
			String fileName = url.substring(index+1, url.length());
			String filePath = url.substring(0, index+1);
			int expandIndex = fileName.lastIndexOf(".");
			if (expandIndex < 0) expandIndex = fileName.length(); // a file name without an extension keeps all of it
			String fileExpand = fileName.substring(expandIndex, fileName.length());
			fileName = fileName.substring(0, expandIndex);
			String root = MainApplication.defaultImageURL;
			
			String size = "";
			// No suffix is added when the URL already names that size.
			if (isThumbnail) {
				
				if (isCoverImage) {
					if (url.contains("_550x460"))
						size = "";
					else
						size = "_550x460";
				}
				else {
					if (url.contains("200x200"))
						size = "";
					else
						size = "_200x200";
				}

			}
			
			try {
				if (url.contains("imagehost.example")) {
					imgURL = filePath + URLEncoder.encode(fileName, "UTF-8") + size + fileExpand;
				}
				else {
					imgURL = root + filePath + URLEncoder.encode(fileName, "UTF-8") + size + fileExpand;
				}
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }

			// URLEncoder writes spaces as '+', which this turns into %20 for use in a path.
			imgURL = imgURL.replaceAll("\\+","%20").toString();
		}

		imgURL = imgURL.replaceFirst("https://image.imagehost.example", "http://www.imagehost.example:8012");
		return imgURL;
	}
	
	public static boolean exists(String URLName){
	    boolean result = false;
	    try {
	           // This static setting applies to every HttpURLConnection in the process, so a
	           // redirect counts as not found.
	           HttpURLConnection.setFollowRedirects(false);
	           HttpURLConnection con =    (HttpURLConnection) new URL(URLName).openConnection();
	           con.setRequestMethod("HEAD");
	           result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
	           con.disconnect();
	       }
	       catch (Exception e) {
	          e.printStackTrace();
	       }
	   return result;
	}
}
