/*
 * Posts one Facebook Open Graph action about a work or an event, built from a JSON record. The
 * product and artist objects both read the same object, and the action links them. The first call
 * latches type, record and application. A failed post calls publishStory again with nulls, which
 * rebuilds the same action from those fields.
 */
package com.Seltelor.seltelor.contents.share;

import android.util.Log;

import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.ThumbnailGenerator;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an "seltelor:rescape" Open Graph action that links a work or event object and its
 * artist, then posts it with the active Facebook session.
 */
public class SNSPublisher {
	private static final String TAG = "FacebookFeedActivity";
	/**
	 * Set only when still null, so retries and later calls on this instance reuse the first
	 * values.
	 */
	private String type;
	private JSONObject artworkInfo;
	private MainApplication application;
	
	/**
	 * Failed posts are retried while this is below 4, so a story is tried at most five times; it
	 * is never reset.
	 */
	private int retryCount = 0;

	public void publishStory(String tp, JSONObject info, MainApplication app) {
		if (type == null) {
			type = tp;
		}

		if (artworkInfo == null) {
			artworkInfo = info;
		}
		
		if( application == null ) {
			application = app;
		}
		
		RequestBatch requestBatch = new RequestBatch();
		
		ThumbnailGenerator generator = new ThumbnailGenerator(application);
		
		
		
		JSONObject temp = null;
		OpenGraphObject product = OpenGraphObject.Factory
				.createForPost("seltelor:" + type);
		OpenGraphObject artist = OpenGraphObject.Factory
				.createForPost("seltelor:artist");

		try {
			String src;

			
			// Events read the nested data object and its cover image; anything else reads the
			// record itself and img_0_src.
			if( type.equals("event") ) {
				temp = artworkInfo.getJSONObject("data");
				src = generator.getImgURL(temp.getString("cover_img_src"),true);
				product.setDescription( temp.getString("title_en") + ", an event on SelteLor");
				
			} else {
				 temp = artworkInfo;
				 src = generator.getImgURL(artworkInfo.getString("img_0_src"),true);
				 String des = temp.getString("title_en");
				 
				 if (temp.has("artworks_mediums")) {
					 // Each non-empty medium adds its third pipe field, e.g. "1|x|Oil,2|y|Canvas"
					 // adds ", Oil, Canvas".
					 String mediums[] = temp.getString("artworks_mediums").split(",");
					 
					 for( int i = 0; i < mediums.length ; i++ ) {
						 if( mediums[i].length() > 0 ) {
							// each medium entry is pipe-separated; the third field is appended
							String mid[] = mediums[i].split("\\|");
							if (mid.length > 2) {
								des+=", " + mid[2];
							}
						 }
						
					 }

				}
				 
				 if (temp.has("user_medium")) {				

					 des += (", " + temp.getString("user_medium"));
				 }
				 	
				 // Depth is read only after height, and the unit only after width: width 50,
				 // height 40, unit cm adds ", 50 x 40 cm".
				 if(temp.has("size_width")) {					
					 des += (", " + temp.getString("size_width"));
					 if(temp.has("size_height")) {						
						 des += (" x " + temp.getString("size_height"));
						 if(temp.has("size_depth")) {							
							 des += (" x " + temp.getString("size_depth"));
						 }									
					}
					if(temp.has("size_type_en")) { 		
						 des += (" " + temp.getString("size_type_en"));
					}		

				}
				 	
				 if(temp.has("edition")) {						
					 des += (", " + temp.getString("edition"));
				}
			        	        
			     
				 if(temp.has("artwork_create_year")) {						
					 des += (", " + temp.getString("artwork_create_year"));

				}
				 product.setDescription(des);
				 
			}	
			if( temp.has("description")){
				String des = temp.getString("description");
				// Angle brackets become full-width forms before the text is set as
				// sub_description.
				des = des.replaceAll("<", "＜");
				des = des.replaceAll(">", "＞");
				product.getData().setProperty("sub_description", des);
			}
			 				
			// E.g. type event and idx 7 give defaultURL followed by event/detail.do?idx=7.
			product.setUrl(MainApplication.defaultURL + type + "/detail.do?idx="
					+ temp.getString("idx"));
			
			product.setImageUrls(Arrays.asList(src));
			product.setTitle(temp.getString("title_en"));

			

		} catch (JSONException e) {
			// A parse error is only printed; the post still goes out with whatever fields were
			// already set.
			System.out.println("json error 1:" + e.getMessage());
		}
			
		// Artist fields come from the same object as the product. Any parse error here is ignored,
		// leaving the artist partly set.
		// An event without its data object leaves temp unset: the artist then stays empty.
		if (temp == null) temp = new JSONObject();
		try {
			String src = generator.getImgURL(temp.getString("sns_picture_src"),true);
			
			artist.setImageUrls(Arrays.asList(src));
			artist.setTitle(temp.getString("name_en"));
			artist.setUrl(MainApplication.defaultURL
					+ temp.getString("object_code"));
			String des = type.equals("event")? ", a gallery": ", an artist";
			artist.setDescription(temp.getString("name_en") + des + " on SelteLor");
		} catch (JSONException e) {

		}

		// Create an action
		OpenGraphAction action = OpenGraphAction.Factory
				.createForPost("seltelor:rescape");

		// Link the object to the action
		action.setProperty(type, product);
		// The product is attached under the type name and again under "sub" plus it, e.g. event
		// and subevent.
		action.setProperty("sub" + type, product);
		action.setProperty("artist", artist);

		action.setExplicitlyShared(true);

		// Create the request and post to the object
		Request.Callback actionCallback = new Request.Callback() {

			@Override
			public void onCompleted(Response response) {

				FacebookRequestError error = response.getError();
				if (error != null) {
					Log.i(TAG, "error 3:" + error.getErrorCode()
							+ error.getErrorMessage());
					// Each retry rebuilds the whole action with null arguments; errors after the
					// fourth retry are only logged.
					if( retryCount < 4 ) {
						retryCount++;
						publishStory(null,null,null);
					}
				} else {
					String actionId = null;

					try {
						actionId = response.getGraphObject().getInnerJSONObject()
								.getString("id");
					} catch (Exception e) {
						Log.i(TAG, "JSON error " + e.getMessage());
					}
					Log.i(TAG, "success:" + actionId);

				}
			}
		};
		Request apostRequest = Request.newPostOpenGraphActionRequest(
				Session.getActiveSession(), action, actionCallback);
		requestBatch.add(apostRequest);
		// Runs asynchronously, so publishStory returns before the callback.
		requestBatch.executeAsync();
	}
}
