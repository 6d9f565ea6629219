/*
 * Shows the filter categories of one type and lets the user change each one in FilterSubActivity.
 * Selections are stored as extras on this activity's own launching intent, keyed by category, each
 * with a "code:label" value. onActivityResult merges each sub-screen result into those extras and
 * drops entries set to All, and onResume rebuilds the rows from them. Done returns that intent as
 * the result; Cancel returns RESULT_CANCELED.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

public class FilterActivity extends Activity {

	private ListView listView;
	private ArrayList<SimpleList> mList;
	private SimpleAdapter mAdapter;
	String subType;
	String typeString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.activity_filter);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(listListener); 
		
		
		mList = new ArrayList<SimpleList>();
		
		try{
			// Falls back to "A" only if reading the extra throws; a missing extra yields null
			// instead.
			type = getIntent().getStringExtra("type");
		}catch(Exception e){
			type = "A";
		}
		
		Button cancel = (Button) findViewById(R.id.leftButton);
		cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
        		setResult(RESULT_CANCELED);
                finish();
            }
		});
		
		Button done = (Button) findViewById(R.id.rightButton);
		done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
	        	Intent intent = new Intent();
	        	intent.putExtras(getIntent().getExtras());
	    		setResult(RESULT_OK, getIntent());
	            finish();
            }
		});
		
		mAdapter = new SimpleAdapter(this, R.layout.simple_item_row, mList);
		mAdapter.mActivity = this;
		listView.setAdapter(mAdapter);
		
	}
	
	String type;
	
	@Override
	public void onResume(){ 
		super.onResume();

		// onResume also runs after returning from FilterSubActivity, so the rows are rebuilt from
		// scratch to show the merged selections.
		mList.clear();
		mAdapter.clear();
        mAdapter.notifyDataSetChanged(); 
        
		// Resource names are built as text: type "A" looks up the array A_category, and an entry
		// "x" looks up its label string filter_x.
		int arrayId = getResources().getIdentifier(type+"_category","array",getPackageName());
		String[] str = getResources().getStringArray(arrayId); 
    	
        for(int i=0; i<str.length; i++){ 
	    	int titleId = getResources().getIdentifier("filter_" + str[i],"string",getPackageName());
	    	  
	    	SimpleList item = new SimpleList();
	    	item.title = str[i]; 
	    	item.type = "filter";
	    	try{
	    		item.drawable = getResources().getString(titleId);
	    		try{
		    		// The category's extra is "code:label"; for example, "3:Blue" gives
		    		// hiddenValue "3" and value "Blue". With no such extra the row shows the
		    		// filter_total text and the code "none".
		    		String[] selectedItem = getIntent().getExtras().getString(item.title).split("\\:");
		        	item.value = selectedItem[1];
		        	item.hiddenValue = selectedItem[0]; 
	    		}catch(Exception e){
	    			item.value = getString(R.string.filter_total);
					item.hiddenValue = "none";
	    		} 
	    	}catch(Resources.NotFoundException e){
	    		try{
			    	int titleId2 = getResources().getIdentifier("filter_"+str[i],"string",getPackageName());
			    	
		    		item.drawable = getResources().getString(titleId2);
			    	item.value = getString(R.string.filter_total);
					item.hiddenValue = "none";  
					
	    		}catch(Resources.NotFoundException e1){ 
			    	item.drawable = "error";
			    	item.value = getString(R.string.filter_total);
					item.hiddenValue = "none";
	    		}
	    	} 
	    
	    	mList.add(item);  
        }
        
	    mAdapter.notifyDataSetChanged();
       

	}
	
	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
 
			// The row tag is split at ':'. Its first part is sent as subType and also used as the
			// extra key for the current code, which becomes "All" when that extra is absent.
			if(view.getTag()!=null){
				String[] tag = view.getTag().toString().split(":");
				 
				Intent intent = new Intent(getBaseContext(), FilterSubActivity.class);
				intent.putExtra("subType", tag[0]);
				try{
					intent.putExtra("value", getIntent().getStringExtra(tag[0]).split("\\:")[0]);
				}catch(NullPointerException e){
					intent.putExtra("value", "All");
				}
				
				startActivityForResult(intent, 2);
			} 
            

		}
	}; 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode){ 
			case 2:
				if(resultCode == RESULT_OK){
					
					try{
						// A null result intent is ignored; otherwise its extras overwrite the ones
						// with the same keys.
						getIntent().putExtras(intent.getExtras());
					}catch(NullPointerException e){ 
					}
					
					// getExtras returns a copy, so removing extras from the intent inside the loop
					// leaves the keys being iterated unchanged.
					Bundle mBundle = getIntent().getExtras();
					for(String _key : mBundle.keySet()){ 
						// A non-String extra (the boolean need_back_button of InfoView's links) is kept as it is.
						if(mBundle.getString(_key) == null) continue;
						// A code equal to "all" in any case, as in "All:All", means no filter, so
						// that key is removed rather than stored.
						if(mBundle.getString(_key).split("\\:")[0].toLowerCase(Locale.ENGLISH).equals("all")){
							getIntent().removeExtra(_key);
						}else{
							getIntent().putExtra(_key, mBundle.getString(_key));
						}
					}
					
				}else if(resultCode == RESULT_CANCELED){
					System.out.println("RESULT_CANCELED");
				}
		}
	}
}
