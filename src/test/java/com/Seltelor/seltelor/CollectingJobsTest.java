package com.Seltelor.seltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.Seltelor.seltelor.contents.ArtworkViewActivity;
import com.Seltelor.seltelor.contents.CollectionItemList;
import com.Seltelor.seltelor.stub.BackendState;
import com.facebook.FacebookStandIn;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs of collecting: rescape into folders and projects, edit folders, browse a folder, publish to Facebook. */
public class CollectingJobsTest extends AppTestBase {

	// ---- helpers ----

	/** The viewer as DiscoverActivity opens it for an item. */
	ArtworkViewActivity openViewer(String type, String idx) throws Exception {
		// Builds the one-item list and extras DiscoverActivity passes, with index 0 pointing at
		// that item and isEnded true. The rescape button's tag turning non-null is taken as the
		// sign that the detail has loaded. Later tests read the same tag as the folder idx the
		// artwork went into: "401", or "0" for the default folder.
		CollectionItemList item = new CollectionItemList();
		item.type = type;
		item.idx = idx;
		ArrayList<CollectionItemList> list = new ArrayList<CollectionItemList>();
		list.add(item);
		Intent intent = intent(ArtworkViewActivity.class).putExtra("mList", list).putExtra("index", 0).putExtra("isEnded", true)
				.putExtra("type", type).putExtra("idx", idx);
		final ArtworkViewActivity viewer = start(ArtworkViewActivity.class, intent);
		waitFor("the viewer's detail", new Callable<Boolean>() {
			public Boolean call() {
				return viewer.findViewById(R.id.resButton).getTag() != null;
			}
		});
		return viewer;
	}

	/** Runs the slide animations of the viewer's panel to their end. */
	void settle() {
		// Advances the main looper's clock by two seconds and runs whatever falls due, so delayed
		// steps of the panel's open or close animation finish before the next tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The viewer's open folder panel, or null. */
	static RescapeView panel(ViewGroup group) {
		// Only direct children are scanned, and a RescapeView that shown() rejects is passed over,
		// so null means no panel is open.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RescapeView && shown(child)) return (RescapeView) child;
		}
		return null;
	}

	/** Taps the viewer's rescape button and waits for the folder panel's list. */
	ListView openPanel(final ArtworkViewActivity viewer) throws Exception {
		// Settling first lets a panel that is still closing go away, so panel() finds the new one;
		// if none is shown, the chained call throws a NullPointerException. The wait ends once the
		// folder list has an adapter, which the tests treat as the folders being loaded.
		settle();
		viewer.findViewById(R.id.resButton).performClick();
		final ListView list = (ListView) panel((ViewGroup) viewer.findViewById(R.id.mainLayout)).findViewById(R.id.listView);
		waitFor("the folder list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		return list;
	}

	/** Titles of the folder rows in the panel. */
	List<String> titles(ListView list) {
		// Starting at the header count leaves out header rows: the folder list has one and the
		// project list none.
		List<String> titles = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			titles.add(((CollectionItemList) list.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	/**
	 * The position counts header rows, so tap(list, 1) on a folder list with one header picks the
	 * first folder. The row is built fresh by getView with no recycled view, so the list need not
	 * have child views of its own.
	 */
	void tap(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/**
	 * The server keeps each folder's contents as type and idx joined by a colon, such as "A:106".
	 * Map.get hands back the stored list itself, so adding to it changes what the server serves.
	 */
	List<String> items(int folder) {
		return server.state().folderItems.get(folder);
	}

	// ---- rescape into a folder or project ----

	@Test
	public void rescapeIntoFolderFromViewerAndNewFolderAppears() throws Exception {
		signIn("user@example.com", "password1");
		final ArtworkViewActivity viewer = openViewer("A", "106");
		ListView list = openPanel(viewer);
		assertEquals("[Favourite reds]", titles(list).toString());

		// Position 1 is the first folder after the header; the wait ends when the button's tag
		// carries that folder's idx.
		tap(list, 1);
		waitFor("the rescape", new Callable<Boolean>() {
			public Boolean call() {
				return "401".equals(viewer.findViewById(R.id.resButton).getTag());
			}
		});
		assertTrue(items(401).contains("A:106"));
		assertTrue(viewer.findViewById(R.id.resButton).isSelected());
		assertEquals(viewer.getString(R.string.qr_message), ShadowToast.getTextOfLatestToast());

		// "new" in the panel opens EditFolderActivity; the folder made there is listed the next time
		openPanel(viewer);
		panel((ViewGroup) viewer.findViewById(R.id.mainLayout)).findViewById(R.id.newButton).performClick();
		Intent next = nextStarted(viewer);
		assertEquals(EditFolderActivity.class.getName(), next.getComponent().getClassName());
		// The default of true makes this fail if the extra is missing, not only if it is true.
		assertFalse(next.getBooleanExtra("isProject", true));
		final EditFolderActivity edit = start(EditFolderActivity.class, next);
		type(edit, R.id.titleText, "Harbour nights");
		type(edit, R.id.categoryText, "Photo");
		edit.findViewById(R.id.submitButton).performClick();
		// The edit screen finishing is the only sign waited on that the server made the folder.
		waitFor("the folder to be made", new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		settle();
		// Closing and reopening the panel makes it list the folders again, so the new one appears
		// second.
		panel((ViewGroup) viewer.findViewById(R.id.mainLayout)).findViewById(R.id.menuClose).performClick();
		list = openPanel(viewer);
		assertEquals("[Favourite reds, Harbour nights]", titles(list).toString());
	}

	@Test
	public void rescapeIntoDefaultFolderAndOwnArtworkIntoProject() throws Exception {
		signIn("user@example.com", "password1");
		final ArtworkViewActivity viewer = openViewer("A", "108");
		ListView list = openPanel(viewer);
		// The default-folder button sits in the list's header and is found through the list. The
		// tag "0", rather than a folder idx, marks this case, and the newly made default folder
		// holds only A:108.
		list.findViewById(R.id.defaultButton).performClick();
		waitFor("the default rescape", new Callable<Boolean>() {
			public Boolean call() {
				return viewer.findViewById(R.id.resButton).isSelected();
			}
		});
		assertEquals("0", viewer.findViewById(R.id.resButton).getTag());
		int mobile = lastFolder();
		assertEquals(BackendState.DEFAULT_FOLDER, server.state().folders.get(mobile).getString("title"));
		assertEquals("[A:108]", items(mobile).toString());

		// the artist's own artwork goes into a project: no header, project/list.json rows
		final ArtworkViewActivity own = openViewer("A", "103");
		// Artwork 103 is the signed-in artist's own, so its panel lists projects with no header
		// and position 0 is the first project; 103 is appended after the project's 101 and 102.
		list = openPanel(own);
		assertEquals(0, list.getHeaderViewsCount());
		assertEquals("[Blue Rooms series]", titles(list).toString());
		tap(list, 0);
		waitFor("the project add", new Callable<Boolean>() {
			public Boolean call() {
				return "402".equals(own.findViewById(R.id.resButton).getTag());
			}
		});
		assertEquals("[A:101, A:102, A:103]", items(402).toString());
	}

	/** A pick that the server refuses leaves the panel open, and its close button still closes it. */
	@Test
	public void panelClosesAfterTheServerRefusesAPick() throws Exception {
		signIn("user@example.com", "password1");
		final ArtworkViewActivity viewer = openViewer("A", "105");
		// Artwork 105 is already in folder 401, so picking that folder is refused with the toast
		// waited on below.
		tap(openPanel(viewer), 1);
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "It is already in this folder.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Settling lets the panel finish any animation before its close button is pressed; the
		// last check shows the refused pick left folder 401 as it was.
		settle();
		ViewGroup main = (ViewGroup) viewer.findViewById(R.id.mainLayout);
		panel(main).findViewById(R.id.menuClose).performClick();
		settle();
		assertNull(panel(main));
		assertEquals("[A:105, E:203]", items(401).toString());
	}

	// ---- publish a rescape to Facebook ----

	@Test
	public void rescapePublishesToFacebookOnlyWhenTheFlagIsOn() throws Exception {
		signIn("user@example.com", "password1");
		final ArtworkViewActivity off = openViewer("A", "104");
		tap(openPanel(off), 1);
		waitFor("the rescape", new Callable<Boolean>() {
			public Boolean call() {
				return "401".equals(off.findViewById(R.id.resButton).getTag());
			}
		});
		settle();
		assertTrue(items(401).contains("A:104"));
		assertTrue(FacebookStandIn.getPostedActions().isEmpty());

		// Storing 2 under facebook_publish1 in userPref turns publishing on for the next viewer.
		// commit writes synchronously, so the value is in place before that viewer starts.
		off.getSharedPreferences("userPref", Activity.MODE_PRIVATE).edit().putInt("facebook_publish1", 2).commit();
		final ArtworkViewActivity viewer = openViewer("A", "108");
		tap(openPanel(viewer), 1);
		// The action posted carries the artwork's title and detail URL and the artist's title.
		waitFor("the post", new Callable<Boolean>() {
			public Boolean call() {
				return FacebookStandIn.getPostedActions().size() == 1;
			}
		});
		JSONObject action = FacebookStandIn.getPostedActions().get(0);
		JSONObject artwork = action.getJSONObject("artwork");
		assertEquals("Portrait of Leo", artwork.getString("title"));
		assertTrue(artwork.getString("url").endsWith("artwork/detail.do?idx=108"));
		assertEquals("Ana Lima", action.getJSONObject("artist").getString("title"));
		assertTrue(items(401).contains("A:108"));
	}

	/**
	 * Walks the folder ids in the map's own order and keeps the last, which the test takes as the
	 * folder just made; it gives 0 if there are none.
	 */
	int lastFolder() {
		int last = 0;
		for (int idx : server.state().folders.keySet()) last = idx;
		return last;
	}

	// ---- create, edit and delete a folder or project ----

	/** Opens a folder's InfoView from RescapeActivity, taps its settings button and gives the EditFolderActivity started. */
	EditFolderActivity editFromInfo(String type, String idx) throws Exception {
		// The settings button is waited for because it only turns shown after the info view opens.
		// The intent it starts must be in edit mode and carry the same idx before it is started.
		final RescapeActivity folder = start(RescapeActivity.class, intent(RescapeActivity.class).putExtra("type", type).putExtra("idx", idx).putExtra("userpk", "1"));
		folder.findViewById(R.id.infoButton).performClick();
		waitFor("the settings button", new Callable<Boolean>() {
			public Boolean call() {
				return shown(folder.findViewById(R.id.settingButton));
			}
		});
		folder.findViewById(R.id.settingButton).performClick();
		Intent next = nextStarted(folder);
		assertTrue(next.getBooleanExtra("isEditmode", false));
		assertEquals(idx, next.getStringExtra("idx"));
		return start(EditFolderActivity.class, next);
	}

	/**
	 * The tests use isFinishing as the sign that the screen's request is over.
	 */
	void waitFinish(final Activity activity) throws Exception {
		waitFor("the screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	@Test
	public void editFolderAndDeleteProjectFromInfoView() throws Exception {
		signIn("user@example.com", "password1");
		EditFolderActivity edit = editFromInfo("F", "401");
		// Folder 401 opens with its stored title and category already filled in.
		assertEquals("Favourite reds", ((TextView) edit.findViewById(R.id.titleText)).getText().toString());
		assertEquals("Painting", ((TextView) edit.findViewById(R.id.categoryText)).getText().toString());
		type(edit, R.id.titleText, "Reds and dusks");
		edit.findViewById(R.id.doneButton).performClick();
		// A second tap while the first request runs sends nothing (counted at the end).
		edit.findViewById(R.id.doneButton).performClick();
		waitFinish(edit);
		assertEquals(edit.getString(R.string.message_folder_edit_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Reds and dusks", server.state().folders.get(401).getString("title"));
		// A fresh viewer's panel shows the new title, so the rename reached the folder list too.
		assertEquals("[Reds and dusks]", titles(openPanel(openViewer("A", "106"))).toString());

		// Project 402 opens the same way; after it is deleted, artwork 103's project panel is
		// empty.
		edit = editFromInfo("H", "402");
		assertEquals("Blue Rooms series", ((TextView) edit.findViewById(R.id.titleText)).getText().toString());
		edit.findViewById(R.id.delButton).performClick();
		waitFinish(edit);
		assertEquals(edit.getString(R.string.message_folder_delete_success), ShadowToast.getTextOfLatestToast());
		assertFalse(server.state().folders.containsKey(402));
		assertEquals("[]", titles(openPanel(openViewer("A", "103"))).toString());
		// server.calls is copied before streaming, so the count is taken over a snapshot. Exactly
		// one rescape/edit.json call shows the second tap sent nothing.
		assertEquals(1, new ArrayList<String>(server.calls).stream().filter(c -> c.startsWith("rescape/edit.json ")).count());
	}

	@Test
	public void newFolderWithShortTitleOrCategoryIsRefused() throws Exception {
		signIn("user@example.com", "password1");
		final EditFolderActivity edit = start(EditFolderActivity.class, intent(EditFolderActivity.class).putExtra("isProject", false).putExtra("isEditmode", false));
		// Counting the folders first lets the last check show that neither refused submit made
		// one.
		int before = server.state().folders.size();
		// "Sea" draws the title message while "Photo" passes; then "Seaside" passes and "P" draws
		// the category message, and the screen stays open throughout.
		type(edit, R.id.titleText, "Sea");
		type(edit, R.id.categoryText, "Photo");
		edit.findViewById(R.id.submitButton).performClick();
		waitFor("the title message", new Callable<Boolean>() {
			public Boolean call() {
				return edit.getString(R.string.alert_edit_folder_no_title).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		type(edit, R.id.titleText, "Seaside");
		type(edit, R.id.categoryText, "P");
		edit.findViewById(R.id.submitButton).performClick();
		waitFor("the category message", new Callable<Boolean>() {
			public Boolean call() {
				return edit.getString(R.string.alert_edit_folder_no_category).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(edit.isFinishing());
		assertEquals(before, server.state().folders.size());
	}

	// ---- browse a folder or project ----

	ListView rows(Activity activity) {
		// getRefreshableView is the plain ListView inside the pull-to-refresh wrapper; headers,
		// adapter and touch listener all belong to it.
		return ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
	}

	static void layout(Activity activity) {
		// Lays out the whole window at exactly 480 by 800 pixels, giving the list a real height so
		// it can place rows and follow a selection.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	void waitRows(final Activity activity, final int n) throws Exception {
		waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// The inner call gives the ListView and the outer one its row count; the wait
				// needs exactly n rows, not at least n.
				return rows(rows(activity)) == n;
			}
		});
	}

	/** A finger on the row at a data position: a tap, or a sideways swipe. */
	void touchRow(Activity activity, int dataPosition, boolean swipe) {
		ListView list = rows(activity);
		// The data position is shifted past the header rows to reach the adapter position.
		int position = dataPosition + list.getHeaderViewsCount();
		View row = list.getAdapter().getView(position, null, list);
		View.OnTouchListener finger = shadowOf(list).getOnTouchListener();
		// All three events share one down time 50 ms apart. The finger goes down at x 400, then
		// either stays (a tap) or ends 300 pixels to the left (a swipe).
		long t = SystemClock.uptimeMillis();
		finger.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 50, 0));
		finger.onTouch(list, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, swipe ? 100 : 400, 50, 0));
		finger.onTouch(list, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, swipe ? 100 : 400, 50, 0));
		// The item click is reported directly after the touch events, so the row's tap handling
		// runs whatever the listener did.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		if (swipe) {
			// The delete control clicked is on the same row view built above.
			row.findViewById(R.id.delItem).performClick();
		}
	}

	@Test
	public void browseFolderFromArtRoomPagesLikesCommentsAndOpensViewer() throws Exception {
		signIn("user@example.com", "password1");
		for (int i = 0; i < 25; i++) {
			// Twenty-five copies of artwork 104, with idx 1000 to 1024, follow the folder's two
			// items, making 27 and forcing a second page.
			server.state().artworks.put(1000 + i, new JSONObject(server.state().artworks.get(104).toString()).put("idx", 1000 + i));
			items(401).add("A:" + (1000 + i));
		}
		final ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "C").putExtra("idx", "1"));
		final ListView list = rows(room);
		waitFor("the room", new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) > 0;
			}
		});
		// the Collections tab sits in the list's header
		list.getAdapter().getView(1, null, list).findViewById(R.id.tab1).performClick();
		waitFor("the folder rows", new Callable<Boolean>() {
			public Boolean call() {
				// The tab has switched once the first data row is a folder (type F).
				return rows(list) > 0 && "F".equals(((CollectionItemList) list.getAdapter().getItem(list.getHeaderViewsCount())).type);
			}
		});
		int position = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		Intent next = nextStarted(room);
		assertEquals(RescapeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("F", next.getStringExtra("type"));
		assertEquals("401", next.getStringExtra("idx"));

		final RescapeActivity folder = start(RescapeActivity.class, next);
		// The first page shows 24 of the folder's 27 items.
		waitRows(folder, 24);
		// the last row shown asks for page 2
		layout(folder);
		rows(folder).setSelection(rows(folder).getAdapter().getCount() - 1);
		layout(folder);
		waitRows(folder, 27);

		folder.findViewById(R.id.likeButton).performClick();
		waitFor("the like", new Callable<Boolean>() {
			public Boolean call() {
				return folder.findViewById(R.id.likeButton).isSelected();
			}
		});
		// The like is stored under "F:401:1", the folder's type and idx followed by "1".
		assertTrue(server.state().likes.contains("F:401:1"));
		folder.findViewById(R.id.commentButton).performClick();
		next = shadowOf(folder).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("F", next.getStringExtra("type"));
		assertEquals("401", next.getStringExtra("idx"));

		// A plain tap on data row 0 opens the viewer for A:105, the folder's first item.
		touchRow(folder, 0, false);
		next = shadowOf(folder).getNextStartedActivity();
		assertEquals(ArtworkViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("A", next.getStringExtra("type"));
		assertEquals("105", next.getStringExtra("idx"));
	}

	@Test
	public void ownerDeletesItemsOfFolderAndProjectInEditMode() throws Exception {
		signIn("user@example.com", "password1");
		final RescapeActivity folder = start(RescapeActivity.class, intent(RescapeActivity.class).putExtra("type", "F").putExtra("idx", "401").putExtra("userpk", "1"));
		// Folder 401 starts with A:105 and E:203; after the edit button, a swipe and delete on
		// data row 0 leaves E:203.
		waitRows(folder, 2);
		folder.findViewById(R.id.editButton).performClick();
		touchRow(folder, 0, true);
		waitRows(folder, 1);
		assertEquals("[E:203]", items(401).toString());

		final RescapeActivity project = start(RescapeActivity.class, intent(RescapeActivity.class).putExtra("type", "H").putExtra("idx", "402").putExtra("userpk", "1"));
		// Project 402 holds A:101 and A:102 here, and removing data row 1 leaves A:101.
		waitRows(project, 2);
		project.findViewById(R.id.editButton).performClick();
		touchRow(project, 1, true);
		waitRows(project, 1);
		assertEquals("[A:101]", items(402).toString());
	}

	@Test
	public void ownerDeletesTwoItemsOneRightAfterTheOther() throws Exception {
		signIn("user@example.com", "password1");
		final RescapeActivity folder = start(RescapeActivity.class, intent(RescapeActivity.class).putExtra("type", "F").putExtra("idx", "401").putExtra("userpk", "1"));
		waitRows(folder, 2);
		folder.findViewById(R.id.editButton).performClick();
		touchRow(folder, 0, true);
		// The second swipe comes without waiting for the first deletion, still naming data row 1
		// (E:203); both must go and the folder ends empty.
		touchRow(folder, 1, true);
		waitRows(folder, 0);
		assertEquals("[]", items(401).toString());
	}
}
