/*
 * Binds each CollectionItemList row to a view inflated from the given layout resource, reusing a
 * recycled view when the list passes one. getView fills the title, a type icon, three info lines,
 * a remote thumbnail and a frame. Each part sits in its own try block, so a view absent from the
 * layout or a failed resource lookup skips only that part. Text sizes scale with the screen's
 * pixel width, and each row is tagged "type:idx" for click handlers to read back.
 */
package com.Seltelor.seltelor.contents;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Seltelor.seltelor.DrawableBackgroundDownloader;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.ThumbnailGenerator;

import java.util.ArrayList;

public class DiscoverAdapter extends ArrayAdapter<CollectionItemList> {
    /**
     * The same list given to the ArrayAdapter superclass, so getView reads exactly the rows the
     * adapter counts.
     */
    private ArrayList<CollectionItemList> mList;
    private Context mContext;
    private LayoutInflater mInflater;
    private int mResource;

    MainApplication application;

    public DiscoverAdapter(Context context,int resource,ArrayList<CollectionItemList> objects){
        super(context,resource,objects);
        mContext=context;
        // The cast requires the application context to be a MainApplication; the thumbnail code
        // below uses it.
        application = (MainApplication) mContext.getApplicationContext();

        mResource=resource;
        mList=objects;
        mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectionItemList item = mList.get(position);

        View myView = convertView;

        // A fresh row is inflated with no parent; a recycled row keeps any earlier content that
        // the steps below do not overwrite.
        if(myView==null)
            myView=mInflater.inflate(mResource,null);

        // A null item returns the view unbound.
        if(item!=null){
            // Text sizes are set in pixels from this width: on a 1080 px screen the title gets
            // floor(1080/25) = 43 px and the info lines get floor(1080/30) = 36 px.
            float screenWidth = (float)mContext.getResources().getDisplayMetrics().widthPixels;

            try{
                TextView titleText=(TextView)myView.findViewById(R.id.itemTitle);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)Math.floor(screenWidth/25));
                titleText.setText(item.title);
            }catch (NullPointerException e){}

            try{
                // This is a two-step name lookup. The string "type_icon_<type>" names the icon,
                // and its lower-cased value picks the drawable "icon_<name>". If a name is
                // missing, the lookup returns 0 and the failure is swallowed here.
                // The icon is cleared first, so such a row shows none, not its previous item's.
                ((ImageView)myView.findViewById(R.id.iconImage)).setImageDrawable(null);
                int typeIdxID = getContext().getResources().getIdentifier("type_icon_"+item.type,"string","com.Seltelor.seltelor");
                String type = getContext().getString(typeIdxID);
                ImageView iconImage = (ImageView)myView.findViewById(R.id.iconImage);
                int iconID = getContext().getResources().getIdentifier("icon_"+type.toLowerCase(), "drawable", "com.Seltelor.seltelor");
                iconImage.setImageResource(iconID);
            }catch (Exception e){};

            try{
                TextView usernameText=(TextView)myView.findViewById(R.id.itemInfo1);
                usernameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)Math.floor(screenWidth/30));
                // The username may carry HTML markup, such as the grey "By " or "@ " prefix that
                // EventListActivity builds, so fromHtml renders it styled.
                usernameText.setText(Html.fromHtml(item.username));
            }catch (NullPointerException e){}

            try{
                TextView infoText=(TextView)myView.findViewById(R.id.itemInfo2);
                infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)Math.floor(screenWidth/30));
                infoText.setText(item.text1);
            }catch (NullPointerException e){}

            try{
                TextView infoText=(TextView)myView.findViewById(R.id.itemInfo3);
                infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)Math.floor(screenWidth/30));
                infoText.setText(item.text2);
            }catch (NullPointerException e){}



            try{
                ImageView thumbImage = (ImageView)myView.findViewById(R.id.thumbImage);
                DrawableBackgroundDownloader d = new DrawableBackgroundDownloader();
                String imgURL = item.url;
                ThumbnailGenerator thumbGen = new ThumbnailGenerator(application);

                // The stored URL is rewritten by ThumbnailGenerator before the download starts;
                // the default drawable is passed as the placeholder.
                imgURL = thumbGen.getImgURL(imgURL,true);
                d.loadDrawable(imgURL,thumbImage,application.getResources().getDrawable(R.drawable.artist_list_thumbnail_default));

            }catch (Exception e){
                // If building the URL or starting the download throws, the row shows the default
                // thumbnail instead.
                ImageView thumbImage = (ImageView)myView.findViewById(R.id.thumbImage);
                thumbImage.setImageResource(R.drawable.artist_list_thumbnail_default);
            };

            try{
                String type = item.type;
                String subType = item.subType;

                ImageView frameView = (ImageView)myView.findViewById(R.id.thumbFrame);
                ImageView eventframeView = (ImageView)myView.findViewById(R.id.eventFrame);

                // Type "B" rows swap to the event frame. The string "event_type_<subType>" gives
                // both the label and, lower-cased with spaces turned to underscores, the frame
                // drawable: a label "Some Label" picks "event_list_thumb_frame_some_label".
                if( type.equals("B") ){
                    frameView.setVisibility(View.INVISIBLE);
                    eventframeView.setVisibility(View.VISIBLE);

                    int resID = getContext().getResources().getIdentifier("event_type_"+subType, "string", "com.Seltelor.seltelor");
                    String subTypeText = getContext().getString(resID);
                    int frameResID = getContext().getResources().getIdentifier("event_list_thumb_frame_"+subTypeText.toLowerCase().replace(' ','_'), "drawable", "com.Seltelor.seltelor");
                    eventframeView.setImageResource(frameResID);

                    TextView eventType=(TextView)myView.findViewById(R.id.eventType);
                    int subTypeIdxID = getContext().getResources().getIdentifier("event_type_"+subType,"string","com.Seltelor.seltelor");
                    eventType.setText(getContext().getString(subTypeIdxID));


                } else {
                    // Every other type shows the plain thumbnail frame.
                    eventframeView.setVisibility(View.INVISIBLE);
                    frameView.setVisibility(View.VISIBLE);

                }




            }catch (Exception e){
                e.printStackTrace();
            };


            // The tag joins type and idx with a colon, for example "B:42", and listeners split it
            // back on ':'.
            myView.setTag(item.type+":"+item.idx);
        }

        return myView;
    }
}
