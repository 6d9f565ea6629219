package com.Seltelor.seltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Comments on an artwork (A), an event (B), a rescape folder (F) and a project (H). */
public class CommentJobsTest extends AppTestBase {

	@Test
	public void artworkCommentsPostRefuseShortOnesDeleteOnesOwnAndOpenTheWritersRoom() throws Exception {
		signIn("user@example.com", "password1");
		final CommentActivity comments = start(CommentActivity.class, intent(CommentActivity.class).putExtra("type", "A").putExtra("idx", "101"));
		final ListView list = list(comments);
		waitFor("the comments", () -> rows(list) == 2);
		assertEquals("Lovely blue.", text(row(list, 0), R.id.itemInfo2));

		// "ok" is refused on the spot: the toast is checked at once, with no wait, and the server
		// still holds 2 comments.
		type(comments, R.id.commentField, "ok");
		comments.findViewById(R.id.postButton).performClick();
		assertEquals(comments.getString(R.string.alert_comment_length), ShadowToast.getTextOfLatestToast());
		assertEquals(2, serverComments("artwork/commentList.json", "101").length());

		type(comments, R.id.commentField, "Blue as the sea at night.");
		comments.findViewById(R.id.postButton).performClick();
		// The new comment is appended as row 2 with the signed-in user as writer, and the input
		// field is emptied after posting.
		waitFor("the posted comment", () -> rows(list) == 3);
		assertEquals("Blue as the sea at night.", text(row(list, 2), R.id.itemInfo2));
		assertEquals("Mina Seo", text(row(list, 2), R.id.itemInfo1));
		assertEquals("", ((TextView) comments.findViewById(R.id.commentField)).getText().toString());
		assertEquals(3, serverComments("artwork/commentList.json", "101").length());

		// Another's comment offers no delete; one's own does, and only that row goes.
		assertFalse(shown(swipeRow(list, 0).findViewById(R.id.delItem)));
		View mine = swipeRow(list, 2);
		assertTrue(shown(mine.findViewById(R.id.delItem)));
		mine.findViewById(R.id.delItem).performClick();
		waitFor("the deletion", () -> rows(list) == 2);
		assertEquals("Lovely blue.", text(row(list, 0), R.id.itemInfo2));
		assertEquals("I would hang this at home.", text(row(list, 1), R.id.itemInfo2));
		assertEquals(2, serverComments("artwork/commentList.json", "101").length());

		// Tapping a row's writer name opens ArtRoomActivity for that writer, here type C with idx
		// 2.
		row(list, 0).findViewById(R.id.itemInfo1).performClick();
		Intent room = shadowOf(comments).getNextStartedActivity();
		assertEquals(ArtRoomActivity.class.getName(), room.getComponent().getClassName());
		assertEquals("C", room.getStringExtra("type"));
		assertEquals("2", room.getStringExtra("idx"));
	}

	@Test
	public void eventFolderAndProjectCommentsLoadAndPost() throws Exception {
		signIn("jun@example.com", "password2");
		// Each case gives the comment type, its idx, the list endpoint serverComments reads and
		// how many comments already exist.
		String[][] cases = {{"B", "201", "event/commentList.json", "1"}, {"F", "403", "rescape/commentList.json", "0"}, {"H", "402", "artwork/projectCommentList.json", "0"}};
		for (String[] c : cases) {
			final CommentActivity comments = start(CommentActivity.class, intent(CommentActivity.class).putExtra("type", c[0]).putExtra("idx", c[1]));
			final ListView list = list(comments);
			final int before = Integer.parseInt(c[3]);
			// Also waiting for the refresh to end keeps the post from overlapping the first load.
			waitFor(c[0] + " comments", () -> rows(list) == before && !((PullToRefreshListView) comments.findViewById(R.id.listView)).isRefreshing());
			type(comments, R.id.commentField, "Seen on " + c[0]);
			comments.findViewById(R.id.postButton).performClick();
			waitFor(c[0] + " posted", () -> rows(list) == before + 1);
			// The new comment lands at data position before, the end of the list.
			assertEquals("Seen on " + c[0], text(row(list, before), R.id.itemInfo2));
			assertEquals(before + 1, serverComments(c[2], c[1]).length());
		}
	}

	@Test
	public void twoOwnCommentsDeletedOneRightAfterTheOtherLeaveTheRest() throws Exception {
		signIn("leo@example.com", "password4");
		final CommentActivity comments = start(CommentActivity.class, intent(CommentActivity.class).putExtra("type", "A").putExtra("idx", "101"));
		final ListView list = list(comments);
		waitFor("the comments", () -> rows(list) == 2);
		type(comments, R.id.commentField, "Blue as the sea at night.");
		comments.findViewById(R.id.postButton).performClick();
		waitFor("the posted comment", () -> rows(list) == 3);
		// Both rows are swiped before either is deleted, so the second delete is pressed while the
		// first may still be running. Rows 1 and 2 belong to this user, so only row 0 is left.
		View older = swipeRow(list, 1), newer = swipeRow(list, 2);
		older.findViewById(R.id.delItem).performClick();
		newer.findViewById(R.id.delItem).performClick();
		waitFor("both deletions", () -> rows(list) == 1 && serverComments("artwork/commentList.json", "101").length() == 1);
		assertEquals("Lovely blue.", text(row(list, 0), R.id.itemInfo2));
	}

	@Test
	public void aRefusedPostClosesItsDialogAndShowsTheCommentsAgain() throws Exception {
		signIn("user@example.com", "password1");
		final CommentActivity comments = start(CommentActivity.class, intent(CommentActivity.class).putExtra("type", "A").putExtra("idx", "101"));
		final ListView list = list(comments);
		waitFor("the comments", () -> rows(list) == 2);
		// With artwork 101 gone from the server, the post that follows is refused.
		server.state().artworks.remove(101); // the artwork went away while the comment was written
		type(comments, R.id.commentField, "Blue as the sea at night.");
		comments.findViewById(R.id.postButton).performClick();
		// The wait needs both the dialog closed and the list back at 2 rows; the unsent text stays
		// in the field.
		waitFor("the comments again", () -> !comments.mDialog.isShowing() && rows(list) == 2);
		assertEquals("Blue as the sea at night.", ((TextView) comments.findViewById(R.id.commentField)).getText().toString());
	}

	// ---- helpers ----

	static ListView list(CommentActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
	}

	static View row(ListView list, int i) {
		// i is a data index, and header rows are added to reach the adapter position.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Swipes a finger across data row i (the list's touch listener sees it), then the list reports the tap on that row. */
	static View swipeRow(ListView list, int i) throws Exception {
		Thread.sleep(350); // further apart than a double tap
		View.OnTouchListener finger = shadowOf(list).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		// The finger goes down at x 300 and moves 180 pixels left with no ACTION_UP, then the
		// click is reported on the same row. The view returned is the one built here, whose delete
		// control the tests check and press.
		finger.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 40, 0));
		finger.onTouch(list, MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 120, 40, 0));
		View row = row(list, i);
		int position = i + list.getHeaderViewsCount();
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		return row;
	}

	/** The comments the backend stand-in holds, asked as a guest would. */
	static JSONArray serverComments(String path, String idx) throws Exception {
		// Posts idx as a form body with no session, reads the whole reply using the \A delimiter
		// and returns its data array.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("idx=" + idx).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("data");
		}
	}
}
