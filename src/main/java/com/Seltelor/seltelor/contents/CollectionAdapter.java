/*
 * Binds CollectionItemList entries to list rows, reusing recycled views and sizing text and
 * thumbnails in proportion to the screen width. getView takes one of two paths. Rows whose type is
 * "Ad" show the ad layout and open the ad screen on tap. Every other row fills its title, follow
 * button, type icon, name tag, texts, frame and thumbnail, each in its own try block, so a missing
 * view or bad value skips only that part. Clicks, display metrics and the image listener all go
 * through mActivity, a public field the constructor leaves unset, and the listener shares
 * currentView and requestedTime with getView and the hosting ArtRoomActivity.
 */
package com.Seltelor.seltelor.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Seltelor.seltelor.DataConverter;
import com.Seltelor.seltelor.DiscoverActivity;
import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.RescapeActivity;
import com.Seltelor.seltelor.ThumbnailGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

public class CollectionAdapter extends ArrayAdapter<CollectionItemList> {
    private Context mContext;

    /**
     * Layout id inflated for every new row, the same id handed to the ArrayAdapter superclass.
     */
    private int mResource;
    JSONParser parser;

    private LayoutInflater mInflater;
    /**
     * Hosting screen, assigned from outside. Click handlers cast it to specific activity classes,
     * and the thumbnail sizing reads display metrics from its window, so while it is null those
     * blocks throw into their catches.
     */
    public Activity mActivity;
	/**
	 * The list given to the constructor, from which getView reads each row's item by position.
	 */
	public ArrayList<CollectionItemList> mList;

    public ImageButton lastFollowButton;

    /**
     * The current user's idx is read once here into the final userpk, so rows drawn later are
     * compared against that value even if the login changes.
     */
    public CollectionAdapter(Context context, int textViewResourceId, ArrayList<CollectionItemList> objects) {
        super(context, textViewResourceId, objects);
    	mContext = context;
    	// The application context must be a MainApplication, since it supplies the user idx, login
    	// info and the ThumbnailGenerator argument.
    	application = (MainApplication)mContext.getApplicationContext();
    	userpk = application.getCurrentUserIdx();
        mResource = textViewResourceId;
        mList = objects;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mConverter = new DataConverter(); 
    }
    
    /**
     * Notes the tapped follow button with the screen hosting the list and gives that screen's
     * follow job: ArtistListActivity's rows, or the Artists tab of a gallery's ArtRoomActivity.
     */
    Runnable follow(ImageButton button) {
        // An ArtRoomActivity host is checked first, and any other host is cast to
        // ArtistListActivity. The tapped button is stored on the host before the job is returned,
        // so it is already in place when the job's thread starts.
        if (mActivity instanceof ArtRoomActivity) {
            ((ArtRoomActivity) mActivity).lastFollowButton = button;
            return ((ArtRoomActivity) mActivity).rowFollow;
        }
        ((ArtistListActivity) mActivity).lastFollowButton = button;
        return ((ArtistListActivity) mActivity).follow;
    }

	/**
	 * Every call rebinds all fields, because convertView may have been built for an item of
	 * another type; the branches below set both the shown and the hidden state of views for that
	 * reason.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CollectionItemList item = mList.get(position);
        // A reused view keeps every visibility, tag, listener and layout param from its previous
        // item, which the code below must overwrite.
        if (convertView == null) convertView = mInflater.inflate(mResource, null);
        
        // currentView always ends up as the last row view built, and the image listener's
        // onLoadingStarted toggles its visibility.
        currentView = convertView;
        
        RelativeLayout adLayout = (RelativeLayout)convertView.findViewById(R.id.ad_layout);

        // Text sizes and thumbnail sizes below derive from this pixel width; on a 720 px wide
        // screen ad and info text is floor(720/30) = 24 px and row titles floor(720/25) = 28 px.
        float screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

        if(item.type != null && item.type.equals("Ad")){

            adLayout.setVisibility(View.VISIBLE);
        	// A tap reads the tag set on this layout further down and splits it on the literal
        	// "aassddff" separator into the item type and item.text2, which go to openAdActivity.
        	adLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    String[] tag = v.getTag().toString().split("aassddff");
                    ((ArtistListActivity)mActivity).openAdActivity(tag);
				}
			});

            // Each field sits in its own try, so a layout lacking that view (findViewById
            // returning null) skips just that field.
            try{
                TextView titleText = (TextView) adLayout.findViewById(R.id.itemInfo1);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth/30));
                titleText.setText(item.title);

                TextView sponsor = (TextView) adLayout.findViewById(R.id.sponsored);
                sponsor.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth/30));
            } catch (NullPointerException e) {
            }
            try{

                TextView descText = (TextView) adLayout.findViewById(R.id.itemInfo2);
                descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth/30));
                descText.setText(item.text1);
            } catch (NullPointerException e) {
            }

            try {
                ImageView  thumbImage = (ImageView) adLayout.findViewById(R.id.thumbImage);

                String imgURL = item.url;
                // The stored url is rewritten by ThumbnailGenerator before loading; ads pass
                // false, while ordinary rows pass false only for type "E".
                ThumbnailGenerator generator = new ThumbnailGenerator(application);

                imgURL = generator.getImgURL(imgURL, false);
                ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
                imageLoader.displayImage(imgURL, thumbImage);

                DisplayMetrics dm = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;

                RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
                // The ad thumbnail is square: 158/720 of the screen width minus 10 dp. For
                // example, with a 720 px width at density 2 that is 158 - 20 = 138 px on each
                // side.
                int rowHeight = (int) (dm.widthPixels*158/720 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm));

                newParams.height = rowHeight;
                newParams.width = rowHeight;

                thumbImage.setLayoutParams(newParams);

            } catch (Exception e) {
                ImageView thumbImage = (ImageView) adLayout.findViewById(R.id.thumbImage);
                thumbImage.setImageResource(mConverter.defaultIconForType(mContext, item.type));
            }

            // The tag format type + separator + text2 is what the ad click handler splits; the ad
            // layout carries the same string.
            convertView.setTag(item.type + "aassddff" + item.text2);
            adLayout.setTag(convertView.getTag());
        } else {
            // A recycled ad row left this layout visible, so ordinary rows hide it; the null check
            // allows row layouts that have no ad_layout.
            if(adLayout != null)
                adLayout.setVisibility(View.GONE);

            if(item != null) {
                try {
                    TextView titleText = (TextView) convertView.findViewById(R.id.itemTitle);
                    // Titles use screenWidth/25, a little larger than the /30 used for every other
                    // text field.
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth / 25));
                    titleText.setText(item.title);
                } catch (NullPointerException e) {
                }

                try {
                    ImageButton followButton = (ImageButton) convertView.findViewById(R.id.followButton);

                    int buttonId;
                    // The button is shown only to a logged-in user, and only for type "E" or for
                    // items whose idx is not the user's own. Type "E" skips parseInt. A
                    // non-numeric idx throws, and the catch below skips the rest of the button
                    // setup.
                    // Hidden first, so that a throw leaves no earlier row's button (tag, state) to tap.
                    followButton.setVisibility(View.GONE);
                    if (application.getLoginInfo() != null && (item.type.equals("E") || Integer.parseInt(item.idx) != userpk)) {
                        followButton.setVisibility(View.VISIBLE);

                        // The drawable depends on the type: "E" gets the join button, "D" the
                        // gallery follow button, and every other type the artist follow button.
                        if (item.type.equals("E")) {
                            buttonId = R.drawable.society_join_button;
                        } else if (item.type.equals("D")) {
                            buttonId = R.drawable.gallery_follow_button;
                        } else {
                            buttonId = R.drawable.artist_follow_button;
                        }

                        // The tag "type:idx:position" travels with the button into follow(); the
                        // click handler reads only its first field to pick the dialog wording.
                        followButton.setTag(item.type + ":" + item.idx + ":" + position);

                        // A focusable child inside a ListView row stops the row itself from
                        // receiving item clicks, so the button is made non-focusable.
                        followButton.setFocusable(false);
                        followButton.setImageResource(buttonId);
                        followButton.setOnClickListener(new ImageButton.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                // The job is resolved at tap time, and resolving it records this
                                // button on the host.
                                final Runnable job = follow((ImageButton) v);

                                // A selected button means the user already follows or has joined
                                // (isFollowable false). Undoing that asks for confirmation first,
                                // with leave wording for type "E" and unfollow wording otherwise.
                                // An unselected button starts the job at once.
                                if (v.isSelected()) {

                                    int stringId;
                                    int titleId;

                                    if (v.getTag().toString().split("\\:")[0].equals("E")) {
                                        stringId = R.string.alert_exit;
                                        titleId = R.string.button_leave;
                                    } else {
                                        stringId = R.string.alert_unfollow;
                                        titleId = R.string.text_unfollow;
                                    }

                                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(mActivity);
                                    alertDlg.setTitle(mActivity.getString(titleId));
                                    alertDlg.setMessage(mActivity.getString(stringId));
                                    alertDlg.setPositiveButton(mActivity.getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // The job runs on a new background thread, so any view
                                            // changes it makes have to reach the UI thread some
                                            // other way, for example through a Handler such as
                                            // toastMessage.
                                            Thread newThread = new Thread(job);
                                            newThread.start();
                                        }
                                    });
                                    // Cancel does nothing beyond the dialog closing itself.
                                    alertDlg.setNegativeButton(mActivity.getString(R.string.button_cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            });
                                    alertDlg.show();
                                } else {
                                    Thread newThread = new Thread(job);
                                    newThread.start();
                                }
                            }

                        });
                        // The selected state is set on every bind, so a recycled button never
                        // keeps the state of the item it showed before.
                        if (!item.isFollowable) {
                            followButton.setSelected(true);
                        } else {
                            followButton.setSelected(false);
                        }
                    } else {
                        followButton.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }

                try {
                    // The icon takes two lookups: the string "type_icon_<type>" gives a name,
                    // which lowercased becomes the drawable "icon_<name>". An unknown type yields
                    // id 0, getString throws, and the icon is left as the recycled view had it.
                    int stringId = getContext().getResources().getIdentifier("type_icon_" + item.type, "string", "com.Seltelor.seltelor");

                    String typeName = getContext().getString(stringId);
                    ImageView iconImage = (ImageView) convertView.findViewById(R.id.iconImage);

                    int iconId = getContext().getResources().getIdentifier("icon_" + typeName.toLowerCase(Locale.getDefault()), "drawable", "com.Seltelor.seltelor");

                    iconImage.setImageResource(iconId);
                } catch (Exception e) {
                }

                try {
                    TextView nameText = (TextView) convertView.findViewById(R.id.itemInfo1);
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth / 30));
                    // username is rendered as HTML, so markup in it is formatted rather than shown
                    // as text.
                    nameText.setText(Html.fromHtml(item.username));

                    // nameTagをクリックした時に生じるイベント  B：イベント D：美術館 C :アーティスト
                    ImageView nameTag = (ImageView) convertView.findViewById(R.id.nameTag);
                    // Type "B" maps to "D" unless an artist made it (userType "A"), and every
                    // other type maps to "C". The click handler passes tag[1] (userIdx) and tag[0].
                    nameTag.setTag((item.type.equals("B") && !"A".equals(item.userType) ? "D" : "C") + ":" + item.userIdx);

                    // Items whose username contains "Multiple Rescaper" get no handler, and
                    // setting a null listener clears one left on a recycled view.
                    if (!item.username.contains("Multiple Rescaper")) {

                        // The hosting activity, picked by its class name, opens the art room
                        nameTag.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                System.out.println("??:" + v.toString());

                                // The host is matched by substring of its class name, and tag[1]
                                // (userIdx) with tag[0] ("C" or "D") goes to its openArtroom; a
                                // host matching none of the five names ignores the tap.
                                if (v.getTag() != null) {
                                    String[] tag = v.getTag().toString().split(":");

                                    String className = mActivity.getClass().toString();

                                    if (className.contains("ArtworkListActivity")) {
                                        ((ArtworkListActivity) mActivity).openArtroom(tag[1], tag[0]);
                                    } else if (className.contains("EventListActivity")) {
                                        ((EventListActivity) mActivity).openArtroom(tag[1], tag[0]);
                                    }
                                    else if (className.contains("ArtRoomActivity")) {
                                        ((ArtRoomActivity) mActivity).openArtroom(tag[1], tag[0]);
                                    } else if (className.contains("RescapeActivity")) {
                                        ((RescapeActivity) mActivity).openArtroom(tag[1], tag[0]);
                                    } else if (className.contains("DiscoverActivity")) {
                                        ((DiscoverActivity) mActivity).openArtroom(tag[1], tag[0]);
                                    }
                                }
                            }
                        });
                    } else {
                        nameTag.setOnClickListener(null);
                    }
                } catch (NullPointerException e) {
                }

                try {
                    TextView text2 = (TextView) convertView.findViewById(R.id.itemInfo2);
                    text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth / 30));
                    text2.setText(item.text1);
                } catch (NullPointerException e) {
                }

                try {
                    TextView text3 = (TextView) convertView.findViewById(R.id.itemInfo3);
                    text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(screenWidth / 30));
                    text3.setText(item.text2);
                } catch (NullPointerException e) {
                }

                try {
                    String type = item.type;
                    String subType = item.subType;

                    ImageView frameView = (ImageView) convertView.findViewById(R.id.thumbFrame);
                    ImageView eventFrameView = (ImageView) convertView.findViewById(R.id.eventFrame);

                    // Type "B" rows show the event frame and an event label instead of the
                    // thumbnail frame and play icon, both looked up from the string
                    // "event_type_<subType>".
                    if (type.equals("B")) {
                        ImageView play = (ImageView) convertView.findViewById(R.id.video_thumb);
                        play.setVisibility(View.INVISIBLE);

                        frameView.setVisibility(View.INVISIBLE);
                        eventFrameView.setVisibility(View.VISIBLE);

                        int stringId = getContext().getResources().getIdentifier("event_type_" + subType, "string", "com.Seltelor.seltelor");
                        String typeName = getContext().getString(stringId);

                        // The frame drawable name is that string lowercased with spaces turned
                        // into underscores; for example a name "Solo Show" would look up
                        // "event_list_thumb_frame_solo_show".
                        int iconId = getContext().getResources().getIdentifier("event_list_thumb_frame_" + typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), "drawable", "com.Seltelor.seltelor");
                        eventFrameView.setImageResource(iconId);

                        TextView typeText = (TextView) convertView.findViewById(R.id.eventType);
                        int typeId = getContext().getResources().getIdentifier("event_type_" + subType, "string", "com.Seltelor.seltelor");
                        typeText.setText(getContext().getString(typeId));
                        typeText.setVisibility(View.VISIBLE);
                    } else if (type.equals("G") || type.equals("H") || type.equals("F")) {
                        frameView.setVisibility(View.VISIBLE);
                        eventFrameView.setVisibility(View.INVISIBLE);
                        frameView.setImageResource(R.drawable.artroom_folder_frame);
                        // A view recycled from an event or media row still shows its label or play icon.
                        convertView.findViewById(R.id.eventType).setVisibility(View.INVISIBLE);
                        convertView.findViewById(R.id.video_thumb).setVisibility(View.GONE);
                    } else {
                        TextView typeText = (TextView) convertView.findViewById(R.id.eventType);
                        typeText.setVisibility(View.INVISIBLE);
                        frameView.setImageResource(R.drawable.artwork_list_thumb_frame);
                        frameView.setVisibility(View.VISIBLE); // an event row (recycled) had hidden it
                        eventFrameView.setVisibility(View.INVISIBLE);

                        ImageView play = (ImageView) convertView.findViewById(R.id.video_thumb);
                        // Only media items show the play icon, with a 70/720 screen-width margin
                        // on each side, which is 70 px on a 720 px screen and 105 px on a 1080 px
                        // screen.
                        if (item.isMedia) {

                            play.setVisibility(View.VISIBLE);

                            DisplayMetrics dm = new DisplayMetrics();
                            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) play.getLayoutParams();
                            int width = dm.widthPixels * 70 / 720;

                            System.out.println("width : " + width + " : " + screenWidth);

                            params.setMargins(width, width, width, width);
                            play.setLayoutParams(params);
                        } else {
                            play.setVisibility(View.GONE);
                        }

                    }
                } catch (Exception e) {
                }

                try {

                    ImageView thumbImage = (ImageView) convertView.findViewById(R.id.thumbImage);
                    DisplayMetrics dm = new DisplayMetrics();
                    mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Large thumbnails are 224/720 of the screen width: 224 px on a 720 px screen,
                    // 336 px on a 1080 px screen.
                    int width = dm.widthPixels * 224 / 720;


                    // Types A, B, F, G and H get the large square thumbnail and frame with margins
                    // of 17/720 (25 px on a 1080 px screen after integer division of 18360/720).
                    // Every other type gets the small square below.
                    if (item.type.equals("A") || item.type.equals("B") || item.type.equals("F") || item.type.equals("G") || item.type.equals("H")) {
                        int imgmargin = dm.widthPixels * 17 / 720;
                        RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();

                        newParams.height = width;
                        newParams.width = width;

                        newParams.setMargins(imgmargin, imgmargin, imgmargin, imgmargin);

                        thumbImage.setLayoutParams(newParams);

                        ImageView frameView = (ImageView) convertView.findViewById(R.id.thumbFrame);

                        //이미지 사이즈 조절
                        RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
                        frameParams.height = width;
                        frameParams.width = width;
                        frameParams.setMargins(imgmargin, imgmargin, imgmargin, imgmargin);
                        frameView.setLayoutParams(frameParams);

                        // Folder types then override both boxes. On a 720 px screen the frame
                        // becomes 234x225 px with a 12 px right margin, and the image 214x223 px
                        // with a 22 px right margin. `layout` is the params object just set, so
                        // its other margins stay at imgmargin.
                        if (item.type.equals("F") || item.type.equals("G") || item.type.equals("H")) {
                            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
                            frameParams.width = dm.widthPixels * 234 / 720;
                            frameParams.height = dm.widthPixels * 225 / 720;
                            frameParams.setMargins(imgmargin, imgmargin, dm.widthPixels * 12 / 720, imgmargin);
                            frameView.setLayoutParams(frameParams);

                            layout.width = dm.widthPixels * 214 / 720;
                            layout.height = dm.widthPixels * 223 / 720;
                            layout.rightMargin = dm.widthPixels * 22 / 720;

                            thumbImage.setLayoutParams(layout);
                        }else if(item.type.equals("B")){
                            frameView = (ImageView) convertView.findViewById(R.id.eventFrame);
                            RelativeLayout.LayoutParams eventParams = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
                            eventParams.setMargins(imgmargin, imgmargin, dm.widthPixels * 4 / 720, imgmargin);
                            eventParams.width = dm.widthPixels * 14 / 720 + width;
                            eventParams.height = width;
                            frameView.setLayoutParams(eventParams);
                        }
                    }else {
                        RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
                        // Small thumbnails are 130/720 of the width with 14/720 margins: 130 px
                        // and 14 px on a 720 px screen.
                        int rowHeight = (int) (dm.widthPixels * 130 / 720);

                        newParams.height = rowHeight;
                        newParams.width = rowHeight;
                        int imgmargin = dm.widthPixels * 14 / 720;
                        newParams.topMargin = imgmargin;
                        newParams.leftMargin = imgmargin;
                        newParams.bottomMargin = imgmargin;
                        newParams.rightMargin = imgmargin;
                        thumbImage.setLayoutParams(newParams);
                    }

                    String imgURL = item.url;

                    ThumbnailGenerator generator = new ThumbnailGenerator(application);
                    // Only type "E" passes false to getImgURL; every other type passes true.
                    imgURL = generator.getImgURL(imgURL, (!item.type.equals("E")));

                    // The placeholder is picked by type: "C" gets the artist default, "D" the
                    // gallery default, and other types an empty drawable. Its id is stored as a
                    // decimal string tag, which the image listener parses back.
                    int tagId = 0;
                    if (item.type.equals("C")) {
                        tagId = R.drawable.artist_list_thumbnail_default;
                    } else if (item.type.equals("D")) {
                        tagId = R.drawable.gallery_list_thumbnail_default;
                    } else {
                        tagId = R.drawable.empty;
                    }

                    thumbImage.setTag(tagId + "");
                    thumbImage.setImageResource(tagId);

                    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
                    // Loading is asynchronous; the placeholder stays on screen until the listener
                    // or the loaded image replaces it.
                    imageLoader.displayImage(imgURL, thumbImage, listener);
                } catch (Exception e) {
                    // After any failure in sizing or loading, the type's default icon replaces the
                    // placeholder.
                    e.printStackTrace();
                    ImageView thumbImage = (ImageView) convertView.findViewById(R.id.thumbImage);
                    thumbImage.setImageResource(mConverter.defaultIconForType(mContext, item.type));
                }

                // Ordinary rows are tagged "type:idx", a different format from the ad rows' tag.
                convertView.setTag(item.type + ":" + item.idx);
            }
        }

        // Only position 0 gets a full-width shadow image, and only while isNeedShadow is set; at
        // any other position, a shadow carried by a recycled view is removed. Both casts require
        // the row layout's root to be a RelativeLayout.
        if(position == 0 && isNeedShadow){
            // The row may be this position's own view, shadow included: it keeps one shadow.
            ((RelativeLayout) convertView).removeView(convertView.findViewWithTag("shadow"));
            ImageView v = new ImageView(mContext);
            v.setImageResource(R.drawable.discover_shadow_lower);
            v.setTag("shadow");
            // FIT_START with adjusted bounds keeps the shadow's aspect ratio and pins it to the
            // start of the row.
            v.setScaleType(ImageView.ScaleType.FIT_START);
            v.setAdjustViewBounds(true);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(rp);
            ((RelativeLayout) convertView).addView(v);
        }else if(convertView.findViewWithTag("shadow") != null){
            ((RelativeLayout) convertView).removeView(convertView.findViewWithTag("shadow"));
        }

        return convertView;
	}


	/**
	 * Public value compared in onLoadingStarted with the ArtRoomActivity's lastInteractedTime;
	 * nothing in this class assigns it.
	 */
	public long requestedTime;
	
    /**
     * A single listener serves every thumbnail load, and each callback finds its placeholder
     * through the drawable id stored in the view's tag.
     */
    ImageLoadingListener listener = new ImageLoadingListener(){

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {

		}

		// A failed load puts back the placeholder whose id was stored as the tag; a tag that is
		// not a number would throw here.
		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
	        ((ImageView)arg1).setImageResource(Integer.parseInt(arg1.getTag().toString()));
		}

		// This acts only under an ArtRoomActivity host. When requestedTime equals the host's
		// lastInteractedTime, it shows currentView, the row getView built last, and resets the
		// loading view to its placeholder. Otherwise it hides currentView.
		@Override
		public void onLoadingStarted(String arg0, View arg1) {
			if(mActivity.toString().contains("ArtRoomActivity")){
				ArtRoomActivity activity = ((ArtRoomActivity)mActivity);
				
				if(requestedTime == activity.lastInteractedTime){
					currentView.setVisibility(View.VISIBLE);
					((ImageView)arg1).setImageResource(Integer.parseInt(arg1.getTag().toString()));
				}else{
					currentView.setVisibility(View.INVISIBLE);
				}
			}
		}

    };
    
    /**
     * Read by getView for position 0 only.
     */
    public boolean isNeedShadow;
    /**
     * Written by each getView call and read by the image listener.
     */
    private View currentView;
    
    /**
     * Shows msg.obj as a short toast. The Handler is bound to the looper of the thread that
     * creates the adapter, so messages sent from the follow job's thread are shown on that thread.
     */
    Handler toastMessage = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            Toast toast = Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);
            // The toast is centred and raised 80 px above its default vertical offset.
            toast.setGravity(Gravity.CENTER,toast.getXOffset(),toast.getYOffset()-80);
            toast.show();

            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }

    });

    /**
     * Compared with Integer.parseInt(item.idx) to hide the follow button on the user's own items.
     */
    final int userpk;
    MainApplication application;
    /**
     * Supplies the per-type default icon used when thumbnail loading fails.
     */
    private DataConverter mConverter;
}
