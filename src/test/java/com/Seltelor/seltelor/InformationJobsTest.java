/*
 * Checks the information screens end to end under Robolectric against the local backend server on
 * port 18080: switching between an account and the gallery it manages, paging and refreshing the
 * news feed, the terms, privacy and help pages with the bug report mail, and the about screen's
 * links. Screens are started through the AppTestBase helpers and driven as a finger would drive
 * them. They are read back only once their background loads land, which every check awaits through
 * waitFor. The static post method acts as a second phone that changes the server's data before the
 * app reads it, and the expected counts and texts come from the server's seed data.
 */
package com.Seltelor.seltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.Seltelor.seltelor.contents.ArtworkViewActivity;
import com.Seltelor.seltelor.contents.newsfeed.NewsFeedActivity;
import com.Seltelor.seltelor.contents.userswitch.UserSwitchView;
import com.Seltelor.seltelor.stub.BackendServer;
import com.Seltelor.seltelor.stub.BackendState;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Information jobs: switch account, news feed, terms and help, about. */
public class InformationJobsTest extends AppTestBase {

	/**
	 * Casts without checking, so it must be given a TextView or a subclass such as Button; any
	 * other view throws ClassCastException.
	 */
	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private SimpleListActivity simpleList(int title, String type, String right) {
		// Builds the extras SimpleListActivity reads: "left" is "menu" so the left button opens
		// the side menu, "right" picks the right button ("none" for the terms and settings lists,
		// "bug" for help, whose right button sends the bug report), "title" is a string resource
		// id and "type" picks the list.
		Intent i = intent(SimpleListActivity.class).putExtra("left", "menu").putExtra("right", right).putExtra("title", title).putExtra("type", type);
		return start(SimpleListActivity.class, i);
	}

	/** Taps a row of a list as a user would, and gives the intent it starts. */
	private Intent tapRow(Activity a, ListView list, int position) throws Exception {
		// A freshly built row (no view to recycle) is enough for performItemClick, which calls the
		// list's item click listener with the position also passed as the row id.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return nextStarted(a);
	}

	private String shownHtml(final WebViewActivity page) throws Exception {
		final ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webView));
		// The page text reaches the WebView only after the server answers, so its last
		// loadDataWithBaseURL call is polled until it exists; its data is the HTML the page
		// rendered.
		waitFor("the page", new Callable<Boolean>() {
			public Boolean call() {
				return web.getLastLoadDataWithBaseURL() != null;
			}
		});
		return web.getLastLoadDataWithBaseURL().data;
	}

	/** The UserSwitchView that the menu put on the window. */
	private UserSwitchView switchView(Activity a) {
		// The switch is looked up among the views Robolectric's window manager holds, not in the
		// activity's layout; null means none is attached, which switchTo uses to check that Done
		// removed it.
		ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Activity.WINDOW_SERVICE));
		for (View v : wm.getViews()) if (v instanceof UserSwitchView) return (UserSwitchView) v;
		return null;
	}

	/** Opens the switch from the menu, taps the row with this name and Done. */
	private void switchTo(Activity host, MenuView menu, String name) throws Exception {
		assertTrue(shown(menu.findViewById(R.id.userSwitch)));
		menu.findViewById(R.id.userSwitch).performClick();
		final UserSwitchView view = switchView(host);
		final ListView list = (ListView) view.findViewById(R.id.userswitch_listview);
		// The account list comes from user/galleries.json; the wait ends only when the adapter
		// holds exactly the two rows of the seed data, the account first and its gallery second,
		// as the next assertions check.
		waitFor("user/galleries.json", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
		assertEquals("Ana Lima", text(list.getAdapter().getView(0, null, list).findViewById(R.id.userswitch_list_item_txt)));
		assertEquals("Harbor Space", text(list.getAdapter().getView(1, null, list).findViewById(R.id.userswitch_list_item_txt)));
		// Each row is built fresh and clicked through its own click handling, not the list's item
		// click; a row is clicked only when its label equals name exactly, so a name matching
		// neither label selects nothing.
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row.findViewById(R.id.userswitch_list_item_txt)).equals(name)) row.performClick();
		}
		view.findViewById(R.id.userswitch_btn_done).performClick();
		assertTrue(switchView(host) == null);
	}

	/**
	 * Gives the actor of the first session the server holds, or 0 when there is none; with one
	 * signed-in client there is one session, so this is the idx the server currently acts as (12
	 * for the gallery, 3 for the account in the switch test).
	 */
	private int actor() {
		for (BackendState.Session s : server.state().sessions.values()) return s.actor;
		return 0;
	}

	/** Another client of the backend (a second phone): posts a form and gives the answer, or the session cookie it set. */
	private static String post(String cookie, String path, String... form) throws Exception {
		// Joins the form as name=value pairs with &, encoding each value with Uri.encode; a
		// trailing name with no value is dropped by the i + 1 bound. For ("idx", "101", "content",
		// "Comment 0") the body is "idx=101&content=Comment%200".
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(Uri.encode(form[i + 1]));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The session goes under BackendServer.COOKIE, so a value returned by an earlier login
		// call through this method signs the request in.
		if (cookie != null) c.setRequestProperty("Cookie", BackendServer.COOKIE + "=" + cookie);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Asking for the header sends the request; the body is then read in full and must hold
		// "msg":true, or the assertion fails with the whole answer as its message.
		String set = c.getHeaderField("Set-Cookie");
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(answer, answer.contains("\"msg\":true"));
		// The cookie value is cut between the first '=' and the first ';', so "X=abc; Path=/"
		// gives "abc"; when the server sets no cookie the answer body is returned instead.
		return set != null ? set.substring(set.indexOf('=') + 1, set.indexOf(';')) : answer;
	}

	private static View row(ListView list, int i) {
		// Data row i sits after the list's header views, so with one header row(list, 0) builds
		// adapter position 1.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static void layout(Activity a) {
		// Measures the decor view at exactly 480 by 800 pixels and lays it out at the origin, so
		// that selection changes and touch events act on a list with real bounds.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** A finger dragged down from the top of the list, past the refresh threshold. */
	private static void pull(Activity a, PullToRefreshListView view) {
		// Starts from the first row so the list sits at its top, where a downward drag becomes a
		// pull.
		view.getRefreshableView().setSelection(0);
		layout(a);
		long t = SystemClock.uptimeMillis();
		// One step is 60 dp in pixels; four moves of half a step and the release end two steps,
		// 120 dp, below the touch-down. At density 1.0, y runs 10, 40, 70, 100, 130 and the finger
		// lifts at 130, 20 ms after the last move.
		float step = 60 * a.getResources().getDisplayMetrics().density;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 4; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 10 + i * step / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10 + 2 * step, 0));
	}

	private void waitForRows(final ListView list, final int n) throws Exception {
		// Waits for exactly n rows, not at least n, so a page too many also keeps the wait from
		// ending.
		waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == n;
			}
		});
	}

	/**
	 * Signs in as the account that manages a gallery, opens the side menu from a settings list,
	 * switches to the gallery and back, and each time checks the server's session and the app's
	 * login info.
	 */
	@Test
	public void userSwitchGoesToTheManagedGalleryAndBack() throws Exception {
		signIn("ana@example.com", "password3");
		SimpleListActivity host = simpleList(R.string.menu_settings, "setting", "none");
		// The left button opens the side menu because the list was started with "left" = "menu";
		// its MenuView is then reachable as host.menuView.
		host.findViewById(R.id.leftButton).performClick();
		final MenuView menu = host.menuView;

		switchTo(host, menu, "Harbor Space");
		// The switch is sent to user/changeType.json in the background, so the menu's name label
		// is polled until it shows the gallery.
		waitFor("user/changeType.json", new Callable<Boolean>() {
			public Boolean call() {
				return "Harbor Space".equals(text(menu.findViewById(R.id.user)));
			}
		});
		// Server and app must agree: the session acts as 12, the login info holds userpk "12" and
		// type "G", and the menu picture is loading an address holding "g12".
		assertEquals(12, actor());
		assertEquals("12", app().getLoginInfo().userpk);
		assertEquals("G", app().getLoginInfo().userType);
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((android.widget.ImageView) menu.findViewById(R.id.userImage)).contains("g12"));

		switchTo(host, menu, "Ana Lima");
		waitFor("the switch back", new Callable<Boolean>() {
			public Boolean call() {
				return "Ana Lima".equals(text(menu.findViewById(R.id.user)));
			}
		});
		// Switching back restores actor 3 and type "A" the same way.
		assertEquals(3, actor());
		assertEquals("A", app().getLoginInfo().userType);
		// The login row keeps the account's own place, not the gallery's it was switched from.
		assertEquals("Lisbon", app().getLoginInfo().current_location_en);
	}

	@Test
	public void newsFeedPagesShowsAdsRefreshesAndOpensEachLink() throws Exception {
		// A second client signs in with its own session and comments ten times on artwork 101,
		// giving the feed more items than fit on its first page.
		String jun = post(null, "user/login.json", "email", "jun@example.com", "password", "password2");
		for (int i = 0; i < 10; i++) post(jun, "artwork/comment.json", "idx", "101", "content", "Comment " + i);
		signIn("user@example.com", "password1");
		Intent open = intent(NewsFeedActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK);
		NewsFeedActivity feed = start(NewsFeedActivity.class, open);
		PullToRefreshListView pullList = (PullToRefreshListView) feed.findViewById(R.id.listView);
		ListView list = pullList.getRefreshableView();
		// The first page is 24 feed items plus the 2 ad rows at data rows 10 and 21, which show
		// only their ad layout.
		waitForRows(list, 24 + 2);
		for (int ad : new int[] {10, 21}) {
			assertTrue(shown(row(list, ad).findViewById(R.id.ad_item)));
			assertFalse(shown(row(list, ad).findViewById(R.id.newsfeed_item)));
		}
		View ad = row(list, 10);
		// Tapping an ad opens WebViewActivity with type "direct" on a page of the local server.
		ad.performClick();
		Intent page = nextStarted(feed);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("direct", page.getStringExtra("type"));
		assertTrue(page.getStringExtra("url").startsWith("http://127.0.0.1:18080/page/ad-"));

		// Selecting the last row and laying the screen out makes the list reach its end, which
		// loads the next page: 28 items plus the same 2 ads.
		list.setSelection(list.getAdapter().getCount() - 1);
		layout(feed);
		waitForRows(list, 28 + 2);

		// The new like by the second client should head the feed after the pull. The wait needs
		// one page again with that like in the top row, so the refresh must both reload and drop
		// the second page.
		post(jun, "event/like.json", "idx", "203");
		pull(feed, pullList);
		final ListView shown = list;
		waitFor("the refreshed first page", new Callable<Boolean>() {
			public Boolean call() {
				return rows(shown) == 24 + 2 && text(row(shown, 0).findViewById(R.id.form1_txt_info)).contains("likes Harbour Lights");
			}
		});
		// The top row's second text opens the liked event in the viewer as type "B", idx "203".
		row(list, 0).findViewById(R.id.form2_txt_info).performClick();
		Intent view = nextStarted(feed);
		assertEquals(ArtworkViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("B", view.getStringExtra("type"));
		assertEquals("203", view.getStringExtra("idx"));
		final ArtworkViewActivity viewer = start(ArtworkViewActivity.class, view);
		waitFor("the event in the viewer", new Callable<Boolean>() {
			public Boolean call() {
				return "Harbour Lights".equals(text(viewer.findViewById(R.id.titleText)));
			}
		});

		// Expected screen class and type for each link scheme, as "class type" strings compared
		// with what each link really starts.
		Map<String, String> opens = new LinkedHashMap<String, String>();
		opens.put("artist", ArtRoomActivity.class.getName() + " C");
		opens.put("gallery", ArtRoomActivity.class.getName() + " D");
		opens.put("event", ArtworkViewActivity.class.getName() + " B");
		opens.put("artwork", ArtworkViewActivity.class.getName() + " A");
		opens.put("society", ArtRoomActivity.class.getName() + " E");
		Map<String, String> seen = new LinkedHashMap<String, String>();
		// Feed texts hold links such as href=event:203, read as scheme "event" and idx "203".
		Pattern link = Pattern.compile("href=(\\w+):(\\d+)");
		for (int i = 0; i < rows(list); i++) {
			View r = row(list, i);
			WebView web = (WebView) r.findViewById(R.id.newsfeed_text_webview);
			// Ad rows carry no feed text and are skipped.
			if (!shown(r.findViewById(R.id.newsfeed_item))) continue;
			Matcher m = link.matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
			while (m.find()) {
				// Each scheme is followed only once, from the first row that holds it.
				if (seen.containsKey(m.group(1))) continue;
				// The feed's WebViewClient must take the link itself (return true) and start a
				// screen whose idx is the link's number.
				assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1) + ":" + m.group(2)));
				Intent next = nextStarted(feed);
				assertEquals(m.group(2), next.getStringExtra("idx"));
				seen.put(m.group(1), next.getComponent().getClassName() + " " + next.getStringExtra("type"));
			}
		}
		// The gallery scheme need not appear in the seed feed, but when it does its target is
		// checked like the others.
		assertTrue(seen.keySet().toString(), seen.keySet().containsAll(java.util.Arrays.asList("artist", "event", "artwork", "society")));
		for (String scheme : seen.keySet()) assertEquals(opens.get(scheme), seen.get(scheme));
	}

	@Test
	public void termsPrivacyAndHelpShowTheServersPagesAndBugReportMailsDeviceDetails() throws Exception {
		signIn("user@example.com", "password1");
		SimpleListActivity terms = simpleList(R.string.menu_terms, "terms", "none");
		ListView list = (ListView) terms.findViewById(R.id.listView);
		// Row 0 of the terms list opens WebViewActivity with the relative path company/terms.json,
		// whose page the activity loads from the server; row 1 opens the privacy page the same
		// way.
		Intent page = tapRow(terms, list, 0);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("company/terms.json", page.getStringExtra("url"));
		WebViewActivity shown = start(WebViewActivity.class, page);
		assertEquals("Terms of Use", text(shown.findViewById(R.id.naviTitle)));
		assertTrue(shownHtml(shown).contains("Be kind to artists"));
		assertTrue(shownHtml(start(WebViewActivity.class, tapRow(terms, list, 1))).contains("We keep your e-mail"));

		SimpleListActivity help = simpleList(R.string.menu_help, "help", "bug");
		final ListView faq = (ListView) help.findViewById(R.id.listView);
		// The help rows come from the server and are awaited first; row reads data row 1 past any
		// header views, while tapRow taps adapter position 1.
		waitForRows(faq, 3);
		assertEquals("How do I switch to my gallery?", text(row(faq, 1).findViewById(R.id.itemTitle)));
		page = tapRow(help, faq, 1);
		assertEquals("help", page.getStringExtra("type"));
		shown = start(WebViewActivity.class, page);
		assertEquals("Question2", text(shown.findViewById(R.id.naviTitle)));
		assertTrue(shownHtml(shown).contains("Tap the switch icon in the menu"));

		// The right button is there because the list was started with "bug". It starts an
		// ACTION_SENDTO mail whose body carries the device maker and model, the OS release and the
		// signed-in user's code, 1, and whose subject opens with that user's name in brackets.
		assertTrue(shown(help.findViewById(R.id.rightButton)));
		help.findViewById(R.id.rightButton).performClick();
		Intent mail = nextStarted(help);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@support.example", mail.getDataString());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Device : " + Build.MANUFACTURER + " " + Build.MODEL) && body.contains("OS : " + Build.VERSION.RELEASE));
		assertTrue(body, body.contains("Usercode : 1"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[Mina Seo]"));
	}

	@Test
	public void aboutShowsCompanyInfoAndItsLinksStartTheirScreens() throws Exception {
		// Needs no sign-in; the labels are filled from the answer of company/about.json, polled
		// here by the phone label.
		final AboutActivity about = start(AboutActivity.class, intent(AboutActivity.class));
		waitFor("company/about.json", new Callable<Boolean>() {
			public Boolean call() {
				return "02-000-0000".equals(text(about.findViewById(R.id.telText)));
			}
		});
		assertEquals("contact@seltelor.example", text(about.findViewById(R.id.mailText)));
		String web = "http://127.0.0.1:18080/page/about";
		assertEquals(web, text(about.findViewById(R.id.webText)));

		// The phone and mail buttons hand their values on as tel: and mailto: data of ACTION_DIAL
		// and ACTION_SENDTO.
		about.findViewById(R.id.telButton).performClick();
		Intent next = nextStarted(about);
		assertEquals(Intent.ACTION_DIAL, next.getAction());
		assertEquals("tel:02-000-0000", next.getDataString());
		about.findViewById(R.id.mailButton).performClick();
		next = nextStarted(about);
		assertEquals(Intent.ACTION_SENDTO, next.getAction());
		assertEquals("mailto:contact@seltelor.example", next.getDataString());

		// View ids are kept as strings so one String[][] can pair each button with its page;
		// Integer.parseInt turns them back into ids.
		String[][] pages = {{"" + R.id.webButton, web}, {"" + R.id.fbButton, "http://127.0.0.1:18080/page/facebook"}, {"" + R.id.twButton, "http://127.0.0.1:18080/page/twitter"}};
		for (String[] p : pages) {
			about.findViewById(Integer.parseInt(p[0])).performClick();
			next = nextStarted(about);
			assertEquals("direct", next.getStringExtra("type"));
			WebViewActivity page = start(WebViewActivity.class, next);
			// A "direct" page loads the given address itself, so the WebView's last loaded URL is
			// checked, not loaded data.
			assertEquals(p[1], shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		}

		// Sharing goes through a chooser that wraps an ACTION_SEND of the app's site address.
		about.findViewById(R.id.shareButton).performClick();
		next = nextStarted(about);
		assertEquals(Intent.ACTION_CHOOSER, next.getAction());
		Intent share = next.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://www.gallery-app.example/", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
