/*
 * Stand-in for the app's backend (part of the backend stand-in, see BackendServer): the state kept
 * in memory. It is seeded from one small data file (stubs/backend-data.json) and changed only by
 * the endpoints in BackendApi. It also builds the JSON rows that several endpoints share, from the
 * current state, with the field names and value formats that the app's parsing expects.
 */
package com.Seltelor.seltelor.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendState {
	public static final int PAGE = 24;
	public static final String DEFAULT_FOLDER = "Mobile Rescape Folder";

	/** A signed-in client: the login user and the object it acts as (itself or a managed gallery). */
	public static class Session {
		public int user, actor;
		Session(int user) { this.user = user; this.actor = user; }
	}

	final String base;
	final String imageBase;
	/** Users (object_type A) and galleries (object_type G) share one id space, as in the app. The maps a test
	 * reads or grows (more rows than the seed for paging) are public. */
	public final Map<Integer, JSONObject> objs = new LinkedHashMap<Integer, JSONObject>();
	public final Map<Integer, JSONObject> societies = new LinkedHashMap<Integer, JSONObject>();
	public final Map<Integer, JSONObject> artworks = new LinkedHashMap<Integer, JSONObject>();
	public final Map<Integer, JSONObject> events = new LinkedHashMap<Integer, JSONObject>();
	final Map<Integer, JSONObject> tags = new LinkedHashMap<Integer, JSONObject>();
	/** Rescape (kind R) and project (kind P) folders; items are "A:<artwork>" or "E:<event>". */
	public final Map<Integer, JSONObject> folders = new LinkedHashMap<Integer, JSONObject>();
	public final Map<Integer, List<String>> folderItems = new HashMap<Integer, List<String>>();
	final Map<Integer, JSONObject> comments = new LinkedHashMap<Integer, JSONObject>();
	public final Map<Integer, Set<Integer>> members = new HashMap<Integer, Set<Integer>>();
	/** "kind:idx:actor", kind A artwork, E event, F rescape folder, H project folder. */
	public final Set<String> likes = new HashSet<String>();
	/** "follower>followee". */
	public final Set<String> follows = new LinkedHashSet<String>();
	final List<JSONObject> feed = new ArrayList<JSONObject>();
	final List<JSONObject> faq = new ArrayList<JSONObject>();
	final List<JSONObject> ads = new ArrayList<JSONObject>();
	/** Signed-in clients by cookie; public so a test can drop them, as a server restart would. */
	public final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Last code or temporary password mailed to an address (lower-case). */
	public final Map<String, String> mailed = new HashMap<String, String>();
	final JSONObject artistTypes, galleryTypes, company, pages;
	final LocalDate today = LocalDate.now();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 10000;

	BackendState(String file, String base) throws IOException {
		this.base = base;
		this.imageBase = base + "img";
		try {
			JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			artistTypes = d.getJSONObject("artist_types");
			galleryTypes = d.getJSONObject("gallery_types");
			company = d.getJSONObject("company");
			pages = d.getJSONObject("pages");
			long now = System.currentTimeMillis();
			for (JSONObject u : list(d.getJSONArray("users"))) {
				u.put("object_type", "A");
				if (!u.has("confirmed")) u.put("confirmed", true);
				objs.put(u.getInt("idx"), u);
			}
			for (JSONObject g : list(d.getJSONArray("galleries"))) {
				g.put("object_type", "G");
				objs.put(g.getInt("idx"), g);
			}
			for (JSONObject t : list(d.getJSONArray("tags"))) tags.put(t.getInt("idx"), t);
			for (JSONObject s : list(d.getJSONArray("societies"))) {
				societies.put(s.getInt("idx"), s);
				members.put(s.getInt("idx"), new LinkedHashSet<Integer>());
			}
			int hour = 3600 * 1000;
			int age = 400;
			for (JSONObject a : list(d.getJSONArray("artworks"))) {
				artworks.put(a.getInt("idx"), a);
				addFeed("A", a.getInt("artist"), a.getInt("idx"), now - (age -= 20) * (long) hour);
			}
			for (JSONObject e : list(d.getJSONArray("events"))) {
				e.put("start_date", today.plusDays(e.getInt("start")).format(DateTimeFormatter.BASIC_ISO_DATE));
				e.put("end_date", today.plusDays(e.getInt("end")).format(DateTimeFormatter.BASIC_ISO_DATE));
				events.put(e.getInt("idx"), e);
				addFeed("B", e.getInt("creator"), e.getInt("idx"), now - (age -= 20) * (long) hour);
			}
			for (JSONObject s : list(d.getJSONArray("societies"))) {
				JSONArray m = s.getJSONArray("members");
				for (int i = 0; i < m.length(); i++) {
					members.get(s.getInt("idx")).add(m.getInt(i));
					addFeed("I", m.getInt(i), s.getInt("idx"), now - (age -= 10) * (long) hour);
				}
			}
			for (JSONObject f : list(d.getJSONArray("folders"))) {
				folders.put(f.getInt("idx"), f);
				List<String> items = new ArrayList<String>();
				JSONArray it = f.getJSONArray("items");
				for (int i = 0; i < it.length(); i++) {
					items.add(it.getString(i));
					if (f.getString("kind").equals("R")) addFeed("F", f.getInt("owner"), item(it.getString(i)), now - (age -= 5) * (long) hour).put("item", it.getString(i));
				}
				folderItems.put(f.getInt("idx"), items);
			}
			for (JSONArray f : arrays(d.getJSONArray("follows"))) {
				follows.add(f.getInt(0) + ">" + f.getInt(1));
				addFeed("J", f.getInt(0), f.getInt(1), now - (age -= 5) * (long) hour);
			}
			for (JSONArray l : arrays(d.getJSONArray("likes"))) likes.add(l.getString(0) + ":" + l.getInt(1) + ":" + l.getInt(2));
			for (JSONObject c : list(d.getJSONArray("comments"))) {
				c.put("idx", newId());
				c.put("time", now - c.getLong("hours_ago") * hour);
				comments.put(c.getInt("idx"), c);
			}
			faq.addAll(list(d.getJSONArray("faq")));
			ads.addAll(list(d.getJSONArray("ads")));
		} catch (JSONException e) {
			throw new IOException("bad data file " + file + ": " + e.getMessage(), e);
		}
	}

	// ---- small helpers ----

	static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	static List<JSONArray> arrays(JSONArray a) throws JSONException {
		List<JSONArray> l = new ArrayList<JSONArray>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONArray(i));
		return l;
	}

	static List<Integer> ints(JSONArray a) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optInt(i));
		return l;
	}

	static List<String> strings(JSONArray a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optString(i));
		return l;
	}

	static int item(String key) { return Integer.parseInt(key.substring(2)); }

	synchronized int newId() { return nextId++; }

	String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	String newCode() { return String.format("%06d", random.nextInt(1000000)); }

	Session session(String token) { return token == null ? null : sessions.get(token); }

	/** Logs the "mail" and remembers its code for tests. */
	void mail(String email, String subject, String code) {
		mailed.put(email.toLowerCase(), code);
		System.out.println("[backend] mail to " + email + ": " + subject + ": " + code);
	}

	/** An absolute URL for a page of the stand-in (seed values like "page/x" or "x"). */
	String url(String v) {
		if (v == null || v.startsWith("http")) return v;
		return base + (v.startsWith("page/") ? v : "page/" + v);
	}

	static String date(long t) { return new SimpleDateFormat("yyyyMMdd").format(new Date(t)); }

	static String time(long t) { return new SimpleDateFormat("HHmmss").format(new Date(t)); }

	/** Rows of one 24-row page. */
	static JSONArray page(List<JSONObject> rows, int page) {
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * PAGE; i >= 0 && i < rows.size() && i < page * PAGE; i++) a.put(rows.get(i));
		return a;
	}

	static JSONObject copy(JSONObject o, String... keys) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : keys) if (o.has(k) && !o.isNull(k)) r.put(k, o.get(k));
		return r;
	}

	static boolean contains(String hay, String needle) {
		return hay != null && needle != null && hay.toLowerCase().contains(needle.toLowerCase());
	}

	JSONObject user(int idx) {
		JSONObject o = objs.get(idx);
		return o != null && o.optString("object_type").equals("A") ? o : null;
	}

	JSONObject gallery(int idx) {
		JSONObject o = objs.get(idx);
		return o != null && o.optString("object_type").equals("G") ? o : null;
	}

	public JSONObject userByEmail(String email) {
		for (JSONObject o : objs.values()) if (email != null && email.equalsIgnoreCase(o.optString("email", null)) && user(o.optInt("idx")) != null) return o;
		return null;
	}

	String pic(JSONObject o) { return o.optString("picture", "/upload/user/" + o.optInt("idx") + ".jpg"); }

	/** Galleries whose managers include this user. */
	List<JSONObject> managed(int user) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : objs.values()) if (gallery(o.optInt("idx")) != null && ints(o.optJSONArray("managers")).contains(user)) l.add(o);
		return l;
	}

	// ---- counts and relations ----

	int likeCount(String kind, int idx) {
		int n = 0;
		for (String l : likes) if (l.startsWith(kind + ":" + idx + ":")) n++;
		return n;
	}

	boolean liked(String kind, int idx, int actor) { return likes.contains(kind + ":" + idx + ":" + actor); }

	int rescapeCount(String key) {
		int n = 0;
		for (JSONObject f : folders.values()) if (f.optString("kind").equals("R") && folderItems.get(f.optInt("idx")).contains(key)) n++;
		return n;
	}

	/** The folder of this kind of the owner that holds the item, or 0. */
	int folderOf(int owner, String kind, String key) {
		for (JSONObject f : folders.values())
			if (f.optInt("owner") == owner && f.optString("kind").equals(kind) && folderItems.get(f.optInt("idx")).contains(key)) return f.optInt("idx");
		return 0;
	}

	List<JSONObject> foldersOf(int owner, String kind) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject f : folders.values()) if (f.optInt("owner") == owner && f.optString("kind").equals(kind)) l.add(f);
		return l;
	}

	int commentCount(String kind, int idx) {
		int n = 0;
		for (JSONObject c : comments.values()) if (c.optString("kind").equals(kind) && c.optInt("target") == idx) n++;
		return n;
	}

	boolean following(int a, int b) { return follows.contains(a + ">" + b); }

	List<Integer> followers(int idx) {
		List<Integer> l = new ArrayList<Integer>();
		for (String f : follows) if (f.endsWith(">" + idx)) l.add(Integer.parseInt(f.substring(0, f.indexOf('>'))));
		return l;
	}

	List<Integer> followees(int idx) {
		List<Integer> l = new ArrayList<Integer>();
		for (String f : follows) if (f.startsWith(idx + ">")) l.add(Integer.parseInt(f.substring(f.indexOf('>') + 1)));
		return l;
	}

	List<JSONObject> societiesOf(int idx) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject s : societies.values()) if (members.get(s.optInt("idx")).contains(idx) || s.optInt("manager") == idx) l.add(s);
		return l;
	}

	/** "id|kr|en,id|kr|en" for tag ids, then custom tags with id 0. */
	String tagString(JSONObject o) {
		StringBuilder sb = new StringBuilder();
		for (int t : ints(o.optJSONArray("tags"))) {
			JSONObject tag = tags.get(t);
			if (tag == null) continue;
			sb.append(sb.length() > 0 ? "," : "").append(t).append('|').append(tag.optString("kr")).append('|').append(tag.optString("en"));
		}
		for (String c : strings(o.optJSONArray("custom_tags"))) sb.append(sb.length() > 0 ? "," : "").append("0|").append(c).append('|').append(c);
		return sb.toString();
	}

	String period(JSONObject e) {
		String t = today.format(DateTimeFormatter.BASIC_ISO_DATE);
		if (e.optString("end_date").compareTo(t) < 0) return "Past";
		if (e.optString("start_date").compareTo(t) > 0) return "Upcoming";
		return "Current";
	}

	// ---- feed ----

	JSONObject addFeed(String type, int actor, int target, long time) {
		JSONObject f = new JSONObject();
		try {
			f.put("idx", newId());
			f.put("feed_type", type);
			f.put("actor", actor);
			f.put("target", target);
			f.put("time", time);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		feed.add(0, f);
		return f;
	}

	JSONObject addFeed(String type, int actor, int target) { return addFeed(type, actor, target, System.currentTimeMillis()); }

	// ---- rows ----

	void putName(JSONObject r, JSONObject o, String prefix) throws JSONException {
		if (o == null) return;
		r.put(prefix + "name_en", o.optString("name_en"));
		r.put(prefix + "name_kr", o.optString("name_kr"));
	}

	/** An artwork as the lists read it (artwork/list, room lists, folders, discover pick). */
	JSONObject artworkRow(JSONObject a) throws JSONException {
		int idx = a.getInt("idx");
		JSONObject artist = objs.get(a.getInt("artist"));
		JSONObject r = copy(a, "idx", "title_en", "title_kr");
		r.put("object_type", "A");
		r.put("contents_type", "A");
		r.put("contents_fk", idx);
		r.put("artwork_content_type", a.optString("content_type", "I"));
		putName(r, artist, "");
		r.put("object_fk", a.getInt("artist"));
		r.put("create_object_fk", a.getInt("artist"));
		r.put("artworks_tags", tagString(a));
		r.put("info6", tagString(a));
		r.put("like_count", String.valueOf(likeCount("A", idx)));
		r.put("rescape_count", String.valueOf(rescapeCount("A:" + idx)));
		r.put("img_0_src", a.getString("img"));
		r.put("img_src", a.getString("img"));
		return r;
	}

	/** An event row; inRoom marks it as an event for the room, folder and viewer lists. */
	JSONObject eventRow(JSONObject e, boolean inRoom) throws JSONException {
		int idx = e.getInt("idx");
		JSONObject creator = objs.get(e.getInt("creator"));
		JSONObject r = copy(e, "idx", "title_en", "title_kr", "start_date", "end_date");
		r.put("event_type", e.getString("type"));
		r.put("object_type", inRoom ? "E" : creator.optString("object_type"));
		r.put("contents_type", "E");
		putName(r, creator, "");
		r.put("object_fk", e.getInt("creator"));
		r.put("create_object_fk", e.getInt("creator"));
		r.put("info6", "0|" + e.optString("location_kr").replace(",", "") + "|" + e.optString("location_en").replace(",", ""));
		r.put("like_count", String.valueOf(likeCount("E", idx)));
		r.put("rescape_count", String.valueOf(rescapeCount("E:" + idx)));
		r.put("cover_img_src", e.getString("cover"));
		if (inRoom) r.put("img_0_src", e.getString("cover"));
		return r;
	}

	JSONObject itemRow(String key) throws JSONException {
		JSONObject o = key.startsWith("A:") ? artworks.get(item(key)) : events.get(item(key));
		if (o == null) return null;
		return key.startsWith("A:") ? artworkRow(o) : eventRow(o, true);
	}

	String followable(int viewer, int idx) { return viewer == 0 || !following(viewer, idx) ? "true" : "false"; }

	/** An artist (C) or gallery (D) row for the list screens. */
	JSONObject objectRow(JSONObject o, int viewer) throws JSONException {
		int idx = o.getInt("idx");
		JSONObject r = new JSONObject();
		r.put("idx", idx);
		r.put("object_fk", idx);
		r.put("object_type", o.getString("object_type"));
		putName(r, o, "");
		r.put("sns_picture_src", pic(o));
		r.put("isfollowable", followable(viewer, idx));
		r.put("followed", following(viewer, idx) ? 1 : 0);
		if (o.getString("object_type").equals("A")) {
			r.put("current_location_en", o.optString("location_en"));
			r.put("current_location_kr", o.optString("location_kr"));
			if (o.has("company_position")) {
				r.put("company_position", o.getString("company_position"));
				r.put("company_name_en", o.optString("company_name_en"));
				r.put("company_name_kr", o.optString("company_name_kr"));
			}
		} else {
			r.put("location_en", o.optString("location_en"));
			r.put("location_kr", o.optString("location_kr"));
			List<String> types = strings(o.optJSONArray("types"));
			for (int i = 0; i < types.size() && i < 3; i++) r.put("gallery_type_" + (i + 1), types.get(i));
		}
		return r;
	}

	JSONObject societyRow(JSONObject s, int viewer) throws JSONException {
		int idx = s.getInt("idx");
		JSONObject r = copy(s, "idx", "title_en", "title_kr");
		r.put("tags", tagString(s));
		r.put("user_count", String.valueOf(members.get(idx).size()));
		r.put("logo_img_src", s.optString("logo"));
		r.put("cover_img_src", s.optString("cover"));
		r.put("object_fk", s.optInt("manager"));
		r.put("is_joinable", viewer == 0 || !members.get(idx).contains(viewer));
		return r;
	}

	/** A rescape or project folder for the folder panel and the collections tab. */
	JSONObject folderRow(JSONObject f) throws JSONException {
		int idx = f.getInt("idx");
		JSONObject owner = objs.get(f.getInt("owner"));
		List<String> items = folderItems.get(idx);
		JSONObject r = new JSONObject();
		r.put("idx", idx);
		r.put("object_fk", f.getInt("owner"));
		putName(r, owner, "");
		r.put("folder_name", f.getString("title"));
		r.put("category_en", f.optString("category"));
		r.put("category_kr", f.optString("category"));
		r.put("like_count", String.valueOf(likeCount(f.getString("kind").equals("R") ? "F" : "H", idx)));
		r.put("contents_count", items.size());
		r.put("artwork_count", items.size());
		if (f.getString("kind").equals("R")) r.put("rescape_type", f.optString("rescape_type", "S"));
		JSONObject first = items.isEmpty() ? null : itemRow(items.get(0));
		r.put("img_0_src", first != null ? first.optString("img_0_src") : "/upload/folder/f" + idx + ".jpg");
		return r;
	}

	/** A person (artist or gallery) inside a detail: managers, directors, event artists. */
	JSONObject personRow(JSONObject o) throws JSONException {
		JSONObject r = new JSONObject();
		r.put("idx", o.getInt("idx"));
		r.put("object_fk", o.getInt("idx"));
		putName(r, o, "");
		r.put("sns_picture_src", pic(o));
		r.put("thumb", pic(o));
		return r;
	}

	JSONObject feedRow(JSONObject f, int rn) throws JSONException {
		String type = f.getString("feed_type");
		int target = f.getInt("target");
		JSONObject actor = objs.get(f.getInt("actor"));
		if (actor == null) return null;
		JSONObject r = new JSONObject();
		r.put("idx", f.getInt("idx"));
		r.put("rn", String.valueOf(rn));
		r.put("feed_type", type);
		r.put("feed_status", "A");
		r.put("object_fk", actor.getInt("idx"));
		r.put("object_type", actor.getString("object_type"));
		r.put("object_code", (actor.getString("object_type").equals("A") ? "artist/" : "gallery/") + actor.getInt("idx"));
		putName(r, actor, "");
		r.put("sns_picture_src", pic(actor));
		r.put("feed_fk", String.valueOf(target));
		r.put("create_date", date(f.getLong("time")));
		r.put("create_time", time(f.getLong("time")));
		r.put("active_status", "Y");
		String key = f.optString("item", type.equals("B") ? "E:" + target : "A:" + target);
		if (type.equals("I")) {
			JSONObject s = societies.get(target);
			if (s == null) return null;
			r.put("info1", s.optString("title_en"));
			r.put("info2", s.optString("title_kr"));
		} else if (type.equals("J")) {
			JSONObject t = objs.get(target);
			if (t == null) return null;
			r.put("target_fk", String.valueOf(target));
			r.put("target_object_type", t.getString("object_type"));
			putName(r, t, "target_");
			r.put("info1", t.optString("name_en"));
			r.put("info2", t.getString("object_type"));
		} else {
			boolean event = key.startsWith("E:");
			JSONObject o = event ? events.get(item(key)) : artworks.get(item(key));
			if (o == null) return null;
			if (!type.equals("A") && !type.equals("B")) r.put("feed_status", event ? "B" : "A");
			r.put("info1", o.optString("title_en"));
			r.put("info2", o.optString("title_kr"));
			r.put("info3", event ? o.optString("cover") : o.optString("img"));
			r.put("info4", event ? "I" : o.optString("content_type", "I"));
		}
		return r;
	}

	/** Iterates keys of a JSONObject (org.json on Android has no keySet in its public API). */
	static List<String> keys(JSONObject o) {
		List<String> l = new ArrayList<String>();
		for (Iterator<String> it = o.keys(); it.hasNext();) l.add(it.next());
		return l;
	}
}
