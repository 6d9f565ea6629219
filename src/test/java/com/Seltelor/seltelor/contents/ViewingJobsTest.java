/*
 * Exercises the browsing screens against the local backend server: ArtRoomActivity for artists
 * ("C"), galleries ("D") and societies ("E"), ArtworkViewActivity for artworks ("A") and events
 * ("B"), RescapeActivity for folders, and the info panel each opens. Each test starts a screen
 * with type and idx extras and waits through waitFor for the background answers to show. It then
 * drives the screen with taps, pulls and swipes built from MotionEvents. The checks cover both the
 * intents the screen starts and the server's state read back through ask. withStudies restarts the
 * server with extra artworks so paging can be seen.
 */
package com.Seltelor.seltelor.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Seltelor.seltelor.AppTestBase;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.RescapeActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Viewing jobs: art rooms, the artwork and event viewer, the info panel, likes, shares and comments. */
public class ViewingJobsTest extends AppTestBase {

	/**
	 * Signed in as user 1, who follows artist 2 from the start, so the room opens with its follow
	 * button selected and on the artworks tab.
	 */
	@Test
	public void artistRoomLoadsItsTabsOpensARowAndUnfollowsAfterATabClick() throws Exception {
		signIn("user@example.com", "password1");
		final ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "C").putExtra("idx", "2"));
		final ListView list = list(room);
		waitFor("Jun's artworks", () -> text(room, R.id.nameText).equals("Jun Park") && rows(list) == 2);
		assertTrue(room.findViewById(R.id.tab2).isSelected());
		assertEquals("Busan", text(room, R.id.regionText));
		assertTrue(room.findViewById(R.id.followButton).isSelected());

		// The third tab lists the artist's events; its first row opens the viewer on event 202 as
		// type "B".
		room.findViewById(R.id.tab3).performClick();
		waitFor("Jun's upcoming events", () -> rows(list) == 2 && !text(room, R.id.total_text).trim().isEmpty());
		clickRow(list, 0);
		Intent viewer = nextStarted(room);
		assertEquals(ArtworkViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("B", viewer.getStringExtra("type"));
		assertEquals("202", viewer.getStringExtra("idx"));

		// Unfollowing after a tab click (which drops the intent's extras) asks, then tells the server and the caller.
		room.findViewById(R.id.followButton).performClick();
		// confirm() presses the dialog's positive button. The follow button then clears, the
		// result intent tells the caller followResult false, and the server's follower list of
		// artist 2 no longer holds user 1.
		confirm();
		waitFor("the unfollow", () -> !room.findViewById(R.id.followButton).isSelected());
		assertFalse(shadowOf(room).getResultIntent().getBooleanExtra("followResult", true));
		assertFalse(listed(ask("common/follower.json", "idx", "2"), 1));
	}

	@Test
	public void roomPagesFiltersAndPullRefreshStartsAgainAtPageOne() throws Exception {
		// Artist 2 then has 32 artworks, the 2 of the seed data and 30 studies; a page holds 24,
		// so the list shows 24 and, once scrolled to its end, the other 8.
		withStudies(2, 30);
		final ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "C").putExtra("idx", "2"));
		final ListView list = list(room);
		waitFor("page 1", () -> rows(list) == 24);
		scrollToEnd(list);
		waitFor("page 2", () -> rows(list) == 32);
		// A pull reloads from page one and drops page two, so once refreshing stops the list is
		// back to 24 rows.
		pull((PullToRefreshListView) room.findViewById(R.id.listView));
		waitFor("the refresh", () -> !((PullToRefreshListView) room.findViewById(R.id.listView)).isRefreshing());
		assertEquals(24, rows(list));

		// The filter screen is started as type "A"; its answer is faked with receiveResult and a
		// tag extra of the form "id:name:null", and tag 31 leaves a single row.
		room.findViewById(R.id.filter_button).performClick();
		Intent filter = nextStarted(room);
		assertEquals("A", filter.getStringExtra("type"));
		shadowOf(room).receiveResult(filter, Activity.RESULT_OK, new Intent().putExtra("tag", "31:abstract:null"));
		waitFor("the filtered list", () -> rows(list) == 1);
		assertEquals("Red Field", ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.itemTitle)).getText().toString());

		// That one-row filter was the last page; a filter with more rows pages again: Red Field and 30 studies.
		shadowOf(room).receiveResult(filter, Activity.RESULT_OK, new Intent().putExtra("tag", "32:landscape:null"));
		// 31 rows arrive as 24 and then 7, so the end of the one-row list before must not keep
		// page two from loading.
		waitFor("the landscapes' page 1", () -> rows(list) == 24);
		scrollToEnd(list);
		waitFor("the landscapes' page 2", () -> rows(list) == 31);
	}

	/** A room whose info can't be had on opening still opens on its artworks tab; a pull loads them once the server answers. */
	@Test
	public void roomOpenedWhileItsInfoFailsLoadsItsArtworksOnAPull() throws Exception {
		// With the server stopped the room's info request fails, yet the artworks tab must still
		// be selected. The server is then started again on the same port and stored back in server
		// before the pull.
		server.stop();
		final ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "C").putExtra("idx", "2"));
		waitFor("the artworks tab", () -> room.findViewById(R.id.tab2).isSelected());
		server = com.Seltelor.seltelor.stub.BackendServer.start(18080);
		pull((PullToRefreshListView) room.findViewById(R.id.listView));
		waitFor("Jun's artworks", () -> rows(list(room)) == 2);
	}

	/** Row views recycled from event rows: a folder row drops the event label, an artwork row shows its frame again. */
	@Test
	public void rowsRecycledFromEventRowsDropTheLabelAndShowTheFrame() throws Exception {
		final ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "C").putExtra("idx", "1"));
		final ListView list = list(room);
		final int first = list.getHeaderViewsCount();
		waitFor("Mina's artworks", () -> room.findViewById(R.id.tab2).isSelected() && rows(list) > 0);
		room.findViewById(R.id.tab3).performClick();
		waitFor("Mina's events", () -> rows(list) > 0 && "B".equals(((CollectionItemList) list.getAdapter().getItem(first)).type));
		// Two row views are built from the same event row, where the event label shows and the
		// thumbnail frame is hidden; each is later passed back to getView as the view to recycle.
		View forFolder = list.getAdapter().getView(first, null, list), forArtwork = list.getAdapter().getView(first, null, list);
		assertTrue(shown(forFolder.findViewById(R.id.eventType)));
		assertFalse(shown(forArtwork.findViewById(R.id.thumbFrame)));

		room.findViewById(R.id.tab1).performClick();
		waitFor("Mina's folders", () -> rows(list) > 0 && ((CollectionItemList) list.getAdapter().getItem(first)).isFolder);
		// Rebinding the event-built view to a folder row must hide the event label again.
		list.getAdapter().getView(first, forFolder, list);
		assertFalse(shown(forFolder.findViewById(R.id.eventType)));

		room.findViewById(R.id.tab2).performClick();
		waitFor("Mina's project and artworks again", () -> rows(list) == 4);
		// Data row 0 of this tab is a project, so the first artwork is one further; rebinding the
		// other event-built view to it must show the frame again.
		int artwork = first + 1;
		assertEquals("A", ((CollectionItemList) list.getAdapter().getItem(artwork)).type);
		list.getAdapter().getView(artwork, forArtwork, list);
		assertTrue(shown(forArtwork.findViewById(R.id.thumbFrame)));
	}

	@Test
	public void galleryRoomFollowsTheGalleryAndAnArtistOfItsArtistsTab() throws Exception {
		// Signed in as user 3; gallery 11 opens on its first tab with one current event.
		signIn("ana@example.com", "password3");
		final ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "D").putExtra("idx", "11"));
		final ListView list = list(room);
		waitFor("the current events", () -> text(room, R.id.nameText).equals("Blue Door Gallery") && rows(list) == 1);
		assertTrue(room.findViewById(R.id.gal_tab1).isSelected());
		// Following asks no confirmation, unlike unfollowing; afterwards the server's follower
		// list of the gallery holds user 3.
		room.findViewById(R.id.followButton).performClick();
		waitFor("the follow", () -> room.findViewById(R.id.followButton).isSelected());
		assertTrue(shadowOf(room).getResultIntent().getBooleanExtra("followResult", false));
		assertTrue(listed(ask("common/follower.json", "idx", "11"), 3));

		// The artists tab has 2 rows, each with its own follow button. A tap on that button in the
		// row view follows artist 1 on the server, and a tap on the row opens that artist's room.
		room.findViewById(R.id.gal_tab2).performClick();
		waitFor("the gallery's artists", () -> rows(list) == 2);
		final View minaRow = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("Mina Seo", ((TextView) minaRow.findViewById(R.id.itemInfo1)).getText().toString());
		minaRow.findViewById(R.id.followButton).performClick();
		waitFor("the artist's follow", () -> minaRow.findViewById(R.id.followButton).isSelected());
		assertTrue(listed(ask("common/follower.json", "idx", "1"), 3));
		clickRow(list, 0);
		Intent next = nextStarted(room);
		assertEquals(ArtRoomActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("C", next.getStringExtra("type"));
		assertEquals("1", next.getStringExtra("idx"));
	}

	@Test
	public void societyRoomJoinsAndItsStripSwipesToTheNextSocietyToLeave() throws Exception {
		// Signed in as user 3; society 21 opens with its members' 5 artworks and a content strip
		// of two children.
		signIn("ana@example.com", "password3");
		final ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "E").putExtra("idx", "21"));
		final ListView list = list(room);
		waitFor("the society and its members' artworks", () -> text(room, R.id.nameText).equals("Seoul Painters Circle") && rows(list) == 5);
		assertEquals(2, ((android.view.ViewGroup) room.findViewById(R.id.contentScroll)).getChildCount());
		// For societies the follow button reads join and joined; joining asks nothing, leaving
		// asks for confirmation.
		Button join = (Button) room.findViewById(R.id.followButton);
		assertEquals(room.getString(R.string.button_join), join.getText().toString());
		join.performClick();
		waitFor("the join", () -> join.isSelected());
		assertEquals(room.getString(R.string.button_joined), join.getText().toString());
		assertTrue(shadowOf(room).getResultIntent().getBooleanExtra("followResult", false));
		assertTrue(listed(ask("society/artist.json", "idx", "21"), 3));

		// A swipe of the strip to the next card shows that society and its artworks.
		layout(list);
		com.Seltelor.seltelor.common.SwipeView strip = (com.Seltelor.seltelor.common.SwipeView) room.findViewById(R.id.discoverScroll);
		// The strip's own touch listener is driven directly. A move starts the gesture, and
		// scrollTo puts the strip one card on, at width − 2 × margin (440 for a 480 width and a 20
		// margin). The looper then runs 20 ms, and the release lets the listener settle on the
		// next card.
		View.OnTouchListener finger = shadowOf(strip).getOnTouchListener();
		long t = android.os.SystemClock.uptimeMillis();
		finger.onTouch(strip, android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 250, 50, 0));
		strip.scrollTo(strip.width - 2 * strip.margin, 0);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		finger.onTouch(strip, android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 20, 50, 0));
		waitFor("the next society and its artworks", () -> text(room, R.id.nameText).equals("Lens Society") && rows(list) == 3);
		// Society 22 is now shown; leaving it needs confirm(), after which the server no longer
		// lists user 3 among its artists.
		join.performClick();
		confirm();
		waitFor("the leave", () -> !join.isSelected());
		assertFalse(shadowOf(room).getResultIntent().getBooleanExtra("followResult", true));
		assertFalse(listed(ask("society/artist.json", "idx", "22"), 3));
	}

	/** Opened on its second card (as from the Societies list), a short drag back shows the first society. */
	@Test
	public void societyRoomOpenedOnItsSecondCardDragsBackToTheFirstSociety() throws Exception {
		signIn("user@example.com", "password1");
		// Opening on idx 22 puts the strip at its second card, a scroll of width − 2 × margin,
		// which is awaited before dragging.
		final ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "E").putExtra("idx", "22"));
		final ListView list = list(room);
		waitFor("the second society and its artworks", () -> text(room, R.id.nameText).equals("Lens Society") && rows(list) == 3);
		layout(list);
		final com.Seltelor.seltelor.common.SwipeView strip = (com.Seltelor.seltelor.common.SwipeView) room.findViewById(R.id.discoverScroll);
		waitFor("the strip at the second card", () -> strip.getScrollX() == strip.width - 2 * strip.margin);

		// A finger drags the strip right by about a fifth of the screen and lets go, 20 ms between events.
		long t = android.os.SystemClock.uptimeMillis();
		// 80 pixels right in steps 100, 120, 140, 180 and a release at 180; idling the main looper
		// 20 ms after each event lets the strip's timed work run between them.
		int[] xs = {100, 120, 140, 180, 180};
		int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
		for (int i = 0; i < xs.length; i++) {
			strip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], 50, 0));
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		waitFor("the first society and its members' artworks", () -> text(room, R.id.nameText).equals("Seoul Painters Circle") && rows(list) == 5);
		// The strip ends at card 0 and the list holds the first society's members' artworks again.
		assertEquals(0, strip.lastIndex);
		assertEquals("Blue Room I", ((CollectionItemList) list.getAdapter().getItem(list.getHeaderViewsCount())).title);
	}

	@Test
	public void collectorRoomOpensOnCollectionsAndAFolderOpensItsScreen() throws Exception {
		// Not signed in; collector 4's room opens on its collections tab with one folder and no
		// follow button.
		final ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "C").putExtra("idx", "4"));
		final ListView list = list(room);
		waitFor("Leo's collections", () -> rows(list) == 1);
		assertTrue(room.findViewById(R.id.tab1).isSelected());
		assertFalse(shown(room.findViewById(R.id.followButton)));
		clickRow(list, 0);
		// A folder row opens RescapeActivity as type "F" with the folder's idx and its owner's
		// userpk.
		Intent folder = nextStarted(room);
		assertEquals(RescapeActivity.class.getName(), folder.getComponent().getClassName());
		assertEquals("F", folder.getStringExtra("type"));
		assertEquals("403", folder.getStringExtra("idx"));
		assertEquals("4", folder.getStringExtra("userpk"));
	}

	@Test
	public void viewerOpensTheRoomsItemSwipesToTheNextPageLikesAndShares() throws Exception {
		// With 32 artworks for artist 2, data row 23 is the last of page one, which the order of
		// the list makes Study 22.
		withStudies(2, 30);
		signIn("user@example.com", "password1");
		ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "C").putExtra("idx", "2"));
		final ListView list = list(room);
		waitFor("page 1", () -> rows(list) == 24);
		clickRow(list, 23);
		final ArtworkViewActivity viewer = start(ArtworkViewActivity.class, nextStarted(room));
		// The text layout shows only once the artwork's detail is in, so it is awaited together
		// with the title before the year and image are read.
		waitFor("the artwork", () -> text(viewer, R.id.titleText).equals("Study 22") && shown(viewer.findViewById(R.id.textLayout)));
		assertEquals("2016", text(viewer, R.id.infoText2));
		waitFor("the image", () -> ((android.widget.ImageView) viewer.findViewById(R.id.content_image_view)).getDrawable() != null);

		// A left swipe past the last loaded item fetches page two, so the viewer's mList grows to
		// 32 while Study 23 shows; a right swipe steps back.
		swipe(viewer, -200);
		waitFor("the next page's first artwork", () -> text(viewer, R.id.titleText).equals("Study 23") && shown(viewer.findViewById(R.id.textLayout)));
		assertEquals(32, viewer.mList.size());
		swipe(viewer, 200);
		waitFor("the previous artwork", () -> text(viewer, R.id.titleText).equals("Study 22") && shown(viewer.findViewById(R.id.textLayout)));

		final View like = viewer.findViewById(R.id.likeButton);
		like.performClick();
		waitFor("the like", () -> like.isSelected());
		// Like and unlike each change the server's like_count of artwork 1022, which is Study 22
		// (1000 + 22 in withStudies).
		assertEquals("1", ask("artwork/detail.json", "idx", "1022").getString("like_count"));
		like.performClick();
		waitFor("the unlike", () -> !like.isSelected());
		assertEquals("0", ask("artwork/detail.json", "idx", "1022").getString("like_count"));

		viewer.findViewById(R.id.shareButton).performClick();
		// Sharing opens a chooser around ACTION_SEND whose text is the title, the artwork's detail
		// address and the app's tag line.
		Intent chooser = nextStarted(viewer);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Study 22  http://127.0.0.1:18080/artwork/detail.do?idx=1022  via. Artrecape", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eventViewerStepsThroughItsStripAndGridAndAVideoOpensItsLink() throws Exception {
		signIn("user@example.com", "password1");
		// isNoSwipe opens a single item; the event's strip holds 3 thumbnails whose order, as the
		// tags below show, is the cover, artwork 107, then artwork 106.
		final ArtworkViewActivity viewer = start(ArtworkViewActivity.class, intent(ArtworkViewActivity.class).putExtra("type", "B").putExtra("idx", "204").putExtra("isNoSwipe", true));
		final android.view.ViewGroup strip = (android.view.ViewGroup) viewer.findViewById(R.id.thumbList);
		waitFor("the event's strip", () -> shown(viewer.findViewById(R.id.thumbLayout)) && strip.getChildCount() == 3);
		final View like = viewer.findViewById(R.id.likeButton);
		like.performClick();
		waitFor("the event's like", () -> like.isSelected());
		assertEquals("1", ask("event/detail.json", "idx", "204").getJSONObject("data").getString("like_count"));
		// The show button's tag holds the idx of the item on screen, or "cover" for the event's
		// cover.
		final View show = viewer.findViewById(R.id.showButton);
		strip.getChildAt(1).performClick();
		assertEquals("107", show.getTag());
		assertTrue(shown(viewer.findViewById(R.id.video_thumb)));
		// Item 107 is a video, so its thumbnail shows and starts its link; 106 has none, so the
		// thumbnail hides after the swipe.
		viewer.findViewById(R.id.video_thumb).performClick();
		assertEquals("vnd.youtube:tide107", nextStarted(viewer).getDataString());
		swipe(viewer, -200);
		assertEquals("106", show.getTag());
		assertFalse(shown(viewer.findViewById(R.id.video_thumb)));

		// The grid button shows the same 3 items in a grid; picking one and swiping moves through
		// the same order.
		viewer.findViewById(R.id.thumbButton).performClick();
		android.view.ViewGroup grid = (android.view.ViewGroup) viewer.findViewById(R.id.thumbView);
		assertEquals(3, grid.getChildCount());
		grid.getChildAt(1).performClick();
		assertEquals("107", show.getTag());
		swipe(viewer, 200);
		assertEquals("cover", show.getTag());
		swipe(viewer, -200);
		assertEquals("107", show.getTag());

		// The show button opens the item on screen as an artwork ("A", "107"), whose own video
		// thumbnail starts ACTION_VIEW of the same link.
		show.performClick();
		Intent artwork = nextStarted(viewer);
		assertEquals("A", artwork.getStringExtra("type"));
		assertEquals("107", artwork.getStringExtra("idx"));
		final ArtworkViewActivity film = start(ArtworkViewActivity.class, artwork);
		waitFor("the film", () -> text(film, R.id.titleText).equals("Tide Film") && shown(film.findViewById(R.id.video_thumb)));
		film.findViewById(R.id.video_thumb).performClick();
		Intent video = nextStarted(film);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("vnd.youtube:tide107", video.getDataString());
	}

	@Test
	public void viewerOnALandscapeScreenFitsTheImageAndATapAfterASwipeTogglesTheControls() throws Exception {
		// Switches the device to landscape before anything starts; the image's layout size must
		// then fit inside the screen both ways.
		org.robolectric.RuntimeEnvironment.setQualifiers("land");
		signIn("user@example.com", "password1");
		final ArtworkViewActivity viewer = start(ArtworkViewActivity.class, intent(ArtworkViewActivity.class).putExtra("type", "A").putExtra("idx", "101").putExtra("isNoSwipe", true));
		final android.widget.ImageView image = (android.widget.ImageView) viewer.findViewById(R.id.content_image_view);
		waitFor("the image", () -> image.getDrawable() != null && shown(image));
		android.util.DisplayMetrics screen = viewer.getResources().getDisplayMetrics();
		assertTrue(image.getLayoutParams().width <= screen.widthPixels && image.getLayoutParams().height <= screen.heightPixels);
		swipe(viewer, -200);
		// Visibility of the controls before the tap, compared after it; the wait keeps the tap
		// from counting as a second tap of the swipe, and the idle runs posted work before the
		// check.
		int controls = viewer.findViewById(R.id.objectLayout).getVisibility();
		Thread.sleep(350);
		View content = viewer.findViewById(R.id.contentLayout);
		long t = android.os.SystemClock.uptimeMillis();
		content.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 240, 150, 0));
		content.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 240, 150, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(controls != viewer.findViewById(R.id.objectLayout).getVisibility());
	}

	@Test
	public void aVideoLinkOpensInAnyBrowserWithoutTheStockOne() throws Exception {
		String link = "http://127.0.0.1:18080/video/tide107";
		// The artwork's media_src becomes an iframe around a plain http link on the local server.
		server.state().artworks.get(107).put("media_src", "<iframe src=\"" + link + "\"></iframe>");
		// A browser activity is registered for ACTION_VIEW of that link, and checkActivities(true)
		// makes Robolectric throw when a started intent resolves to nothing, so the tap must start
		// an intent this browser can take.
		android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.View";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)), browser);
		shadowOf(app()).checkActivities(true);
		signIn("user@example.com", "password1");
		final ArtworkViewActivity film = start(ArtworkViewActivity.class, intent(ArtworkViewActivity.class).putExtra("type", "A").putExtra("idx", "107").putExtra("isNoSwipe", true));
		waitFor("the film", () -> text(film, R.id.titleText).equals("Tide Film") && shown(film.findViewById(R.id.video_thumb)));
		film.findViewById(R.id.video_thumb).performClick();
		assertEquals(link, nextStarted(film).getDataString());
	}

	@Test
	public void artistInfoPanelTakesAnEmptyBirthDateAndAPictureWithoutExtension() throws Exception {
		signIn("user@example.com", "password1");
		// Artist 2's record gets an empty birth_date and a picture path with no file extension;
		// the panel must still open and leave the birth line out.
		server.state().objs.get(2).put("birth_date", "").put("picture", "/upload/user/jun");
		ArtRoomActivity artist = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "C").putExtra("idx", "2"));
		String html = openInfo(artist);
		assertEquals("Jun Park", text(artist, R.id.userTitle));
		assertTrue(html.contains("Korea") && !html.contains(artist.getString(R.string.info_artist_birth)));
	}

	@Test
	public void artworkAndEventInfoPanelsDrawTheirDetailAndOpenTheirLinks() throws Exception {
		// Not signed in; artwork 101's panel is opened and each kind of link it holds is followed
		// through the WebViewClient.
		ArtworkViewActivity viewer = start(ArtworkViewActivity.class, intent(ArtworkViewActivity.class).putExtra("type", "A").putExtra("idx", "101").putExtra("isNoSwipe", true));
		String html = openInfo(viewer);
		assertEquals("Blue Room I", text(viewer, R.id.artworkTitle));
		assertTrue(html.contains("First of the series."));
		Intent next = follow(viewer, "artist:1");
		assertEquals(ArtRoomActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("C", next.getStringExtra("type"));
		assertEquals("1", next.getStringExtra("idx"));
		// The tag link uses ~ between id and name, and the started intent carries "31:abstract".
		assertEquals("31:abstract", follow(viewer, "artworkTag:31~abstract").getStringExtra("tag"));
		next = follow(viewer, "customTag:quiet");
		assertEquals(com.Seltelor.seltelor.SearchActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("quiet", next.getStringExtra("keyword"));
		// A color link opens ArtworkListActivity with the color as the first part of a
		// colon-separated extra.
		next = follow(viewer, "color:1E3C8C");
		assertEquals(ArtworkListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("color").startsWith("1E3C8C:"));
		// Event links set isNoSwipe, so the event opens alone; that intent is then started to test
		// the event's panel.
		next = follow(viewer, "event:201");
		assertEquals(ArtworkViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("B", next.getStringExtra("type"));
		assertEquals("201", next.getStringExtra("idx"));
		assertTrue(next.getBooleanExtra("isNoSwipe", false));
		assertEquals("D", follow(viewer, "gallery:11").getStringExtra("type"));

		ArtworkViewActivity event = start(ArtworkViewActivity.class, next);
		html = openInfo(event);
		assertEquals("Blue Rooms", text(event, R.id.artworkTitle));
		assertTrue(html.contains("Paintings by Mina Seo.") && html.contains("Guided tour at 3 pm"));
		// A geo link of "lat,lng,name" becomes ACTION_VIEW of "geo:lat,lng?q=lat,lng(name)", here
		// with the event's coordinates and title.
		next = follow(event, "geo:37.5826,126.9816,Blue Rooms");
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("geo:37.5826,126.9816?q=37.5826,126.9816(Blue Rooms)", next.getDataString());
	}

	@Test
	public void artistGalleryAndSocietyInfoPanelsOpenTheirLinksAndTheOwnersSettings() throws Exception {
		signIn("user@example.com", "password1");
		// Signed in as user 1, so artist 1's room is the user's own and its settings button leads
		// to PersonalInfomationActivity.
		ArtRoomActivity artist = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "C").putExtra("idx", "1"));
		String html = openInfo(artist);
		assertEquals("Mina Seo", text(artist, R.id.userTitle));
		assertEquals("2", text(artist, R.id.followingCount));
		assertTrue(html.contains("Young Painter Prize") && html.contains("Hongik University"));
		Intent next = follow(artist, "artisttype:A");
		assertEquals(ArtistListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(R.string.title_activity_artist_list, next.getIntExtra("type", 0));
		assertTrue(next.getStringExtra("artist_type").startsWith("A:"));
		next = follow(artist, "mailto:user@example.com");
		assertEquals(Intent.ACTION_SENDTO, next.getAction());
		assertEquals("mailto:user@example.com", next.getDataString());
		next = follow(artist, "homepage:http://127.0.0.1:18080/page/mina");
		assertEquals(com.Seltelor.seltelor.WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/page/mina", next.getStringExtra("url"));
		// The followers count opens a list typed by R.string.button_followers with the artist's
		// idx as idxString.
		artist.findViewById(R.id.followers).performClick();
		next = shadowOf(artist).getNextStartedActivity();
		assertEquals(R.string.button_followers, next.getIntExtra("type", 0));
		assertEquals("1", next.getStringExtra("idxString"));
		artist.findViewById(R.id.settingButton).performClick();
		assertEquals(com.Seltelor.seltelor.contents.settings.PersonalInfomationActivity.class.getName(),
				shadowOf(artist).getNextStartedActivity().getComponent().getClassName());

		// The gallery panel shows no settings button for this user; its type link carries
		// "G:Gallery:null" and its phone link dials.
		ArtRoomActivity gallery = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "D").putExtra("idx", "11"));
		html = openInfo(gallery);
		assertEquals("Blue Door Gallery", text(gallery, R.id.userTitle));
		assertTrue(html.contains("Late opening on Fridays"));
		assertFalse(shown(gallery.findViewById(R.id.settingButton)));
		next = follow(gallery, "galleryType:G");
		assertEquals(R.string.title_activity_galleries, next.getIntExtra("type", 0));
		assertEquals("G:Gallery:null", next.getStringExtra("gallery_type"));
		next = follow(gallery, "tel:02-000-0011");
		assertEquals(Intent.ACTION_DIAL, next.getAction());
		assertEquals("tel:02-000-0011", next.getDataString());
		assertEquals("2", follow(gallery, "artist:2").getStringExtra("idx"));

		ArtRoomActivity society = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "E").putExtra("idx", "21"));
		html = openInfo(society);
		assertEquals("Seoul Painters Circle", text(society, R.id.societyTitle));
		assertTrue(html.contains("Painters meeting monthly in Seoul."));
		// The member link opens a list typed by R.string.info_society_member for society 21;
		// gallery 502 is then followed into a room that must load its own name.
		next = follow(society, "smember:21");
		assertEquals(R.string.info_society_member, next.getIntExtra("type", 0));
		assertEquals("21", next.getStringExtra("idxString"));
		assertEquals("11", follow(society, "gallery:11").getStringExtra("idx"));
		final ArtRoomActivity service = start(ArtRoomActivity.class, follow(society, "gallery:502"));
		waitFor("the service's own gallery", () -> text(service, R.id.nameText).equals("House Gallery"));
	}

	@Test
	public void folderAndProjectInfoPanelsOpenTheirOwnersEditing() throws Exception {
		signIn("user@example.com", "password1");
		// Each case is type, folder idx, title, category, like count and artwork count. Folder 403
		// belongs to user 4 and the others to user 1, which decides the userpk extra, the artist
		// link and whether settings show.
		String[][] cases = {{"F", "401", "Favourite reds", "Painting", "0", "2"}, {"G", "403", "My collection", "Collection", "1", "3"}, {"H", "402", "Blue Rooms series", "Painting", "0", "2"}};
		int[] labels = {R.string.info_folder_rescape, R.string.info_folder_multiple, R.string.info_folder_project};
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			RescapeActivity folder = start(RescapeActivity.class, intent(RescapeActivity.class).putExtra("type", c[0]).putExtra("idx", c[1]).putExtra("userpk", c[1].equals("403") ? "4" : "1"));
			String html = openInfo(folder);
			assertEquals(c[2], text(folder, R.id.artworkTitle));
			assertEquals(c[3], text(folder, R.id.artworkName));
			// The count line is text_likes_artworks filled with the like and artwork counts.
			assertEquals(folder.getString(R.string.text_likes_artworks, c[4], c[5]), text(folder, R.id.artworkCount));
			assertTrue(html.contains(folder.getString(labels[i])));
			assertEquals(c[1].equals("403") ? "4" : "1", follow(folder, c[1].equals("403") ? "artist:4" : "artist:1").getStringExtra("idx"));
			View settings = folder.findViewById(R.id.settingButton);
			assertEquals(!c[1].equals("403"), shown(settings));
			// Only folders of the signed-in owner show settings; they open EditFolderActivity in
			// edit mode with the folder's fields, isProject true just for type "H".
			if (!shown(settings)) continue;
			settings.performClick();
			Intent edit = shadowOf(folder).getNextStartedActivity();
			assertEquals(com.Seltelor.seltelor.EditFolderActivity.class.getName(), edit.getComponent().getClassName());
			assertEquals(c[2], edit.getStringExtra("title"));
			assertEquals(c[3], edit.getStringExtra("category"));
			assertEquals(c[0].equals("H"), edit.getBooleanExtra("isProject", false));
			assertEquals(c[1], edit.getStringExtra("idx"));
			assertTrue(edit.getBooleanExtra("isEditmode", false));
		}
	}

	// ---- helpers ----

	/** Taps the screen's info button and gives the HTML the info panel loads into its WebView. */
	String openInfo(final Activity a) throws Exception {
		// The panel's HTML reaches the screen's WebView through loadDataWithBaseURL once the
		// detail has arrived, so that call is awaited.
		a.findViewById(R.id.infoButton).performClick();
		final android.webkit.WebView web = (android.webkit.WebView) a.findViewById(R.id.webView);
		waitFor("the info panel", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Follows a link of the info panel as its WebView does: the panel's HTML must hold the link, and the
	 * WebView hands it to the WebViewClient with its scheme in lower case. Gives the started intent.
	 */
	static Intent follow(Activity a, String href) {
		android.webkit.WebView web = (android.webkit.WebView) a.findViewById(R.id.webView);
		// The link must appear in the panel exactly as given, quoted with single quotes.
		assertTrue(href, shadowOf(web).getLastLoadDataWithBaseURL().data.contains("href='" + href + "'"));
		int colon = href.indexOf(':');
		// Only the scheme is lower-cased, so "artworkTag:31~abstract" is handed over as
		// "artworktag:31~abstract"; the client must take it (return true) and start a screen.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href.substring(0, colon).toLowerCase() + href.substring(colon)));
		return shadowOf(a).getNextStartedActivity();
	}

	/** A finger swipe over the viewer's image, dx to the right (negative: to the left, i.e. the next item). */
	void swipe(ArtworkViewActivity viewer, int dx) throws Exception {
		Thread.sleep(350); // further apart than a double tap
		View content = viewer.findViewById(R.id.contentLayout);
		long t = android.os.SystemClock.uptimeMillis();
		// Down at (240, 300), a move by dx after 30 ms and the release there after 60 ms; idling
		// the main looper then runs whatever the gesture posted.
		content.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 240, 300, 0));
		content.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_MOVE, 240 + dx, 300, 0));
		content.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 240 + dx, 300, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Restarts the backend stand-in with the seed data plus count artworks ("Study n") of this artist. */
	void withStudies(int artist, int count) throws Exception {
		// Reads the seed file relative to the working directory. It adds artworks idx 1001 to 1000
		// + count, all tagged 32 with color 808080 and year 2016, and writes the result to a
		// temporary file.
		JSONObject data = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/backend-data.json")), StandardCharsets.UTF_8));
		for (int i = 1; i <= count; i++) {
			data.getJSONArray("artworks").put(new JSONObject().put("idx", 1000 + i).put("artist", artist).put("title_en", "Study " + i).put("title_kr", "습작 " + i)
					.put("tags", new org.json.JSONArray().put(32)).put("colors", new org.json.JSONArray().put("808080")).put("year", "2016").put("img", "/upload/artwork/s" + i + ".jpg"));
		}
		java.io.File file = java.io.File.createTempFile("backend-data", ".json");
		file.deleteOnExit();
		java.nio.file.Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// The running server is stopped and a new one started on the same port while the
		// seltelor.backend.data property points at that file; clearing it in finally limits it to
		// this start.
		server.stop();
		System.setProperty("seltelor.backend.data", file.getPath());
		try {
			server = com.Seltelor.seltelor.stub.BackendServer.start(18080);
		} finally {
			System.clearProperty("seltelor.backend.data");
		}
	}

	/** Lays the list out at its last row, as a scroll to the end does; the list then reports its last item. */
	static void scrollToEnd(ListView list) {
		// The adapter count includes header rows, so count − 1 is the very last row.
		list.setSelection(list.getAdapter().getCount() - 1);
		layout(list);
	}

	/** Lays the view out over the whole screen. */
	static void layout(View v) {
		// Takes the size from the display metrics, so a landscape qualifier changes the size used.
		int w = v.getResources().getDisplayMetrics().widthPixels, h = v.getResources().getDisplayMetrics().heightPixels;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	/** Pulls the list down from its top and lets go, as a finger does. */
	static void pull(PullToRefreshListView p) {
		p.getRefreshableView().setSelection(0);
		layout(p);
		long t = android.os.SystemClock.uptimeMillis();
		// Drags 300 pixels down from y 100 over three moves 20 ms apart and lets go at y 400.
		float[] ys = {100, 130, 400, 400};
		int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) p.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, actions[i], 200, ys[i], 0));
	}

	static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps data row i of the list as the list does (its positions count the header rows). */
	static void clickRow(ListView list, int i) {
		// The row id passed is the adapter's own id for that position.
		int position = i + list.getHeaderViewsCount();
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	static void confirm() {
		// Needs a dialog to be showing; presses the positive button of the most recent one.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Whether a list answer of the stand-in holds a row with this idx. */
	static boolean listed(JSONObject answer, int idx) throws Exception {
		// optInt gives 0 for rows with no idx, so they never match a positive idx.
		for (int i = 0; i < answer.getJSONArray("data").length(); i++) if (answer.getJSONArray("data").getJSONObject(i).optInt("idx") == idx) return true;
		return false;
	}

	/** Asks the backend stand-in as a guest would, to read its state. */
	static JSONObject ask(String path, String... form) throws Exception {
		// No cookie is sent, so the server answers as for a guest; values are not URL-encoded, so
		// callers pass plain ids.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(form[i + 1]);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole answer as one token, parsed as one
			// JSON object.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}
}
