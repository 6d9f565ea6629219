/*
 * Shows a form for a folder's title and category and sends it to the server. It creates a new
 * folder, or, when the "isEditmode" extra is true, modifies or deletes the folder whose id comes
 * in the "idx" extra. The "isProject" extra selects the project endpoints instead of the rescape
 * ones. Each button starts requestCreate or requestEdit on a new thread, guarded by isWorking, and
 * the worker reports back through Handler fields that run on the main thread. A success shows a
 * toast and closes the form, and a refusal shows an error in the label.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditFolderActivity extends Activity
{
	JSONParser parser;
	
	MainApplication application; 
	EditText titleField;
	EditText categoryField;
	boolean isEditmode;
	boolean isProject;
	// Set by a tap while its request runs, so further taps send nothing; cleared when the form stays open.
	boolean isWorking;
	/**
	 * Set by the edit or delete button just before requestEdit starts, and sent as the "mode"
	 * parameter; it is set only in edit mode.
	 */
	String mode;
	TextView msgLabel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_folder);

		TextView titleView = (TextView)findViewById(R.id.naviTitle);
		
		parser = new JSONParser(EditFolderActivity.this);
		application = (MainApplication)getApplicationContext();
		
		// init fields
		titleField = (EditText)findViewById(R.id.titleText);
		categoryField = (EditText)findViewById(R.id.categoryText);
		msgLabel = (TextView)findViewById(R.id.logLabel);
		
		// determine mode
		isEditmode = getIntent().getBooleanExtra("isEditmode", false);
		isProject = getIntent().getBooleanExtra("isProject", false);
		// Edit mode fills both fields from the "title" and "category" extras and shows the edit
		// and delete buttons; create mode shows only the submit button.
		if (isEditmode) 
		{
			titleView.setText(R.string.button_edit);
			
			titleField.setText(getIntent().getStringExtra("title"));
			categoryField.setText(getIntent().getStringExtra("category"));
			
			// show edit and delete buttons
			LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.buttonLayout);
			buttonLayout.setVisibility(View.VISIBLE);
			Button doneButton = (Button)findViewById(R.id.doneButton);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					if (!isWorking)
					{						
						// set mode to modify
						mode = "modify";
						
						// request
						isWorking = true;
						Thread newThread = new Thread(requestEdit);
						newThread.start();
					}
				}
			});
			
			Button delButton = (Button)findViewById(R.id.delButton);
			delButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					if (!isWorking)
					{
						// Delete uses the same endpoint as modify and differs only in mode, so it
						// also needs a non-empty title and category.
						mode = "delete";
						
						isWorking = true;
						Thread newThread = new Thread(requestEdit);
						newThread.start();
					}
				}
			});
		}
		else 
		{
			if (isProject)
				titleView.setText(R.string.button_new_project_folder);
			else
				titleView.setText(R.string.button_new_rescape_folder);

			Button button = (Button)findViewById(R.id.submitButton);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// request
					if (!isWorking)
					{						
						isWorking = true;
						Thread newThread = new Thread(requestCreate);
						newThread.start();
					}
				}
			});
		}
		
		ImageButton cancelButton = (ImageButton)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Cancel closes the form without waiting for a running request, whose worker still
				// posts its messages afterwards.
				finish();
			}
		});
	}
	
	/* 
	 * Threads 
	 */
	private Runnable requestCreate = new Runnable() { 
		public void run() {
		
		// Validate input
		if (titleField.getText().toString().length() < 4) 
		{
			isWorking = false;
			Message msg = toastMessage.obtainMessage();
			msg.obj = getResources().getString(R.string.alert_edit_folder_no_title);
			toastMessage.sendMessage(msg);
			return;
		}
		if (categoryField.getText().toString().length() < 2) 
		{
			isWorking = false;
			Message msg = toastMessage.obtainMessage();
			msg.obj = getResources().getString(R.string.alert_edit_folder_no_category);
			toastMessage.sendMessage(msg);
			return;
		}
		
		// Make request query
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("title", titleField.getText().toString()));
		params.add(new BasicNameValuePair("category", categoryField.getText().toString()));
		System.out.println(params.toString());
		String resultString;
		
		// The same parameters go to project/create.json or rescape/create.json, depending on
		// isProject.
		if (isProject)
			resultString = parser.sendRequest("project/create.json", params);
		else
			resultString = parser.sendRequest("rescape/create.json", params);
		
		// Parse response
		try
		{
			JSONObject jObj = new JSONObject(resultString);
			// A reply that is not JSON, or that lacks a boolean "msg", throws and ends in the
			// catch.
			if (jObj.getBoolean("msg"))
			{
				Message msg = toastMessage.obtainMessage();
				// requestCreate is started only when isEditmode is false, so this always picks the
				// create-success message.
				msg.obj = getResources().getString(isEditmode ? R.string.message_folder_edit_success : R.string.message_folder_create_success);
				toastMessage.sendMessage(msg);
				
				Message msg2 = moveToMain.obtainMessage();
				moveToMain.sendMessage(msg2);
			}
			else
			{
				isWorking = false;
				Message msg = showMessage.obtainMessage();
				msg.obj = getResources().getString(R.string.alert_error);
				showMessage.sendMessage(msg);				
			}
		}
		catch (JSONException e)
		{
			// An unreadable reply clears isWorking but shows nothing, so the form stays open with
			// no message.
			isWorking = false;
			System.out.println(e);
		}
	}};
	
	private Runnable requestEdit = new Runnable() { 
		public void run() {
		
		// Validate input
		if (titleField.getText().toString().length() < 1) 
		{
			isWorking = false;
			Message msg = toastMessage.obtainMessage();
			msg.obj = getResources().getString(R.string.alert_edit_folder_no_title);
			toastMessage.sendMessage(msg);
			return;
		}
		if (categoryField.getText().toString().length() < 1) 
		{
			isWorking = false;
			Message msg = toastMessage.obtainMessage();
			msg.obj = getResources().getString(R.string.alert_edit_folder_no_category);
			toastMessage.sendMessage(msg);
			return;
		}
		
		// Make request query
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The folder id is taken directly from the "idx" extra.
		params.add(new BasicNameValuePair("folderidx", getIntent().getStringExtra("idx")));
		params.add(new BasicNameValuePair("title", titleField.getText().toString()));
		params.add(new BasicNameValuePair("category", categoryField.getText().toString()));
		params.add(new BasicNameValuePair("mode", mode));
		System.out.println(params.toString());
		String resultString;
		
		// Project folders go to project/modify.json and all others go to rescape/edit.json.
		if (isProject)
			resultString = parser.sendRequest("project/modify.json", params);
		else
			resultString = parser.sendRequest("rescape/edit.json", params);
		
		// Parse response
		try
		{
			JSONObject jObj = new JSONObject(resultString);
			if (jObj.getBoolean("msg"))
			{
				Message msg = toastMessage.obtainMessage();
				// The mode set by the tapped button decides which success toast is shown.
				if (mode.equals("delete"))
					msg.obj = getResources().getString(R.string.message_folder_delete_success);
				else 
					msg.obj = getResources().getString(R.string.message_folder_edit_success);

				toastMessage.sendMessage(msg);
				
				Message msg2 = moveToMain.obtainMessage();
				moveToMain.sendMessage(msg2);
			}
			else
			{
				isWorking = false;
				Message msg = showMessage.obtainMessage();
				msg.obj = getResources().getString(R.string.alert_error);
				showMessage.sendMessage(msg);				
			}
		}
		catch (JSONException e)
		{
			isWorking = false;
			System.out.println(e);
		}
	}};
	
	/*
	 * Handlers
	 */
	Handler moveToMain = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs after the success toast has been handled, because both messages are posted in
			// that order to the main thread's queue.
			finish();
		}
	};
	
	Handler showMessage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Puts the error text in the label while the form stays open, so the user can send it
			// again.
			msgLabel.setText(msg.obj.toString());
		}
	};
	
	Handler toastMessage = new Handler() {
	@Override
	public void handleMessage(Message msg){
		Toast toast = Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
		// Same placement as the other toasts: centred, with the vertical offset reduced by 80.
		toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset()-80);
		toast.show();
	}
	};
}
