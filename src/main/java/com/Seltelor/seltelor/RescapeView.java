/*
 * Shows a panel listing the user's rescape folders, or project folders, and adds the viewed object
 * to the folder the user picks. openRescapeView must run first. It stores the activity, the
 * object's type and idx and the login userpk, gives the adapter the current folder state, adds the
 * default-folder header outside project mode and starts requestList. requestList fetches and
 * parses the folders on a worker thread and hands them to reloadHandler, which copies them into
 * the list the adapter shows. A row click or the header's default button starts rescape. rescape
 * reports through toastMessage and, on success, closes the panel through closeHandler.
 */
package com.Seltelor.seltelor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Seltelor.seltelor.contents.ArtworkViewActivity;
import com.Seltelor.seltelor.contents.CollectionItemList;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RescapeView extends RelativeLayout {

	public ArtworkViewActivity currentActivity;
	boolean isProject;
	/**
	 * The folder the object is in, as an idx string. "0" stands for the default folder; a
	 * successful add without a folder stores "0".
	 */
	public String currentFolderIdx;
	String objectIdx, objectType;
	String userpk;
	public boolean isRescaped;
	/**
	 * Target of the last click. null sends the add request with no folderidx, which means the
	 * default folder.
	 */
	String folderidx;

	private MainApplication application;
	JSONParser parser;

	private ListView listView;
	private ArrayList<CollectionItemList> mList;
	// The worker's finished list, put into the adapter's list by reloadHandler on the UI thread.
	private ArrayList<CollectionItemList> loadedList;
	private RescapeAdapter mAdapter;

	/**
	 * Runs off the UI thread. The folders fill a new list, which reloadHandler puts in mList's place.
	 */
	private Runnable requestList = new Runnable() {

		@Override
		public void run() {
			// The worker fills its own list: a ListView fails when its adapter's list changes off the UI thread.
			ArrayList<CollectionItemList> mList = new ArrayList<CollectionItemList>();

			try {

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				String response;

				// Both requests send the user's pk as idx; the rescape folder request also sends
				// it as rescaperpk.
				if (isProject) {
					nameValuePairs.add(new BasicNameValuePair("idx", userpk));
					response = parser.sendRequest("project/list.json", nameValuePairs);

				} else {
					nameValuePairs.add(new BasicNameValuePair("idx", userpk));
					nameValuePairs.add(new BasicNameValuePair("rescaperpk", userpk));
					response = parser.sendRequest("rescape/folder.json", nameValuePairs);

				}

				try {
					JSONObject jsonResult = new JSONObject(response);
					JSONArray mFolder = jsonResult.getJSONArray("data");

					for (int i = 0; i < mFolder.length(); i++) {

						JSONObject temp = mFolder.getJSONObject(i);
						String f_title = "";

						try {
							f_title = temp.getString("folder_name");
						} catch (JSONException e1) {
						}

						// Folders with this name are left out of the list. A folder without
						// folder_name gets an empty title and is kept.
						if (!f_title.equals("Mobile Rescape Folder")) {

							CollectionItemList item = new CollectionItemList();

							item.title = f_title;

							// A folder with several rescapers gets type G. Other folders get H in
							// project mode and F otherwise, with the owner's name in English or
							// Korean by locale. Without rescape_type, both type and username stay
							// unset.
							try {
								if (temp.getString("rescape_type").equals("M")) {

									item.username = "<font color='#414042'>by </font>Multiple Rescapers";
									item.type = "G";

								} else {
									item.username = "<font color='#414042'>by </font>" + temp.getString(MainApplication.isLocale("en") ? "name_en" : "name_kr");
									if (isProject) {
										item.type = "H";

									} else {
										item.type = "F";
									}
								}

							} catch (JSONException e) {
							}

							try {
								item.text2 = getResources().getString(R.string.text_likes_artworks, temp.getString("like_count"), temp.getString("contents_count"));
							} catch (JSONException e1) {
							}

							// Each key is read on its own, so a missing key leaves only that field
							// unset.
							try {
								item.url = temp.getString("img_0_src");
							} catch (JSONException e1) {
							}

							try {
								item.idx = temp.getString("idx");
							} catch (JSONException e1) {
							}

							mList.add(item);
						}

					}
				} catch (JSONException e) {
					System.out.println(e.toString());
				}

			} catch (Exception e) {
				// On any failure the items parsed so far, possibly none, are still handed over, so
				// the list is redrawn even then.
				System.out.println(e.toString());
			}

			loadedList = mList;
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		}
	};

	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

			// rescape sets isWorking back to false when the server refuses the add.
			currentActivity.isWorking = true;
			// Only adapter rows carry a Holder tag. Outside project mode the header takes position
			// 0, so position 1 is mList's first item.
			if (view.getTag() != null) {
				if (isProject) {
					folderidx = mList.get(position).idx;
				} else {
					folderidx = mList.get(position - 1).idx;
				}

				Thread thread = new Thread(rescape);
				thread.start();
			}
		}
	};

	private Runnable rescape = new Runnable() {
		@Override
		public void run() {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			String response = "";

			// Without a folderidx, the server gets only the object's idx and type.
			if (folderidx != null) {
				nameValuePairs.add(new BasicNameValuePair("folderidx", folderidx));
			}
			nameValuePairs.add(new BasicNameValuePair("idx", objectIdx));
			nameValuePairs.add(new BasicNameValuePair("type", objectType));

			System.out.println(nameValuePairs.toString());
			if (isProject) {
				response = parser.sendRequest("project/add.json", nameValuePairs);
			} else {
				response = parser.sendRequest("rescape/add.json", nameValuePairs);
			}

			try {
				JSONObject jObj = new JSONObject(response);

				// msg reports success. On success the chosen folder, or "0" for the default,
				// becomes currentFolderIdx, a toast confirms and the panel closes. On refusal the
				// server's reason is shown instead.
				if (jObj.getBoolean("msg")) {

					if (folderidx != null) {
						currentFolderIdx = folderidx;
					} else {
						currentFolderIdx = "0";
					}

					Message m = toastMessage.obtainMessage();
					m.obj = getResources().getString(R.string.qr_message);
					toastMessage.sendMessage(m);

					closeHandler.sendMessage(closeHandler.obtainMessage());

				} else {
					currentActivity.isWorking = false;

					Message m = toastMessage.obtainMessage();
					m.obj = jObj.getString("reason");
					toastMessage.sendMessage(m);
				}

			} catch (JSONException e) {

				System.out.println(e + "\n" + response);
			}

			// Sent after every outcome. If no list load has finished meanwhile, loadedList is null
			// and this only redraws the current rows.
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		}
	};

	/**
	 * Handlers built in field initializers use the looper of the thread that constructs the view,
	 * so worker threads post through them to reach that thread.
	 */
	Handler toastMessage = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			Toast.makeText(currentActivity.getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
			return false;
		}
	});

	Handler closeHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// closeRescape gets the negated isRescaped flag. The message then carries the rescape
			// button id as arg1, its selected drawable as arg2 and the new folder idx as obj, with
			// what set to 1.
			currentActivity.closeRescape(!isRescaped);

			Message m = currentActivity.changeButtonStatus.obtainMessage();
			m.arg1 = R.id.resButton;
			m.arg2 = R.drawable.common_btn_rescape_selected;
			m.obj = currentFolderIdx;
			m.what = 1;

			currentActivity.changeButtonStatus.sendMessage(m);

			return false;
		}
	});

	Handler reloadHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			System.out.println("reloadHandler");
			if(loadedList != null) {
				// The list is refilled in place because the adapter holds this same ArrayList
				// instance.
				mList.clear();
				mList.addAll(loadedList);
				loadedList = null;
			}

			// The adapter is attached only on the first reload, after openRescapeView has added
			// the header. On older Android versions, ListView needs headers added before
			// setAdapter.
			if (listView.getAdapter() == null) {
				listView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}

			return false;
		}
	});

	public RescapeView(Context context) {
		super(context);

		application = (MainApplication) context.getApplicationContext();
		parser = new JSONParser(application);

		View v = LayoutInflater.from(context).inflate(R.layout.rescape_layout, null, false);
		addView(v);

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(listListener);

		// The adapter shares this list; reloadHandler attaches it to listView later.
		mList = new ArrayList<CollectionItemList>();
		mAdapter = new RescapeAdapter(context, R.layout.folder_item_row, mList);
	}

	public void openRescapeView(final ArtworkViewActivity activity, String type, String idx, boolean isProj) {
		currentActivity = activity;
		mAdapter.currentActivity = activity;
		isProject = isProj;

		objectType = type;
		objectIdx = idx;

		userpk = application.getLoginInfo().userpk;

		// The adapter gets the folder state now, so its first rows highlight the current folder; a
		// null idx counts as folder 0.
		mAdapter.isRescaped = isRescaped;
		if (currentFolderIdx != null) {
			mAdapter.currentFolder = Integer.parseInt(currentFolderIdx);
		} else {
			mAdapter.currentFolder = 0;
		}

		if (isProj) {
			TextView title = (TextView) findViewById(R.id.naviTitle);
			title.setText(getResources().getString(R.string.title_activity_project));

			Button add = (Button) findViewById(R.id.newButton);
			add.setText(getResources().getString(R.string.button_new_project_folder));
		}

		// The new-folder button opens EditFolderActivity in create mode, for a project folder or a
		// rescape folder.
		Button add = (Button) findViewById(R.id.newButton);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent editIntent = new Intent(currentActivity.getBaseContext(), EditFolderActivity.class);
				editIntent.putExtra("isProject", isProject);
				editIntent.putExtra("isEditmode", false);
				currentActivity.startActivity(editIntent);
			}
		});

		if (!isProj) {
			View header = activity.getLayoutInflater().inflate(R.layout.rescape_header, null, false);

			// The default button starts selected when the object is rescaped and its folder idx is
			// null or "0".
			if (isRescaped && (currentFolderIdx == null || currentFolderIdx.equals("0"))) {
				header.findViewById(R.id.defaultButton).setSelected(true);
			} else {
				header.findViewById(R.id.defaultButton).setSelected(false);
			}

			listView.addHeaderView(header);
			ImageButton defaultButton = (ImageButton) header.findViewById(R.id.defaultButton);
			defaultButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					folderidx = null;

					Thread thread = new Thread(rescape);
					thread.start();

				}
			});
		}

		Thread thread = new Thread(requestList);
		thread.start();
	}

}
