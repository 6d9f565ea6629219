/*
 * Shows a pick list for one filter kind named by the "subType" extra and returns the choice to the
 * caller under that same key. For most kinds the rows come from a string-array resource. For "tag"
 * they come from the server on a worker thread, and reloadHandler passes the result to the list. A
 * row tagged "usercolor" opens a color picker whose callback updates currentColor, and the color
 * screen's done button returns that color. The "value" extra is copied onto every row and, when it
 * is a hex color, seeds currentColor.
 */
package com.Seltelor.seltelor;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import afzkl.development.colorpickerview.view.ColorPickerView;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterSubActivity extends Activity implements ColorPickerView.OnColorChangedListener{
	
    /**
     * Hex color text, e.g. "00FF00"; null until set from the "value" extra or by the picker, in
     * which case the done button returns "All".
     */
    String currentColor;
    String subType, type, typeString;
    
	private JSONParser parser;
	
	private ListView listView;
	
	private ArrayList<SimpleList> mList;
	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<SimpleList> loadedList;
	private SimpleAdapter mAdapter;
	
	//요청 스레드
	private Runnable requestTags = new Runnable(){
    	public void run(){
    		// The worker fills a copy: a ListView fails when its adapter's list changes off the UI thread.
    		ArrayList<SimpleList> mList = new ArrayList<SimpleList>(FilterSubActivity.this.mList);
    		//parser: 요청을 보낼 객체
    		//params: 요청 테이블
    		//resultString: 요청 결과(json)
    		//resArray, resData: 결과에서 필요한 객체들
    		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    		// Sends an empty form; a failed request comes back as text that won't parse, so the
    		// JSONException path leaves the list as it was copied.
    		String resultString = parser.sendRequest("artwork/tag.json", params);
    		try {
    			JSONObject jobj=new JSONObject(resultString);
    			JSONArray resArray=jobj.getJSONArray("data");
    			
    			JSONObject resData;

    			// The "All" row always goes first, ahead of the server's tags.
    			SimpleList item = new SimpleList();
				item.type = "filter_sub";
				item.title = "All";
				item.value = getIntent().getStringExtra("value");
				item.drawable = getString(R.string.filter_total);
				mList.add(item);
				
    			for(int i=0; i<resArray.length(); i++){
    				//각 아이템들의 데이타를 한 SimpleList객체 안에 저장해서 mList에 추가한다.
    				//각 객체들은 intent로 넘어온 value와 함께 어레이의 "idx" 필드의 값으로 title을,
    				//어레이의 "tag_name_kr" 혹은 "tag_name_en" 필드의 값으로 drawable을 가진다.
    				//"idx" 필드의 값을 title에 넣는 이유는 이후 각 리스트뷰 아이템 click시 그 값을 넘겨주기 위함이다.
					resData = resArray.getJSONObject(i);
					item = new SimpleList();
					item.type = "filter_sub";
					// A tag without "idx" keeps a null title but is still listed.
					try {
						item.title = resData.getString("idx");
					} catch (JSONException e) {
					}
					item.value = getIntent().getStringExtra("value");
					// The locale string picks the name field: "ko" reads tag_name_kr, anything
					// else tag_name_en; a missing field ends the loop through the outer catch,
					// keeping the rows already added.
					item.drawable = resData.getString(getString(R.string.locale).equals("ko") ? "tag_name_kr" : "tag_name_en");
					
					mList.add(item);
	    		}
    		} catch(JSONException e) {
    			System.out.println(e.toString());
    		}
    		// Published even after a parse failure, so the screen always gets whatever rows were
    		// built.
    		loadedList = mList;
    		// reloadHandler was created with the activity on the main thread, so the message is
    		// handled there.
    		reloadHandler.sendMessage(reloadHandler.obtainMessage());
    	}
    };
	
    //UI 쓰레드용 핸들러
	Handler reloadHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// Clearing and refilling keeps the same list object the adapter was built on.
			mList.clear();
			mList.addAll(loadedList);
			listView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			
			return false;
		}
	});
	
	// 리스트 아이템 클릭 리스너
	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> pp, View v, int i, long l) {
			if(v.getTag()!=null){
				// getCount is the adapter's row count, but getChildAt only reaches rows on screen
				// and returns null past them, hence the catch.
				for(int p=0; p<pp.getCount(); p++){
					try{
						// 모든 아이템들을 check 표시 감춤
						pp.getChildAt(p).findViewById(R.id.filter_selected).setVisibility(View.INVISIBLE);
					}catch(NullPointerException e){
						//if no item in list view
					}
				}
				// 선택된 아이템만 check 표시
				v.findViewById(R.id.filter_selected).setVisibility(View.VISIBLE);
				
				// 사용자 지정 컬러 선택시 color picker 다이얼로그 보여줌
				if(v.getTag().toString().contains("usercolor")){
					// The picker opens on red when no color is known yet.
					if(currentColor == null){
						currentColor="ff0000";
					}
					int initialColor = Color.parseColor("#"+currentColor);
					System.out.println("color : "+initialColor);
					// The activity is the listener, so picks arrive in onColorChanged; the screen
					// stays open until done or cancel.
					ColorPickerDialog colorDialog = new ColorPickerDialog(FilterSubActivity.this, initialColor, FilterSubActivity.this);
					colorDialog.show();
					return;
				}
				// result 생성 & 전송
				Intent result = new Intent();
				// The row's tag text goes back under the subType key.
				result.putExtra(subType, v.getTag().toString());
				setResult(RESULT_OK, result);
				finish();
			}            
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_sub);
        
        parser = new JSONParser(this);
        
        listView = (ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(listListener);
        mList = new ArrayList<SimpleList>();

        try{
        	subType = getIntent().getStringExtra("subType");
        }catch(Exception e1){
        	subType = null;
        }
        // 서브 메뉴 선택 타이틀 표시
        try{
        	// The title resource is "filter_" plus subType, e.g. "filter_color"; getIdentifier
        	// gives 0 when it is absent, getString then throws, and the title keeps its layout
        	// text.
        	int id = getResources().getIdentifier("filter_"+subType, "string", getPackageName());
        	TextView naviTitle = (TextView)findViewById(R.id.naviTitle);
        	naviTitle.setText(getResources().getString(id));
        }catch(Exception e1){
        }
        Button cancel = (Button)findViewById(R.id.leftButton);
        cancel.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		finish();
        	}
        });
        
        // Only the color screen shows a done button, which returns the picked color.
        if(subType.equals("color")){
        	Button done = (Button)findViewById(R.id.done_button);
        	done.setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v){
            		Intent result = new Intent();
                	if(currentColor != null){
    					// The result is three colon-separated fields, e.g. 00FF00, then the
    					// usercolor label, then the word null.
    					result.putExtra(subType, currentColor+":"+getString(R.string.filter_color_usercolor)+":null");
    				}else{
    					result.putExtra(subType, "All"+":"+getString(R.string.filter_total)+":null");
    				}
    				setResult(RESULT_OK, result);
    				finish();
            	}
            });
        	done.setVisibility(View.VISIBLE);
        }
        
        //현재 필터 세팅 값에 따라 정보 요청
        if(subType.equals("tag")){
        	Thread requestThread = new Thread(requestTags);
			requestThread.start();
        }else{
        	// The string-array named by subType lists entry keys; each entry's label is the string
        	// "filter_" + subType + "_" + entry, falling back to the filter_total label when
        	// missing.
        	int id = getResources().getIdentifier(subType , "array", getPackageName());
			SimpleList item;
			int sub_id;
			try{
				String[] lists = getResources().getStringArray(id);
				for(int i=0; i<lists.length; i++){
					sub_id = getResources().getIdentifier("filter_"+subType+"_"+lists[i], "string", getPackageName());
					item = new SimpleList();
					try{
						item.drawable = getResources().getString(sub_id);
					}catch(Resources.NotFoundException e1){
						item.drawable = getString(R.string.filter_total);
					}
					item.type = "filter_sub";
					item.value = getIntent().getStringExtra("value");
					// The raw array entry becomes the title, in the same slot that tag rows fill
					// with their idx.
					item.title = lists[i];
					mList.add(item);
				}
			}catch(Exception e1){
				
			}
        }
        
        // value가 컬러 코드이면 현재 컬러로 지정
        String value=getIntent().getStringExtra("value");
        // Accepts three or six hex digits with an optional leading '#': "ff0000" and "#f00" match,
        // "red" does not.
        if(value.matches("^#?(([a-fA-F0-9]){3}){1,2}$")){
        	currentColor = value;
        }
        
        // Built after the tag thread starts; that thread's message is handled only once onCreate
        // returns, so mAdapter exists by then.
        mAdapter = new SimpleAdapter(this, R.layout.simple_item_row, mList);
        listView.setAdapter(mAdapter);
    }

	public void onColorChanged(int color) {
		// Drops the alpha byte and zero-pads: 0xFF00FF00 becomes "00FF00", and 0xFF0000FF becomes
		// "0000FF".
		currentColor=String.format("%06X", (0xFFFFFF & color));
	}
}
