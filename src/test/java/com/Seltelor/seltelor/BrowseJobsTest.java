/*
 * Drives the app's browsing screens against BackendServer. Each test seeds or edits
 * server.state(), starts an activity and waits for rows to load through the main looper. It then
 * taps, pulls, scrolls or filters, and checks both the views and the requests recorded in
 * server.calls. The helpers act as a device would: they lay out the decor view at 480x800 so list
 * children exist, dispatch touch events for pull-to-refresh, and pass results by hand between the
 * list screens, FilterActivity and FilterSubActivity. The sub-screen flow depends on call order:
 * openSub stores lastSubIntent, and backToFilter reuses it.
 */
package com.Seltelor.seltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Seltelor.seltelor.common.SwipeView;
import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.Seltelor.seltelor.contents.ArtistListActivity;
import com.Seltelor.seltelor.contents.ArtworkListActivity;
import com.Seltelor.seltelor.contents.EventListActivity;
import com.Seltelor.seltelor.contents.QRRescapeActivity;
import com.Seltelor.seltelor.contents.newsfeed.NewsFeedActivity;
import com.Seltelor.seltelor.contents.ArtworkViewActivity;
import com.Seltelor.seltelor.contents.CollectionItemList;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import java.time.Duration;

/** Jobs of browsing: discover, side menu, search, artworks, events, artists/galleries/societies. */
public class BrowseJobsTest extends AppTestBase {

	// ---- helpers ----

	/** Hands a finished filter screen's result back to the list screen that asked for it. */
	void filtered(Activity list, Intent toFilter, FilterActivity filter) {
		// Clicking the right button sets the filter's result. That result code and intent are then
		// delivered to the list with the same request intent, so Robolectric can match the result
		// to the request that started the filter.
		filter.findViewById(R.id.rightButton).performClick();
		shadowOf(list).receiveResult(toFilter, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
	}

	ListView list(Activity activity) {
		// The id names the pull-to-refresh wrapper; the ListView inside it holds the adapter and
		// the header rows.
		return ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
	}

	/** Waits until the list shows at least n rows of data, then lays it out as a screen would. */
	void waitRows(final Activity activity, final int n) throws Exception {
		// The layout pass comes after the wait, so row() and tapRow() find child views for the
		// loaded rows.
		waitFor(n + " rows", () -> rows(list(activity)) >= n);
		layout(activity);
	}

	/** The data item at a data position (after the header rows). */
	static CollectionItemList item(ListView list, int dataPosition) {
		// Adapter positions include header rows: with one header, data position 0 reads adapter
		// item 1.
		return (CollectionItemList) list.getAdapter().getItem(dataPosition + list.getHeaderViewsCount());
	}

	static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Under Robolectric, list children exist only after an explicit measure and layout pass;
		// the fixed 480x800 size gives the list a screen-sized area to fill.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** The row view at a data position (after the list's header rows), laid out. */
	View row(Activity activity, int dataPosition) {
		ListView list = list(activity);
		int position = dataPosition + list.getHeaderViewsCount();
		// setSelection brings the row into view. After layout, its child index is its position
		// minus the first visible position; for example, position 30 with first visible 25 gives
		// child 5.
		list.setSelection(position);
		layout(activity);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	void tapRow(Activity activity, int dataPosition) {
		ListView list = list(activity);
		View row = row(activity, dataPosition);
		int position = dataPosition + list.getHeaderViewsCount();
		// Passes the adapter position (data position plus headers) and that position's id, as a
		// real tap on the row would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** A finger dragged down the list (below any carousel) while it shows its top, past the refresh threshold. */
	void pull(Activity activity) {
		PullToRefreshListView view = (PullToRefreshListView) activity.findViewById(R.id.listView);
		// Scrolls to the top first, since the drag must start while the list shows its first row.
		list(activity).setSelection(0);
		layout(activity);
		long t = SystemClock.uptimeMillis();
		// Starting at half the view's height keeps the drag below a carousel header. The step is
		// 60 dp in pixels, so 120 px at density 2.
		float y = view.getHeight() / 2, step = 60 * activity.getResources().getDisplayMetrics().density;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= 4; i++) {
			// Sends four moves 20 ms apart, each half a step lower, so the finger ends two steps
			// (120 dp) below where it started; the up event releases it at that distance.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10, y + i * step / 2, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y + 2 * step, 0));
	}

	/** Shows the list's last row, as a finger scrolling down would. */
	void scrollToEnd(Activity activity) {
		ListView list = list(activity);
		// Selects the last adapter entry, footers included, the way reaching the end of the list
		// would; the paging tests rely on this to load the next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		layout(activity);
	}

	/** Taps a row of a filter screen's plain list (FilterActivity, FilterSubActivity). */
	static void tapFilterRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		layout(activity);
		// A filter list has no header rows, so the position serves as both the adapter position
		// and the id passed to the click.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** In FilterActivity, taps a category row and gives the sub screen it opened, started with its intent. */
	FilterSubActivity openSub(FilterActivity filter, int row, String subType) throws Exception {
		tapFilterRow(filter, row);
		Intent toSub = nextStarted(filter);
		// The subType extra shows which category row was tapped; if the wrong row was hit, the
		// test fails here.
		assertEquals(subType, toSub.getStringExtra("subType"));
		// Kept so that backToFilter can return the result against the same request intent.
		lastSubIntent = toSub;
		return start(FilterSubActivity.class, toSub);
	}

	Intent lastSubIntent;

	/** Hands the sub screen's result back to FilterActivity, as Android does when it finishes. */
	void backToFilter(FilterActivity filter, FilterSubActivity sub) {
		// The sub screen must already have finished itself, so its result is final.
		assertTrue(sub.isFinishing());
		shadowOf(filter).receiveResult(lastSubIntent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
	}

	/** Adds a copy of a seeded row under a new idx, with one field changed, to the backend's state. */
	JSONObject add(Map<Integer, JSONObject> rows, int from, int idx, String key, String value) throws Exception {
		// The JSON round-trip deep-copies the seeded row, leaving it unchanged. The copy drops
		// email and is returned, so callers can change more fields, such as start_date.
		JSONObject row = new JSONObject(rows.get(from).toString()).put("idx", idx).put(key, value);
		row.remove("email");
		rows.put(idx, row);
		return row;
	}

	/** The calls the backend got on a path, as "path {fields}". */
	List<String> calls(String path) {
		List<String> found = new ArrayList<String>();
		// Iterates while holding the list's own lock, so a call recorded in the meantime does not
		// disturb the loop.
		synchronized (server.calls) {
			for (String c : server.calls) {
				// Matching the path plus a space keeps one path from matching a longer path that
				// begins with it.
				if (c.startsWith(path + " ")) {
					found.add(c);
				}
			}
		}
		return found;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// ---- discover ----

	@Test
	public void discoverFillsCarouselAndListRefreshesAndOpensViewerAndRoom() throws Exception {
		DiscoverActivity discover = start(DiscoverActivity.class, intent(DiscoverActivity.class).putExtra("discover", "list"));
		waitRows(discover, 3);
		// Current and upcoming events: 201, 202, 204, 205 (203 is past).
		assertEquals(4, rows(list(discover)));
		FrameLayout cards = (FrameLayout) discover.findViewById(R.id.contentScroll);
		// The carousel holds one card per listed event, and the swipe view pages over the same
		// four cards.
		assertEquals(4, cards.getChildCount());
		// The carousel's swipe view was found: it pages over the cards.
		assertEquals(4, ((SwipeView) discover.findViewById(R.id.discoverScroll)).viewList.length);

		// A card opens the viewer on the carousel's list at that card.
		View card = cards.getChildAt(0);
		String cardTitle = text(card, R.id.itemTitle);
		card.findViewById(R.id.discoverButton).performClick();
		Intent viewer = nextStarted(discover);
		assertEquals(ArtworkViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("B", viewer.getStringExtra("type"));
		int index = viewer.getIntExtra("index", -1);
		// The viewer receives the whole list and an index; the card's title found at that index
		// shows that the list and the index agree.
		CollectionItemList shown = ((ArrayList<CollectionItemList>) viewer.getSerializableExtra("mList")).get(index);
		assertEquals(cardTitle, shown.title);
		assertEquals(shown.idx, viewer.getStringExtra("idx"));

		// A row opens the viewer on the list at that row.
		tapRow(discover, 1);
		viewer = nextStarted(discover);
		assertEquals(1, viewer.getIntExtra("index", -1));
		CollectionItemList item = ((ArrayList<CollectionItemList>) viewer.getSerializableExtra("mList")).get(1);
		assertEquals(item.idx, viewer.getStringExtra("idx"));

		// The creator's name on a row opens the creator's art room.
		row(discover, 0).findViewById(R.id.nameTag).performClick();
		Intent room = nextStarted(discover);
		assertEquals(ArtRoomActivity.class.getName(), room.getComponent().getClassName());
		// The room's idx must be a creator that exists in the server's objs.
		assertNotNull(server.state().objs.get(Integer.parseInt(room.getStringExtra("idx"))));

		// Pull to refresh reloads: an event added on the server shows up.
		JSONObject extra = new JSONObject(server.state().events.get(201).toString()).put("idx", 290).put("title_en", "Late Event");
		server.state().events.put(290, extra);
		pull(discover);
		waitRows(discover, 5);
		assertEquals(5, cards.getChildCount());
	}

	/** An event whose start date is empty is listed, with its place in the dates' line. */
	@Test
	public void discoverListsAnEventWithoutAStartDate() throws Exception {
		// The start date is set to an empty string rather than removed; the row's text1 is
		// expected to carry the copied event's place.
		add(server.state().events, 201, 290, "title_en", "Open Ended").put("start_date", "");
		DiscoverActivity discover = start(DiscoverActivity.class, intent(DiscoverActivity.class).putExtra("discover", "list"));
		waitRows(discover, 5);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			shown.add(item(list(discover), i).title + ": " + item(list(discover), i).text1);
		}
		assertTrue(shown.toString(), shown.contains("Open Ended: Blue Door Gallery Seoul"));
	}

	/** A pull while the first load is still running sends no second request. */
	@Test
	public void discoverPullDuringTheFirstLoadWaitsForIt() throws Exception {
		DiscoverActivity discover;
		// The pull and the call count both happen while this thread holds the lock on
		// server.state(); the rows are awaited only after the lock is released.
		synchronized (server.state()) {
			discover = start(DiscoverActivity.class, intent(DiscoverActivity.class).putExtra("discover", "list"));
			pull(discover);
			// The 300 ms sleep gives a second request time to be recorded, if one were sent.
			Thread.sleep(300);
			assertEquals(1, calls("discover/list.json").size());
		}
		waitRows(discover, 4);
	}

	/** Discover's first row, bound again with its own view (as a data change does), keeps a single shadow. */
	@Test
	public void discoverFirstRowBoundAgainKeepsOneShadow() throws Exception {
		DiscoverActivity discover = start(DiscoverActivity.class, intent(DiscoverActivity.class).putExtra("discover", "list"));
		waitRows(discover, 1);
		ListView list = list(discover);
		// A null convertView makes a fresh row. Passing that same row back rebinds it, as a data
		// change would, and the count below then finds exactly one child tagged "shadow".
		ViewGroup row = (ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		list.getAdapter().getView(list.getHeaderViewsCount(), row, list);
		int shadows = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			shadows += "shadow".equals(row.getChildAt(i).getTag()) ? 1 : 0;
		}
		assertEquals(1, shadows);
	}

	/** An event's creator name opens an artist's room (C) when an artist made it, a gallery's (D) otherwise. */
	@Test
	public void eventCreatorNameOpensTheRoomOfItsKind() throws Exception {
		DiscoverActivity discover = start(DiscoverActivity.class, intent(DiscoverActivity.class).putExtra("discover", "list"));
		waitRows(discover, 4);
		// Rows: Wood Workshop (205) by the artist Jun Park (2), Blue Rooms (201) by Blue Door Gallery (11).
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			// Only events 205 (made by an artist) and 201 (made by a gallery) are tapped, both in
			// the list rows and in the carousel cards. Each must open room type C for the artist
			// and D for the gallery.
			if (item(list(discover), i).idx.matches("205|201")) {
				row(discover, i).findViewById(R.id.nameTag).performClick();
				Intent room = nextStarted(discover);
				opened.add(item(list(discover), i).idx + " " + room.getStringExtra("type") + " " + room.getStringExtra("idx"));
			}
		}
		// The carousel's cards, which DiscoverActivity binds itself.
		FrameLayout cards = (FrameLayout) discover.findViewById(R.id.contentScroll);
		for (int i = 0; i < cards.getChildCount(); i++) {
			if (text(cards.getChildAt(i), R.id.itemTitle).matches("Wood Workshop|Blue Rooms")) {
				cards.getChildAt(i).findViewById(R.id.nameTag).performClick();
				Intent room = nextStarted(discover);
				opened.add(text(cards.getChildAt(i), R.id.itemTitle) + " " + room.getStringExtra("type") + " " + room.getStringExtra("idx"));
			}
		}
		// Sorting removes any dependence on the order in which rows and cards appear.
		java.util.Collections.sort(opened);
		assertEquals("[201 D 11, 205 C 2, Blue Rooms D 11, Wood Workshop C 2]", opened.toString());
	}

	/** Signed in, artwork and event rows hold no follow button; artist rows still follow. */
	@Test
	public void followButtonOnlyOnArtistGallerySocietyRows() throws Exception {
		signIn("user@example.com", "password1");
		ArtworkListActivity artworks = start(ArtworkListActivity.class, intent(ArtworkListActivity.class));
		waitRows(artworks, 1);
		// The result must be null, not merely hidden: these row layouts hold no follow button at
		// all.
		assertNull(row(artworks, 0).findViewById(R.id.followButton));
		DiscoverActivity discover = start(DiscoverActivity.class, intent(DiscoverActivity.class).putExtra("discover", "list"));
		waitRows(discover, 1);
		assertNull(row(discover, 0).findViewById(R.id.followButton));
		ArtistListActivity artists = start(ArtistListActivity.class, list(R.string.title_activity_artist_list));
		waitRows(artists, 4);
		// Artist data position 3 is idx 4. Following it without a confirmation adds "1>4" to the
		// server's follows.
		follow(artists, 3, false);
		assertTrue(server.state().follows.contains("1>4"));
	}

	/** An event without dates shows its place (info6) on its card: the Korean field only on a Korean locale. */
	@Test
	@Config(qualifiers = "ko-rKR")
	public void discoverCardShowsKoreanPlaceOnKoreanLocale() throws Exception {
		// With start_date removed, the card's itemInfo2 shows the event's place instead of its
		// dates.
		server.state().events.get(201).remove("start_date");
		DiscoverActivity discover = start(DiscoverActivity.class, intent(DiscoverActivity.class).putExtra("discover", "list"));
		waitRows(discover, 4);
		FrameLayout cards = (FrameLayout) discover.findViewById(R.id.contentScroll);
		List<String> places = new ArrayList<String>();
		for (int i = 0; i < cards.getChildCount(); i++) {
			places.add(text(cards.getChildAt(i), R.id.itemInfo2));
		}
		// Under the ko-rKR qualifier, the Korean place field must be shown and the English one
		// must not.
		assertTrue(places.toString(), places.contains("블루도어 갤러리 서울"));
		assertFalse(places.toString(), places.contains("Blue Door Gallery Seoul"));
	}

	// ---- side menu ----

	/** The screens that have the side menu, with the extras their callers pass. */
	Intent[] menuScreens() {
		// Each intent carries the extras its callers pass, so every screen sets itself up as
		// usual.
		return new Intent[] {
				intent(DiscoverActivity.class).putExtra("discover", "list"),
				intent(SimpleListActivity.class).putExtra("title", R.string.menu_terms).putExtra("type", "terms"),
				intent(AboutActivity.class),
				intent(ArtistListActivity.class).putExtra("type", R.string.title_activity_galleries),
				intent(ArtworkListActivity.class),
				intent(EventListActivity.class),
				intent(NewsFeedActivity.class)};
	}

	/** Opens the screen and its menu with the menu button, and gives the menu. */
	MenuView openMenu(Intent screen) throws Exception {
		// The class is loaded from the intent's component. Some screens open the menu from
		// menuButton, others from leftButton.
		Activity activity = start((Class<Activity>) Class.forName(screen.getComponent().getClassName()), screen);
		View button = activity.findViewById(R.id.menuButton);
		(button != null ? button : activity.findViewById(R.id.leftButton)).performClick();
		// The menu is found by a depth-first search of the decor view.
		return find((ViewGroup) activity.getWindow().getDecorView(), MenuView.class);
	}

	static <T extends View> List<T> findAll(View view, Class<T> type, List<T> into) {
		if (type.isInstance(view)) {
			into.add(type.cast(view));
		}
		// Visits views in pre-order and recurses only into ViewGroups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			findAll(((ViewGroup) view).getChildAt(i), type, into);
		}
		return into;
	}

	static <T extends View> T find(ViewGroup parent, Class<T> type) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps a menu entry and gives "Screen extra" of what it started. */
	String tap(MenuView menu, int id, String extra) throws Exception {
		// Both the entry and its parent must be VISIBLE, since the guest menu hides whole parent
		// layouts.
		assertTrue(shown(menu.findViewById(id)) && shown((View) menu.findViewById(id).getParent()));
		menu.findViewById(id).performClick();
		Intent next = nextStarted(menu.currentActivity);
		// The extra "x" is never set, so screens started without extras report null.
		Object value = next.getExtras() == null ? null : next.getExtras().get(extra);
		// Keeps only the part after the last dot, so ".contents.ArtRoomActivity" becomes
		// "ArtRoomActivity".
		return next.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + value;
	}

	@Test
	public void sideMenuEntriesOpenTheirScreensSignedIn() throws Exception {
		signIn("user@example.com", "password1");
		for (Intent screen : menuScreens()) {
			MenuView menu = openMenu(screen);
			assertEquals("Mina Seo", ((TextView) menu.findViewById(R.id.user)).getText().toString());
			assertEquals("SearchActivity null", tap(menu, R.id.search, "x"));
			// The user's name entry opens the user's own room, with type C.
			assertEquals("ArtRoomActivity C", tap(menu, R.id.user, "type"));
			assertEquals("QRRescapeActivity null", tap(menu, R.id.qr, "x"));
			assertEquals("NewsFeedActivity null", tap(menu, R.id.news, "x"));
			assertEquals("DiscoverActivity list", tap(menu, R.id.discover, "discover"));
			assertEquals("DiscoverActivity pick", tap(menu, R.id.pick, "discover"));
			assertEquals("EventListActivity null", tap(menu, R.id.events, "x"));
			assertEquals("ArtistListActivity " + R.string.title_activity_galleries, tap(menu, R.id.galleries, "type"));
			assertEquals("ArtistListActivity " + R.string.title_activity_artist_list, tap(menu, R.id.artists, "type"));
			assertEquals("ArtworkListActivity null", tap(menu, R.id.artworks, "x"));
			assertEquals("ArtistListActivity " + R.string.title_activity_societies, tap(menu, R.id.societies, "type"));
			assertEquals("SimpleListActivity setting", tap(menu, R.id.setting, "type"));
			assertEquals("SimpleListActivity terms", tap(menu, R.id.terms, "type"));
			assertEquals("SimpleListActivity help", tap(menu, R.id.help, "type"));
			assertEquals("AboutActivity null", tap(menu, R.id.about, "x"));
		}
	}

	@Test
	public void sideMenuForAGuestHidesQrNewsSettingsAndSignsIn() throws Exception {
		Intent[] screens = menuScreens();
		// The last screen, NewsFeedActivity, is left out of the guest run.
		for (int i = 0; i < screens.length - 1; i++) {
			MenuView menu = openMenu(screens[i]);
			assertFalse(shown(menu.findViewById(R.id.qrLayout)));
			assertFalse(shown(menu.findViewById(R.id.newsLayout)));
			assertFalse(shown(menu.findViewById(R.id.settingLayout)));
			assertFalse(shown(menu.findViewById(R.id.userLayout)));
			// For a guest, the sign entry opens LoginActivity with showSNS set to true.
			assertEquals("LoginActivity true", tap(menu, R.id.sign, "showSNS"));
			assertEquals("ArtworkListActivity null", tap(menu, R.id.artworks, "x"));
			assertEquals("SimpleListActivity help", tap(menu, R.id.help, "type"));
		}
	}

	// ---- search ----

	/** SearchActivity instrumented, so its System.currentTimeMillis() reads the looper's clock, as on a device. */
	@Test
	@Config(instrumentedPackages = "com.Seltelor.seltelor.SearchActivity")
	public void searchListsEachTypeWithPagingAndOpensViewerOrRoom() throws Exception {
		// The 26 matching artworks fill the first page of 24. One match of each other type is
		// added, so page 2 holds the rest.
		for (int i = 0; i < 26; i++) {
			add(server.state().artworks, 101, 1000 + i, "title_en", "Zephyr " + i);
		}
		add(server.state().events, 201, 1100, "title_en", "Zephyr Nights");
		add(server.state().objs, 2, 1101, "name_en", "Zephyr Kim");
		add(server.state().objs, 11, 1102, "name_en", "Zephyr Hall");
		add(server.state().societies, 22, 1103, "title_en", "Zephyr Club");
		// The copied society starts with an empty member set.
		server.state().members.put(1103, new java.util.HashSet<Integer>());

		SearchActivity search = start(SearchActivity.class, intent(SearchActivity.class));
		// One character sends nothing.
		type(search, R.id.searchField, "Z");
		// idleFor moves the looper clock 2.5 s forward, so any pending check runs. The sleep gives
		// a request time to reach the server.
		shadowOf(search.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Thread.sleep(300);
		assertEquals(0, calls("common/search.json").size());

		type(search, R.id.searchField, "Zephyr");
		shadowOf(search.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Page 1 gives 24 rows. Scrolling to the end loads page 2: 2 more artworks plus the event,
		// artist, gallery and society make 30.
		waitRows(search, 24);
		assertEquals(24, rows(list(search)));
		assertTrue(calls("common/search.json").get(0).contains("keyword=Zephyr"));
		scrollToEnd(search);
		waitRows(search, 30);
		assertEquals(30, rows(list(search)));
		assertTrue(calls("common/search.json").get(1).contains("pageindex=2"));

		String[] expected = {"ArtworkViewActivity A 1000", "ArtworkViewActivity B 1100", "ArtRoomActivity C 1101", "ArtRoomActivity D 1102", "ArtRoomActivity E 1103"};
		// Data positions 0–25 are the artworks; 26 to 29 are the event, artist, gallery and
		// society, in the order the server returns them.
		int[] positions = {0, 26, 27, 28, 29};
		for (int i = 0; i < positions.length; i++) {
			tapRow(search, positions[i]);
			Intent next = nextStarted(search);
			assertEquals(expected[i], next.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + next.getStringExtra("type") + " " + next.getStringExtra("idx"));
		}
	}

	/** A search that finds nothing shows the no-result text in the list's place. */
	@Test
	@Config(instrumentedPackages = "com.Seltelor.seltelor.SearchActivity")
	public void searchWithoutResultsShowsTheNoResultText() throws Exception {
		SearchActivity search = start(SearchActivity.class, intent(SearchActivity.class));
		type(search, R.id.searchField, "Qxzv");
		shadowOf(search.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Waits for exactly one request and a visible empty view, then checks the empty view's
		// text.
		waitFor("the no-result text", () -> calls("common/search.json").size() == 1 && list(search).getEmptyView() != null && list(search).getEmptyView().isShown());
		assertEquals(search.getString(R.string.no_item_message_result), ((TextView) list(search).getEmptyView()).getText().toString());
	}

	/** A keyword cleared within two seconds is not searched. */
	@Test
	@Config(instrumentedPackages = "com.Seltelor.seltelor.SearchActivity")
	public void searchSkipsAKeywordClearedBeforeItsCheck() throws Exception {
		SearchActivity search = start(SearchActivity.class, intent(SearchActivity.class));
		type(search, R.id.searchField, "Blue");
		// The field is cleared 1 s after typing, before the 2 s check. Idling another 2.5 s lets
		// the check run and find the field empty.
		shadowOf(search.getMainLooper()).idleFor(Duration.ofMillis(1000));
		type(search, R.id.searchField, "");
		shadowOf(search.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Thread.sleep(300);
		assertEquals(0, calls("common/search.json").size());
	}

	/** A check that runs late still searches. */
	@Test
	@Config(instrumentedPackages = "com.Seltelor.seltelor.SearchActivity")
	public void searchRunsWhenItsCheckIsLate() throws Exception {
		SearchActivity search = start(SearchActivity.class, intent(SearchActivity.class));
		type(search, R.id.searchField, "Blue");
		// The main thread was busy: the check runs 100 ms late.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
		shadowOf(search.getMainLooper()).idle();
		waitRows(search, 2);
		assertTrue(calls("common/search.json").get(0).contains("keyword=Blue"));
	}

	/** While the search that typing started runs, a pull starts no second one. */
	@Test
	@Config(instrumentedPackages = "com.Seltelor.seltelor.SearchActivity")
	public void searchPullWhileTheTypedSearchRunsWaitsForIt() throws Exception {
		SearchActivity search = start(SearchActivity.class, intent(SearchActivity.class));
		// Same lock pattern as the discover pull test: the typed search cannot finish before the
		// pull and the count.
		synchronized (server.state()) {
			type(search, R.id.searchField, "Blue");
			shadowOf(search.getMainLooper()).idleFor(Duration.ofMillis(2000));
			waitFor("the search", () -> calls("common/search.json").size() == 1);
			pull(search);
			Thread.sleep(300);
			assertEquals(1, calls("common/search.json").size());
		}
		waitRows(search, 2);
	}

	/** Opened with a keyword (a tag link), the search is sent once, for page 1. */
	@Test
	@Config(instrumentedPackages = "com.Seltelor.seltelor.SearchActivity")
	public void searchOpenedWithAKeywordSearchesOnceFromPageOne() throws Exception {
		SearchActivity search = start(SearchActivity.class, intent(SearchActivity.class).putExtra("keyword", "Blue"));
		waitRows(search, 2);
		// Idling 2.5 s after the rows load would let a second search run, if typing the keyword
		// into the field had scheduled one.
		shadowOf(search.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Thread.sleep(300);
		assertEquals(1, calls("common/search.json").size());
		assertTrue(calls("common/search.json").get(0).contains("pageindex=1"));
	}

	// ---- artworks ----

	@Test
	public void artworksPageRefreshFilterByTagAndColourAndOpenViewer() throws Exception {
		// The 26 copies plus the seeded artworks give 24 rows on page 1 and 34 once page 2 loads.
		for (int i = 0; i < 26; i++) {
			add(server.state().artworks, 103, 1000 + i, "title_en", "Study " + i);
		}
		ArtworkListActivity artworks = start(ArtworkListActivity.class, intent(ArtworkListActivity.class));
		waitRows(artworks, 24);
		assertEquals(24, rows(list(artworks)));
		assertEquals("Blue Room I", text(row(artworks, 0), R.id.itemTitle));
		scrollToEnd(artworks);
		waitRows(artworks, 34);

		// Pull to refresh: page 1 again, as the server has it now, and paging again after it.
		server.state().artworks.get(101).put("title_en", "Blue Room One");
		pull(artworks);
		waitFor("the refreshed first page", () -> "Blue Room One".equals(item(list(artworks), 0).title));
		assertEquals(24, rows(list(artworks)));
		scrollToEnd(artworks);
		waitRows(artworks, 34);

		// Filter: tag "abstract" from artwork/tag.json, then a colour from the picker.
		artworks.findViewById(R.id.filterButton).performClick();
		Intent toFilter = nextStarted(artworks);
		FilterActivity filter = start(FilterActivity.class, toFilter);
		FilterSubActivity tags = openSub(filter, 0, "tag");
		// The tag screen lists six rows. Row 1 is tag 31, kept in the filter's intent as
		// "31:abstract:null".
		waitFor("tags", () -> rows((ListView) tags.findViewById(R.id.listView)) == 6);
		tapFilterRow(tags, 1);
		backToFilter(filter, tags);
		assertEquals("31:abstract:null", filter.getIntent().getStringExtra("tag"));

		FilterSubActivity colours = openSub(filter, 1, "color");
		tapFilterRow(colours, 1);
		android.app.AlertDialog picker = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		List<android.widget.SeekBar> bars = findAll(picker.getWindow().getDecorView(), android.widget.SeekBar.class, new ArrayList<android.widget.SeekBar>());
		// The three seek bars are set to 224, 79 and 55. The colour sent is the part of the
		// "color" extra before its first colon.
		bars.get(0).setProgress(224);
		bars.get(1).setProgress(79);
		bars.get(2).setProgress(55);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(colours.getMainLooper()).idle();
		colours.findViewById(R.id.done_button).performClick();
		backToFilter(filter, colours);
		String colour = filter.getIntent().getStringExtra("color").split(":")[0];

		filtered(artworks, toFilter, filter);
		waitFor("the filtered list", () -> rows(list(artworks)) == 2);
		String sent = calls("artwork/list.json").get(calls("artwork/list.json").size() - 1);
		// A filtered load starts again from index 1 and carries both tag and colour.
		assertTrue(sent, sent.contains("tag=31") && sent.contains("color=" + colour) && sent.contains("index=1"));
		assertEquals("Blue Room II", text(row(artworks, 1), R.id.itemTitle));

		tapRow(artworks, 1);
		Intent viewer = nextStarted(artworks);
		assertEquals(ArtworkViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("A 102 1", viewer.getStringExtra("type") + " " + viewer.getStringExtra("idx") + " " + viewer.getIntExtra("index", -1));
		// The viewer also receives the filter parameters in paramDict.
		assertEquals("31", viewer.getBundleExtra("paramDict").getString("tag"));
	}

	// ---- events ----

	@Test
	public void eventsPageByPeriodFilterAndOpenAnEvent() throws Exception {
		for (int i = 0; i < 26; i++) {
			add(server.state().events, 204, 1000 + i, "title_en", "Screening " + i);
		}
		EventListActivity events = start(EventListActivity.class, intent(EventListActivity.class));
		// Current events: 201, 204 and the 26 copies of 204.
		waitRows(events, 24);
		assertEquals(24, rows(list(events)));
		// The first request asks for the Current period.
		assertTrue(calls("event/list.json").get(0).contains("period=Current"));
		scrollToEnd(events);
		// 28 rows: the two seeded current events plus the 26 copies of 204.
		waitRows(events, 28);
		assertTrue(calls("event/list.json").get(1).contains("pageindex=2"));

		// Filter: upcoming events in region A (202; 205 is in region B).
		events.findViewById(R.id.filterButton).performClick();
		Intent toFilter = nextStarted(events);
		// The event list opens the filter with type B.
		assertEquals("B", toFilter.getStringExtra("type"));
		FilterActivity filter = start(FilterActivity.class, toFilter);
		// Category row 1 is period and row 2 is region. In each sub list, row 1 picks Upcoming and
		// A respectively.
		FilterSubActivity periods = openSub(filter, 1, "period");
		tapFilterRow(periods, 1);
		backToFilter(filter, periods);
		FilterSubActivity regions = openSub(filter, 2, "region");
		tapFilterRow(regions, 1);
		backToFilter(filter, regions);
		filtered(events, toFilter, filter);
		waitFor("the filtered list", () -> rows(list(events)) == 1);
		String sent = calls("event/list.json").get(calls("event/list.json").size() - 1);
		// The filtered load restarts at page 1.
		assertTrue(sent, sent.contains("period=Upcoming") && sent.contains("region=A") && sent.contains("pageindex=1"));
		layout(events);
		assertEquals("Drawing Night", text(row(events, 0), R.id.itemTitle));

		tapRow(events, 0);
		Intent viewer = nextStarted(events);
		assertEquals(ArtworkViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("B 202 0", viewer.getStringExtra("type") + " " + viewer.getStringExtra("idx") + " " + viewer.getIntExtra("index", -1));
	}

	// ---- artists, galleries, societies, members, followers, following ----

	Intent list(int type) {
		return intent(ArtistListActivity.class).putExtra("type", type);
	}

	/** Taps a row's follow (or join) button and waits until the button shows the new state. */
	void follow(final ArtistListActivity activity, int dataPosition, boolean confirm) throws Exception {
		final View button = row(activity, dataPosition).findViewById(R.id.followButton);
		// isSelected stands for the followed or joined state. With confirm set, the positive
		// button of the latest dialog is pressed, which unfollowing and leaving need.
		final boolean was = button.isSelected();
		assertTrue(shown(button));
		button.performClick();
		if (confirm) {
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Waits on the button itself, so the view's update is checked; callers check the server
		// state afterwards.
		waitFor("the follow button to change", () -> button.isSelected() != was);
	}

	@Test
	public void galleriesPageWithAdsOpenAnAdAndFollowAndUnfollow() throws Exception {
		signIn("user@example.com", "password1");
		for (int i = 0; i < 25; i++) {
			add(server.state().objs, 12, 1000 + i, "name_en", "Gallery " + i);
		}
		ArtistListActivity galleries = start(ArtistListActivity.class, list(R.string.title_activity_galleries));
		waitRows(galleries, 25);
		// 24 galleries (the three seeded ones first) and an ad at row 20.
		assertEquals(25, rows(list(galleries)));
		assertEquals("Ad", item(list(galleries), 20).type);
		assertEquals("Gallery 17", item(list(galleries), 21).username);
		scrollToEnd(galleries);
		waitRows(galleries, 28);
		// The gallery list pages with "pageIndex", unlike the "pageindex" used by search and
		// events.
		assertTrue(calls("gallery/list.json").get(1).contains("pageIndex=2"));

		View ad = row(galleries, 20).findViewById(R.id.ad_layout);
		assertTrue(shown(ad));
		ad.performClick();
		Intent web = nextStarted(galleries);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("direct", web.getStringExtra("type"));
		// The ad's url is the row item's text2, opened with type "direct".
		assertEquals(item(list(galleries), 20).text2, web.getStringExtra("url"));
		assertTrue(web.getStringExtra("url").startsWith("http://127.0.0.1:18080/page/ad-"));

		// Harbor Space (12), second row: follow, then unfollow after the confirmation.
		assertEquals("12", item(list(galleries), 1).idx);
		follow(galleries, 1, false);
		assertTrue(server.state().follows.contains("1>12"));
		// The second tap unfollows only once the confirmation's positive button is pressed.
		follow(galleries, 1, true);
		assertFalse(server.state().follows.contains("1>12"));
	}

	/** A gallery of a type that the app has no name for still lists, with the type names it has. */
	@Test
	public void galleryOfAnUnnamedTypeStillLists() throws Exception {
		// The copied gallery has types A and P. Only A shows in text2, as "Art gallery".
		add(server.state().objs, 12, 1001, "name_en", "Yard Space").put("types", new org.json.JSONArray().put("A").put("P"));
		ArtistListActivity galleries = start(ArtistListActivity.class, list(R.string.title_activity_galleries));
		waitRows(galleries, 4);
		assertEquals("Yard Space", item(list(galleries), 3).username);
		assertEquals("Art gallery", item(list(galleries), 3).text2);
	}

	@Test
	public void artistsFilterByTypeFollowAndBackFromTheRoom() throws Exception {
		signIn("user@example.com", "password1");
		ArtistListActivity artists = start(ArtistListActivity.class, list(R.string.title_activity_artist_list));
		waitRows(artists, 4);
		// Leo Marr (4), not followed yet; the user's own row has no button.
		assertFalse(shown(row(artists, 0).findViewById(R.id.followButton)));
		assertEquals("Leo Marr", item(list(artists), 3).username);
		follow(artists, 3, false);
		assertTrue(server.state().follows.contains("1>4"));

		artists.findViewById(R.id.filterButton).performClick();
		Intent toFilter = nextStarted(artists);
		FilterActivity filter = start(FilterActivity.class, toFilter);
		FilterSubActivity types = openSub(filter, 0, "artist_type");
		tapFilterRow(types, 1);
		backToFilter(filter, types);
		filtered(artists, toFilter, filter);
		waitFor("painters", () -> rows(list(artists)) == 2);
		assertEquals("Jun Park", item(list(artists), 1).username);

		// A row opens the art room; what it reports on return shows on the row's button.
		tapRow(artists, 1);
		Intent room = nextStarted(artists);
		assertEquals("C 2", room.getStringExtra("type") + " " + room.getStringExtra("idx"));
		// The room's result, followResult false, is delivered by hand. After the looper runs, the
		// row's button must show as not selected.
		shadowOf(artists).receiveResult(room, Activity.RESULT_OK, new Intent().putExtra("followResult", false));
		shadowOf(artists.getMainLooper()).idle();
		assertFalse(row(artists, 1).findViewById(R.id.followButton).isSelected());
	}

	@Test
	public void societiesJoinAndLeaveAndMemberFollowerFollowingLists() throws Exception {
		signIn("user@example.com", "password1");
		ArtistListActivity societies = start(ArtistListActivity.class, list(R.string.title_activity_societies));
		waitRows(societies, 2);
		assertEquals("Lens Society", item(list(societies), 1).username);
		follow(societies, 1, false);
		assertTrue(server.state().members.get(22).contains(1));
		// Leaving society 21 needs the confirmation; joining 22 did not.
		follow(societies, 0, true);
		assertFalse(server.state().members.get(21).contains(1));

		// Each entry holds a title string id, the idxString extra and the expected names in row
		// order.
		String[][] lists = {{"" + R.string.info_society_member, "22", "Ana Lima,Mina Seo"}, {"" + R.string.button_followers, "1", "Leo Marr,Jun Park"},
				{"" + R.string.button_following, "1", "Jun Park,Ana Lima"}, {"" + R.string.button_societies, "1", "Lens Society"}};
		for (String[] l : lists) {
			// These lists open with need_back_button and must hide the filter button.
			ArtistListActivity people = start(ArtistListActivity.class, list(Integer.parseInt(l[0])).putExtra("idxString", l[1]).putExtra("need_back_button", true));
			int n = l[2].split(",").length;
			waitRows(people, n);
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < rows(list(people)); i++) {
				names.add(item(list(people), i).username);
			}
			assertEquals(l[2], String.join(",", names));
			assertFalse(shown(people.findViewById(R.id.filterButton)));
		}
	}

	/** Opened from an InfoView artist-type link (its extras, with the boolean need_back_button), then filtered. */
	@Test
	public void artistListFromAnInfoLinkKeepsEveryFilter() throws Exception {
		ArtistListActivity artists = start(ArtistListActivity.class, list(R.string.title_activity_artist_list)
				.putExtra("artist_type", "A:Painting:null").putExtra("need_back_button", true));
		waitRows(artists, 2);
		assertEquals(2, rows(list(artists)));

		artists.findViewById(R.id.filterButton).performClick();
		Intent toFilter = nextStarted(artists);
		FilterActivity filter = start(FilterActivity.class, toFilter);
		FilterSubActivity alphabet = openSub(filter, 2, "alphabet");
		// Alphabet row 4 is sent as alphabet=D, and the request must still carry type=A.
		tapFilterRow(alphabet, 4);
		backToFilter(filter, alphabet);
		filtered(artists, toFilter, filter);
		// Painters whose names start with J, K or L: Jun Park.
		waitFor("the filtered list", () -> rows(list(artists)) == 1);
		String sent = calls("artist/list.json").get(calls("artist/list.json").size() - 1);
		assertTrue(sent, sent.contains("type=A") && sent.contains("alphabet=D"));
		assertEquals("Jun Park", item(list(artists), 0).username);

		// Opened with need_back_button, the menu button finishes the screen instead of opening the
		// menu.
		artists.findViewById(R.id.menuButton).performClick();
		assertTrue(artists.isFinishing());
	}

	/** Opened from an InfoView gallery-type link, then filtered: the filter keeps the link's gallery type. */
	@Test
	public void galleryListFromAnInfoLinkKeepsItsGalleryTypeInTheFilter() throws Exception {
		Activity room = start(AboutActivity.class, intent(AboutActivity.class));
		// InfoView is built directly on an AboutActivity. Its WebViewClient handles a
		// "gallerytype:G" link by starting the gallery list, which this test then starts with that
		// intent.
		InfoView info = new InfoView(room);
		info.currentActivity = room;
		info.client.shouldOverrideUrlLoading(info.webView, "gallerytype:G");
		ArtistListActivity galleries = start(ArtistListActivity.class, nextStarted(room));
		waitRows(galleries, 1);
		assertEquals("Blue Door Gallery", item(list(galleries), 0).username);

		galleries.findViewById(R.id.filterButton).performClick();
		Intent toFilter = nextStarted(galleries);
		FilterActivity filter = start(FilterActivity.class, toFilter);
		layout(filter);
		// The filter's first row shows the link's gallery type as its sub text.
		assertEquals("Gallery", text(((ListView) filter.findViewById(R.id.listView)).getChildAt(0), R.id.itemSub));
		filtered(galleries, toFilter, filter);
		// Gallery type G only: Blue Door Gallery (Harbor Space is C and M).
		waitFor("the filtered list", () -> calls("gallery/list.json").size() == 2 && rows(list(galleries)) == 1);
		assertTrue(calls("gallery/list.json").get(1).contains("type=G"));
	}
}
