/*
 * Shows a paged, pull-to-refresh list of events from "event/list.json", with a slide-in side menu
 * and a filter screen. requestList runs on a new worker thread per load. It builds parameters from
 * the intent extras plus index, parses the "data" array into rows typed "B", and hands a copy to
 * reloadHandler. reloadHandler swaps the copy into mList on the UI thread and updates the footer,
 * the empty view and the refresh labels. index, isLoading and isEnded are shared by both threads.
 * Filter results replace the extras and reload from page 1.
 */
package com.Seltelor.seltelor.contents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Seltelor.seltelor.FilterActivity;
import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.MenuView;
import com.Seltelor.seltelor.R;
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

public class EventListActivity extends Activity {

    MainApplication application;
    JSONParser parser;

    RelativeLayout mainLayout;
    RelativeLayout contentLayout;

    ImageButton closeMenu;

    TextView emptyView;
    private CollectionAdapter mAdapter;
    private PullToRefreshListView listView;
    /**
     * This list backs mAdapter and is changed only on the UI thread: in reloadHandler, and through
     * mAdapter.clear() in onActivityResult.
     */
    private ArrayList<CollectionItemList> mList;
    // The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
    private ArrayList<CollectionItemList> loadedList;

    /**
     * isMenuOpened flips once per finished content animation, and isAnimating blocks menu taps
     * while one runs.
     */
    boolean isMenuOpened;
    boolean isAnimating;
    private ImageButton menuButton;
    private Animation leftInAnim;
    private Animation leftInMenuAnim;
    private Animation leftOutAnim;
    private Animation leftOutMenuAnim;
    MenuView menuView;

    /**
     * isLoading holds from a load's start until reloadHandler takes in its rows; index is the
     * 1-based page to request; isEnded is set once a page comes back short.
     */
    boolean isLoading;
    int index;
    View footer;
    boolean isEnded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);

        parser = new JSONParser(this);
        application = (MainApplication)getBaseContext().getApplicationContext();


        Bundle param = new Bundle();
        // Seeds the default filter. requestList sends only the part of each value before ':', so
        // this goes out as period=Current.
        param.putString("period", "Current:"+getString(R.string.filter_period_Current));
        getIntent().putExtras(param);

        leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_anim);
        leftInMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_in_menu_anim);
        leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_anim);
        leftOutMenuAnim = AnimationUtils.loadAnimation(this, R.anim.left_out_menu_anim);

        // Only the opening animations keep their end state, so the content stays shifted while the
        // menu is open and returns to place after the closing one.
        leftInAnim.setFillAfter(true);
        leftInMenuAnim.setFillAfter(true);

        mainLayout = (RelativeLayout)this.findViewById(R.id.mainLayout);
        contentLayout = (RelativeLayout)this.findViewById(R.id.contentLayout);

        // Both content animations, opening and closing, end in afterMenuAnimation. The menu's own
        // animations have no listener, so the open state flips once per tap.
        leftInAnim.setAnimationListener(new Animation.AnimationListener() {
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
        leftOutAnim.setAnimationListener(new Animation.AnimationListener() {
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

        //Menu Button
        menuButton = (ImageButton)findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( !isAnimating ){
                    // The menu is built on the first tap and reused after that; later taps only
                    // show it and animate it in.
                    if( menuView==null ){
                        menuView = new MenuView(getBaseContext());
                        menuView.currentActivity = EventListActivity.this;
                        mainLayout.addView(menuView);
                        menuView.setSelectedItem(MenuView.SelectedMenu.EVENT);
                        // The close button is looked up after the menu is added to the layout. It
                        // is given 17% of the screen width, e.g. (int)(1080*0.17) = 183 px.
                        closeMenu = (ImageButton)findViewById(R.id.menuClose);

                        RelativeLayout.LayoutParams closeParam = (RelativeLayout.LayoutParams)closeMenu.getLayoutParams();
                        closeParam.width = (int)(getResources().getDisplayMetrics().widthPixels*0.17);
                        closeMenu.setLayoutParams(closeParam);


                        // Menu close button
                        closeMenu.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if(!isAnimating){
                                    menuButton.setSelected(false);
                                    isAnimating=true;
                                    // Closing runs the out animations; afterMenuAnimation then
                                    // hides the menu.
                                    menuView.startAnimation(leftOutMenuAnim);
                                    contentLayout.startAnimation(leftOutAnim);
                                }
                            }
                        });

                    }
                    isAnimating=true;
                    menuButton.setSelected(true);
                    menuView.setVisibility(View.VISIBLE);
                    menuView.startAnimation(leftInMenuAnim);
                    contentLayout.startAnimation(leftInAnim);
                }
            }
        });

        //Filter Button
        ImageButton filterButton = (ImageButton)findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), FilterActivity.class);
                intent.putExtra("type","B");
                intent.putExtra("period", "Current:"+getString(R.string.filter_period_Current));
                // The list's current extras are added last, so they override the type and period
                // defaults set just above. Request code 0 is what onActivityResult matches.
                intent.putExtras(EventListActivity.this.getIntent().getExtras());
                startActivityForResult(intent, 0);

            }
        });


        //List
        listView =(PullToRefreshListView)findViewById(R.id.listView);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // A pull reloads from page 1, so requestList replaces the rows rather than
                // appending to them.
                index = 1;
                isEnded = false;
                isLoading = true;
                Thread d = new Thread(EventListActivity.this.requestList);
                d.start();
            }
        });

        // Last updated time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
        // KK gives a 12-hour clock with hours 00 to 11, followed by the AM/PM marker.
        String currentTime = sdf.format(new Date());
        listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : "+currentTime));
        listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : "+currentTime));
        listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : "+currentTime));

        //next List
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // No further pages are requested once a short page has arrived.
                // Nor while a request runs: a second one would race on index.
                if( !isEnded && !isLoading ){
                    isLoading = true;
                    index++;
                    Thread d = new Thread(requestList);
                    d.start();

                    // The footer spinner is restarted with each next-page request.
                    if( footer!=null ){
                        ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
                        AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
                        frameAnimation.start();
                    }
                }
            }
        });


        ListView actualListView = listView.getRefreshableView();

        // A transparent selector hides the press highlight on rows.
        actualListView.setSelector(android.R.color.transparent);

        actualListView.setOnItemClickListener(listListener);
        registerForContextMenu(actualListView);

        mList = new ArrayList<CollectionItemList>();
        mAdapter = new CollectionAdapter(this, R.layout.artwork_item_row, mList);
        mAdapter.mActivity=this;
        actualListView.setAdapter(mAdapter);
        actualListView.setDividerHeight(0);
        actualListView.setDivider(null);

        LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated here, but attached only through setEmptyView in reloadHandler.
        emptyView = (TextView)inflater.inflate(R.layout.empty_listview_text_view,null);
        emptyView.setText(getString(R.string.no_item_message_result));

        footer = getLayoutInflater().inflate(R.layout.list_footer,null,false);
        actualListView.addFooterView(footer);

        ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
        // A frame animation; it is started in onWindowFocusChanged and again with each next-page
        // request.
        indicator.setBackgroundResource(R.drawable.activity_animation);

        // First load; isLoading is set before the thread starts so the last-item listener cannot
        // start a second request.
        index = 1;
        isLoading = true;
        Thread d = new Thread(requestList);
        d.start();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The footer's frame animation is started once the window has focus, when its view is
        // attached and can run.
        if(hasFocus){
            if( footer!=null ){
                ImageView indicator = (ImageView)footer.findViewById(R.id.indicator);
                AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
                frameAnimation.start();
            }


        }
    }

    AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            if( view.getTag()!=null ){
                // The tag is "type:idx", as row views set it. position-1 maps the tapped row onto
                // mList, so the first row, at position 1, opens index 0; the whole list goes
                // along.
                String[] tag = view.getTag().toString().split(":");
                Intent intent = new Intent(getBaseContext(),ArtworkViewActivity.class);
                intent.putExtra("mList",mList);
                intent.putExtra("index",position-1);
                intent.putExtra("isEnded",true);
                intent.putExtra("type",tag[0]);
                intent.putExtra("idx",tag[1]);
                startActivity(intent);
            }

        }
    };


    /**
     * requestList reads index when it builds the request, so callers set index before starting the
     * thread.
     */
    private Runnable requestList = new Runnable(){
        @Override
        public void run() {
            // The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
            ArrayList<CollectionItemList> mList = new ArrayList<CollectionItemList>(EventListActivity.this.mList);
            isLoading = true;
            ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();

            try {
                // Each extra becomes a parameter: the value is cut at ':', the key "type" is
                // dropped, other keys containing "type" are sent as "type", and "<name>_param" is
                // sent as "<name>". An exception ends the loop, and the request goes out with the
                // pairs gathered so far.
                Bundle params = getIntent().getExtras();
                for( String _key : params.keySet() ){
                    String value = params.getString(_key);
                    if( value.contains(":") ){ value = value.split(":")[0];}

                    if( _key.equals("type") ){
                        // skip
                    } else if( _key.contains("type") ) {
                        paramList.add(new BasicNameValuePair("type",value));
                    } else {
                        paramList.add(new BasicNameValuePair(_key.replace("_param",""), value));
                    }
                }
            }catch (Exception e){}

            // Page numbers start at 1.
            paramList.add(new BasicNameValuePair("pageindex",index+""));
            String jsonString = parser.sendRequest("event/list.json",paramList);

            try
            {
                JSONObject json = new JSONObject(jsonString);
                JSONArray dataArray = json.getJSONArray("data");
                // Pages hold 24 rows. A shorter page, even an empty one, marks the end, so a last
                // page of exactly 24 rows leads to one more request that returns none.
                if( dataArray.length()<24 ){
                    isEnded = true;
                }

                // Page 1 replaces the copied rows; later pages append to them.
                if( index==1 ) mList.clear();

                for( int i=0; i<dataArray.length(); i++ ){

                    JSONObject row = dataArray.getJSONObject(i);
                    CollectionItemList item = new CollectionItemList();

                    item.isFolder = false;
                    item.type = "B";

                    try {
                        item.subType = row.getString("event_type");
                    }catch (JSONException e){}


                    try {
                        item.title = row.getString("title_en");
                    }catch (JSONException e){}

                    try {
                        // The name is shown in grey after "By " when object_type is "A" and "@ "
                        // otherwise, then in Korean or English by locale. If any field is missing,
                        // username and userType stay unset.
                        item.username = "<font color='#414042'>"+(row.getString("object_type").equals("A")?"By ":"@ ")+"</font>"+(MainApplication.isLocale("ko")?row.getString("name_kr"):row.getString("name_en"));
                        item.userType = row.getString("object_type");
                    }catch (JSONException e){}

                    // The dates are read outside any inner try, so a missing date raises
                    // JSONException to the outer catch and stops the loop there.
                    String startDate = row.getString("start_date");
                    String endDate = row.getString("end_date");

                    // The first eight characters are split 4-2-2 with dots, so "abcdefgh" becomes
                    // "abcd.ef.gh".
                    startDate = startDate.substring(0,4)+"."+startDate.substring(4,6)+"."+startDate.substring(6,8);
                    endDate = endDate.substring(0,4)+"."+endDate.substring(4,6)+"."+endDate.substring(6,8);
                    item.text1 = startDate+" ~ "+endDate;


                    try {
                        // The format string takes the like count and then the rescape count.
                        item.text2 = getResources().getString(R.string.text_likes_rescapes,row.getString("like_count"),row.getString("rescape_count"));
                    }catch (JSONException e){}


                    try {
                        item.url = row.getString("cover_img_src");
                    }catch (JSONException e){}

                    try {
                        item.idx = row.getString("idx");
                    }catch (JSONException e){}

                    try {
                        item.userIdx = row.getString("object_fk");
                    }catch (JSONException e){}


                    mList.add(item);

                }



            } catch(JSONException e){
                // On a parse failure, including an invalid response, the copy is still delivered
                // below with whatever rows it held.
                System.out.println(e.toString());
            }
            // The worker sets loadedList before posting; the handler was created on the main
            // thread, so it picks the list up there.
            loadedList = mList;
            reloadHandler.sendMessage(reloadHandler.obtainMessage());
        }
    };

    Handler toastMessage = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Shows msg.obj as a short toast, placed centrally and 80 px higher than its default
            // offset.
            Toast toast = Toast.makeText(EventListActivity.this.getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset() - 80);
            toast.show();
            return false;
        }
    });

    Handler reloadHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if(loadedList != null) {
                mList.clear();
                mList.addAll(loadedList);
                loadedList = null;
                // Only the worker's own message ends the load, once its rows are in: the message
                // sent as new filters start loading comes while their request still runs.
                isLoading = false;
            }
            // The adapter is notified on every message, including the empty one sent when new
            // filters start.
            mAdapter.notifyDataSetChanged();

            // Last updated time
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd, KK:mm a", Locale.getDefault());
            String currentTime = sdf.format(new Date());
            listView.getLoadingLayoutProxy().setRefreshingLabel(Html.fromHtml("<b>Updating</b><br>Last update : "+currentTime));
            listView.getLoadingLayoutProxy().setPullLabel(Html.fromHtml("<b>Pull down to Update...</b><br>Last update : "+currentTime));
            listView.getLoadingLayoutProxy().setReleaseLabel(Html.fromHtml("<b>Release to Update</b><br>Last update : "+currentTime));

            // The footer spinner shows only while more pages may come.
            if( isEnded ){
                footer.setVisibility(View.INVISIBLE);
            } else {
                footer.setVisibility(View.VISIBLE);
            }



            // The empty message shows only when there are no rows and no load is running, so a
            // list that is merely loading never shows it.
            if( !mList.isEmpty() ){
                ((ListView)listView.getRefreshableView()).setEmptyView(null);
                emptyView.setVisibility(View.INVISIBLE);
            } else if( isLoading ){
                ((ListView)listView.getRefreshableView()).setEmptyView(null);
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                ((ListView)listView.getRefreshableView()).setEmptyView(emptyView);
                emptyView.setVisibility(View.VISIBLE);
            }

            // This ends a pull-to-refresh gesture once its data is shown.
            if( listView.isRefreshing() ) listView.onRefreshComplete();

            return false;
        }
    });



    /**
     * Opens ArtRoomActivity for the given user key, passing the type through unchanged.
     */
    public void openArtroom(String userpk, String type){
        final Intent intent = new Intent(getBaseContext(), ArtRoomActivity.class);

        intent.putExtra("type",type);
        intent.putExtra("idx",userpk);
        startActivity(intent);
    }




    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the filter screen.
        if( requestCode==0 ){
            if( resultCode==RESULT_OK ){
                try{
                    // Clearing the adapter also clears mList, which it wraps, before the new load.
                    mAdapter.clear();

                    // Clears all current extras before applying the filter result
                    Bundle getEx = getIntent().getExtras();
                    for( String _key : getEx.keySet() ){
                        getIntent().removeExtra(_key);
                    }
                    // All extras are replaced by the filter's result, and period is reset first in
                    // case the result carries none.
                    getIntent().putExtra("period", "Current"); //initialize period
                    getIntent().putExtras(data);

                    isEnded = false;
                    isLoading = true;
                    // isLoading is set before this message, so the emptied list shows no empty
                    // message while the filtered request runs; index is reset before the thread
                    // reads it.
                    reloadHandler.sendEmptyMessage(0);
                    index = 1;
                    Thread d = new Thread(requestList);
                    d.start();

                }catch (NullPointerException e){}
            } else if( resultCode==RESULT_CANCELED ){
                System.out.println("canceled");
            }
        }
    }



    public void afterMenuAnimation(){
        // Runs at the end of each content animation: the open state flips, and the menu is hidden
        // once closed.
        isMenuOpened = !isMenuOpened;
        isAnimating = false;

        if( !isMenuOpened ){
            menuView.setVisibility(View.GONE);
        }
    }
}
