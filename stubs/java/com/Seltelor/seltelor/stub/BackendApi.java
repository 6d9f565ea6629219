/*
 * Stand-in for the app's backend (part of the backend stand-in, see BackendServer): one handler
 * per endpoint that the app's code posts to, in a dispatch table. Each answer is computed from the
 * request and BackendState; calls marked "auth" answer {"msg":false,"reason":"notlogined"} without
 * a valid session. Field names, types and formats follow how the app parses them.
 */
package com.Seltelor.seltelor.stub;

import com.Seltelor.seltelor.stub.BackendServer.Handler;
import com.Seltelor.seltelor.stub.BackendServer.Req;
import com.Seltelor.seltelor.stub.BackendState.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendApi {
	static final String[] NOTIFY = {"newfollowers_m", "newfollowers_e", "followeractivities_m", "followeractivities_e", "messages_m", "messages_e",
			"feedbacks_m", "feedbacks_e", "invite_m", "invite_e", "exhibition_m", "exhibition_e"};
	static final String[] PROFILE = {"name_en", "name_kr", "current_location_en", "current_location_kr", "description", "website", "gender", "birth_date"};

	final BackendState st;
	private final Map<String, Handler> open = new HashMap<String, Handler>();
	private final Map<String, Handler> auth = new HashMap<String, Handler>();

	BackendApi(BackendState st) {
		this.st = st;
		open.put("user/login.json", this::login);
		open.put("user/join.json", this::join);
		open.put("user/checkEmail.json", r -> ok(st.userByEmail(r.p("email")) == null && r.has("email")));
		open.put("user/confirm.json", this::confirm);
		open.put("user/passwordStepMobile.json", this::passwordStep);
		auth.put("user/changePassword.json", this::changePassword);
		auth.put("user/notification.json", r -> notification(r, false));
		auth.put("user/notificationModify.json", r -> notification(r, true));
		auth.put("user/personal.json", this::personal);
		auth.put("user/modify.json", this::modify);
		auth.put("user/galleries.json", this::galleries);
		auth.put("user/changeType.json", this::changeType);
		open.put("discover/list.json", this::discover);
		open.put("discover/pick.json", this::pick);
		open.put("artwork/list.json", this::artworkList);
		open.put("artwork/tag.json", this::tags);
		open.put("artwork/detail.json", this::artworkDetail);
		auth.put("artwork/like.json", r -> like(r, "A", r.i("idx")));
		auth.put("artwork/comment.json", r -> comment(r, "A"));
		open.put("artwork/commentList.json", r -> commentList(r, "A"));
		auth.put("artwork/projectComment.json", r -> comment(r, "H"));
		open.put("artwork/projectCommentList.json", r -> commentList(r, "H"));
		open.put("artwork/projectDetail.json", this::projectDetail);
		open.put("event/list.json", this::eventList);
		open.put("event/detail.json", this::eventDetail);
		auth.put("event/like.json", r -> like(r, "E", r.i("idx")));
		auth.put("event/comment.json", r -> comment(r, "E"));
		open.put("event/commentList.json", r -> commentList(r, "E"));
		open.put("artist/list.json", r -> objectList(r, "A"));
		auth.put("artist/follow.json", this::follow);
		open.put("artroom/view.json", this::artistView);
		open.put("artroom/information.json", this::artistInfo);
		open.put("artroom/collections.json", this::roomCollections);
		open.put("artroom/artworks.json", this::roomArtworks);
		open.put("artroom/events.json", this::roomEvents);
		open.put("gallery/list.json", r -> objectList(r, "G"));
		open.put("gallery/detail.json", this::galleryDetail);
		open.put("gallery/artist.json", this::galleryArtists);
		open.put("society/list.json", this::societyList);
		open.put("society/detail.json", this::societyDetail);
		open.put("society/artworks.json", this::societyArtworks);
		open.put("society/artist.json", this::societyMembers);
		auth.put("society/member.json", this::member);
		open.put("common/search.json", this::search);
		open.put("common/societies.json", this::societiesOf);
		open.put("common/follower.json", r -> people(r, st.followers(idx(r))));
		open.put("common/following.json", r -> people(r, st.followees(idx(r))));
		auth.put("newsfeed/list.json", this::newsfeed);
		open.put("marketing/ad.json", this::ads);
		open.put("rescape/list.json", this::folderList);
		open.put("rescape/detail.json", this::rescapeDetail);
		auth.put("rescape/like.json", r -> like(r, "F", folderIdx(r)));
		auth.put("rescape/remove.json", r -> remove(r, "R"));
		auth.put("rescape/folder.json", r -> folders(r, "R"));
		auth.put("rescape/add.json", r -> add(r, "R"));
		auth.put("rescape/create.json", r -> create(r, "R"));
		auth.put("rescape/edit.json", r -> edit(r, "R"));
		auth.put("rescape/comment.json", r -> comment(r, "F"));
		open.put("rescape/commentList.json", r -> commentList(r, "F"));
		auth.put("project/list.json", r -> folders(r, "P"));
		auth.put("project/add.json", r -> add(r, "P"));
		auth.put("project/create.json", r -> create(r, "P"));
		auth.put("project/modify.json", r -> edit(r, "P"));
		auth.put("project/like.json", r -> like(r, "H", folderIdx(r)));
		open.put("project/artworks.json", this::folderList);
		auth.put("project/remove.json", r -> remove(r, "P"));
		open.put("company/about.json", this::about);
		open.put("company/terms.json", r -> text("terms", "Terms of use"));
		open.put("company/privacy.json", r -> text("privacy", "Privacy"));
		open.put("faq/list.json", this::faq);
		open.put("faq/detail.json", this::faqDetail);
	}

	/** The answer to a call, or null for an unknown path. */
	JSONObject call(String path, Req r) throws Exception {
		Handler h = open.get(path);
		if (h == null && (h = auth.get(path)) != null && r.s == null) return fail("notlogined");
		return h == null ? null : h.run(r);
	}

	/** HTML for a GET of a stand-in page (page/<name>, terms, privacy, an FAQ answer), else null. */
	String page(String path, Req r) throws Exception {
		String title, body;
		if (path.startsWith("page/") && st.pages.has(path.substring(5))) {
			title = path.substring(5);
			body = st.pages.getString(title);
		} else if (path.equals("company/terms.json") || path.equals("company/privacy.json") || path.equals("faq/detail.json")) {
			JSONObject o = call(path, r);
			if (!o.optBoolean("msg")) return null;
			title = o.optString("title");
			body = o.optString("content_en");
		} else {
			return null;
		}
		return "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	// ---- helpers ----

	static JSONObject ok(boolean msg) throws JSONException { return new JSONObject().put("msg", msg); }

	static JSONObject fail(String reason) throws JSONException { return ok(false).put("reason", reason); }

	static JSONObject data(JSONArray rows) throws JSONException { return ok(true).put("data", rows); }

	static int idx(Req r) { return r.i("idx") != 0 ? r.i("idx") : r.i("idxString"); }

	static int folderIdx(Req r) { return r.has("folderidx") ? r.i("folderidx") : r.i("folder_fk"); }

	/** The filter value the app sent, or null for none / "all". */
	static String filter(Req r, String k) {
		String v = r.p(k);
		return v == null || v.length() == 0 || v.equalsIgnoreCase("all") || v.equalsIgnoreCase("total") || v.equals("null") ? null : v;
	}

	/** Alphabet filter codes A..G, each a range of initials. */
	static boolean alphabet(String code, String name) {
		if (code == null) return true;
		String[] groups = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUVWXYZ"};
		int g = code.charAt(0) - 'A';
		return g >= 0 && g < groups.length && name.length() > 0 && groups[g].indexOf(Character.toUpperCase(name.charAt(0))) >= 0;
	}

	static boolean near(String hex, List<String> colors) {
		if (hex == null || !hex.matches("[0-9a-fA-F]{6}")) return true;
		int c = Integer.parseInt(hex, 16);
		for (String s : colors) {
			int d = Integer.parseInt(s, 16);
			int dr = (c >> 16 & 255) - (d >> 16 & 255), dg = (c >> 8 & 255) - (d >> 8 & 255), db = (c & 255) - (d & 255);
			if (dr * dr + dg * dg + db * db < 90 * 90) return true;
		}
		return false;
	}

	JSONObject listAnswer(List<JSONObject> rows, Req r) throws JSONException {
		return data(BackendState.page(rows, r.page())).put("total_count", rows.size());
	}

	boolean artworkMatches(JSONObject a, Req r, boolean useType) {
		JSONObject artist = st.objs.get(a.optInt("artist"));
		String tag = filter(r, "tag"), region = filter(r, "region"), kw = filter(r, "keyword");
		String type = filter(r, "artist_type");
		if (type == null && useType) type = filter(r, "type");
		if (tag != null && !BackendState.ints(a.optJSONArray("tags")).contains(Integer.parseInt(tag.replaceAll("\\D", "0")))) return false;
		if (!near(filter(r, "color"), BackendState.strings(a.optJSONArray("colors")))) return false;
		if (type != null && !BackendState.strings(artist.optJSONArray("artist_types")).contains(type)) return false;
		if (region != null && !region.equals(artist.optString("region"))) return false;
		if (!alphabet(filter(r, "alphabet"), a.optString("title_en"))) return false;
		return kw == null || BackendState.contains(a.optString("title_en") + " " + a.optString("title_kr"), kw);
	}

	boolean eventMatches(JSONObject e, Req r) {
		String type = filter(r, "type"), period = filter(r, "period"), region = filter(r, "region");
		if (type == null) type = filter(r, "event_type");
		if (type != null && !type.equals(e.optString("type"))) return false;
		if (period != null && !period.equalsIgnoreCase(st.period(e))) return false;
		if (region != null && !region.equals(e.optString("region"))) return false;
		return alphabet(filter(r, "alphabet"), e.optString("title_en"));
	}

	// ---- accounts ----

	JSONObject login(Req r) throws JSONException {
		JSONObject u = null;
		if (r.has("email") && r.has("password")) {
			u = st.userByEmail(r.p("email"));
			if (u == null || !u.optString("password").equals(r.p("password"))) return fail("L001");
			if (!u.optBoolean("confirmed")) {
				st.mail(u.getString("email"), "Your Seltelor confirmation code", u.getString("code"));
				return fail("L002");
			}
		} else {
			String field = r.has("facebook_uid") ? "facebook_uid" : r.has("googleplus_uid") ? "googleplus_uid" : null;
			if (field == null) return fail("L001");
			for (JSONObject o : st.objs.values()) if (r.p(field).equals(o.optString(field, null)) && st.user(o.optInt("idx")) != null) u = o;
			if (u == null) return fail("L005");
		}
		int idx = u.getInt("idx");
		r.setCookie = st.newToken();
		st.sessions.put(r.setCookie, new Session(idx));
		JSONArray galleries = new JSONArray();
		for (JSONObject g : st.managed(idx)) galleries.put(galleryItem(g));
		return ok(true).put("userpk", String.valueOf(idx)).put("name_en", u.optString("name_en")).put("name_kr", u.optString("name_kr"))
				.put("gallery_list", galleries).put("thumbnail", st.pic(u)).put("current_location_kr", u.optString("location_kr"))
				.put("current_location_en", u.optString("location_en")).put("object_type", "A").put("email", u.optString("email"));
	}

	JSONObject join(Req r) throws JSONException {
		String method = r.has("regist_method") ? r.p("regist_method") : "N";
		String uidField = method.equals("F") ? "facebook_uid" : method.equals("G") ? "googleplus_uid" : null;
		String email = r.has("email") ? r.p("email").trim() : "";
		if (uidField == null && (!email.contains("@") || !r.has("password"))) return fail("E-mail and password are needed");
		if (uidField != null && !r.has(uidField)) return fail("No SNS user id");
		if (email.length() > 0 && st.userByEmail(email) != null) return fail("Duplicate e-mail");
		if (uidField != null) for (JSONObject o : st.objs.values()) if (r.p(uidField).equals(o.optString(uidField, null))) return fail("Duplicate SNS account");
		int idx = st.newId();
		String name = r.has("name_en") ? r.p("name_en") : r.has("screenName") ? r.p("screenName") : email;
		JSONObject u = new JSONObject().put("idx", idx).put("object_type", "A").put("email", email).put("password", r.has("password") ? r.p("password") : r.p(uidField))
				.put("name_en", name).put("name_kr", r.has("name_kr") ? r.p("name_kr") : name).put("picture", "/upload/user/u" + idx + ".jpg")
				.put("location_en", "").put("location_kr", "").put("artist_types", new JSONArray()).put("account_type", "A")
				.put("confirmed", uidField != null).put("code", st.newCode()).put("own_password", uidField == null);
		if (uidField != null) u.put(uidField, r.p(uidField));
		st.objs.put(idx, u);
		if (uidField == null) st.mail(email, "Your Seltelor confirmation code", u.getString("code"));
		return ok(true).put("reason", "");
	}

	JSONObject confirm(Req r) throws JSONException {
		String code = r.has("code") ? r.p("code").trim() : "";
		for (JSONObject o : st.objs.values()) {
			if (code.length() > 0 && code.equals(o.optString("code", null))) {
				if (o.optBoolean("confirmed")) return fail("L004");
				o.put("confirmed", true);
				return ok(true).put("reason", "");
			}
		}
		// L003: no code came (the app asks for one); L004: the code is not right (the app says so).
		return fail(code.length() == 0 ? "L003" : "L004");
	}

	JSONObject passwordStep(Req r) throws JSONException {
		JSONObject u = st.userByEmail(r.p("email"));
		if (u == null) return fail("Unknown e-mail");
		String temp = "t" + st.newCode();
		u.put("password", temp);
		st.mail(u.getString("email"), "Your temporary Seltelor password", temp);
		return ok(true);
	}

	JSONObject changePassword(Req r) throws JSONException {
		JSONObject u = st.user(r.s.user);
		// An SNS sign-up has no password of its own (own_password false, answered as password_modified):
		// its first one is set without the current one.
		boolean own = u.optBoolean("own_password", true);
		if ((own || r.p("old_password") != null) && !u.optString("password").equals(r.p("old_password"))) return fail("The current password is wrong.");
		if (!r.has("password") || r.p("password").length() < 4) return fail("The new password is too short.");
		u.put("password", r.p("password")).put("own_password", true);
		return ok(true).put("reason", "");
	}

	JSONObject notification(Req r, boolean modify) throws JSONException {
		JSONObject u = st.user(r.s.user);
		JSONObject n = u.optJSONObject("notify");
		if (n == null) {
			n = new JSONObject();
			for (String k : NOTIFY) n.put(k, "Y");
			u.put("notify", n);
		}
		JSONObject out = ok(true);
		for (String k : NOTIFY) {
			if (modify && r.p(k) != null) n.put(k, "Y".equals(r.p(k)) ? "Y" : "N");
			out.put(k, n.getString(k));
		}
		return out;
	}

	JSONObject personal(Req r) throws JSONException {
		JSONObject u = st.user(r.s.user);
		JSONObject out = BackendState.copy(u, "facebook_uid", "twitter_uid", "email", "name_en", "name_kr", "description", "gender", "birth_date");
		if (u.has("website")) out.put("website", st.url(u.getString("website")));
		if (u.has("googleplus_uid")) out.put("google_uid", u.getString("googleplus_uid"));
		return out.put("msg", true).put("password_modified", u.optBoolean("own_password", true)).put("object_code", u.optString("url", "artist/" + r.s.user)).put("current_location_en", u.optString("location_en"))
				.put("current_location_kr", u.optString("location_kr")).put("thumbnail", st.pic(u));
	}

	JSONObject modify(Req r) throws JSONException {
		JSONObject u = st.user(r.s.user);
		// Refused before anything is stored. The artist info screen shows a birth date of 8 digits, or
		// a year, and would crash on anything else; an empty one clears it. A new page address must be
		// plain and free; an empty one (SNSActivity without its url) keeps the old.
		String birth = r.p("birth_date"), url = r.p("url");
		if (birth != null && !birth.matches("\\d{4}|\\d{8}|")) return fail("Please enter the birth date as YYYYMMDD or YYYY.");
		if ("".equals(r.p("name_en")) || "".equals(r.p("name_kr"))) return fail("Please enter your name.");
		boolean newUrl = r.has("url") && !url.equals(u.optString("url", "artist/" + r.s.user));
		if (newUrl && !url.matches("[A-Za-z0-9_.-]+")) return fail("A page address may hold only letters, digits, '.', '-' and '_'.");
		if (newUrl) for (JSONObject o : st.objs.values()) if (url.equals(o.optString("url", null))) return fail("This page address is already in use.");
		String[][] sns = {{"facebook", "facebook_uid"}, {"twitter", "twitter_uid"}, {"googleplus", "googleplus_uid"}};
		for (String[] s : sns) {
			if ("off".equals(r.p(s[0]))) u.remove(s[1]);
			if ("on".equals(r.p(s[0]))) {
				if (!r.has(s[1])) return fail("No " + s[0] + " user id");
				for (JSONObject o : st.objs.values()) if (o != u && r.p(s[1]).equals(o.optString(s[1], null))) return fail("This " + s[0] + " account is linked to another user");
				u.put(s[1], r.p(s[1]));
			}
		}
		for (String k : PROFILE) {
			if (r.p(k) != null) u.put(k.startsWith("current_") ? k.substring(8) : k, r.p(k));
		}
		if ("".equals(birth)) u.remove("birth_date");
		if (newUrl) u.put("url", url);
		return ok(true);
	}

	JSONObject galleryItem(JSONObject g) throws JSONException {
		return new JSONObject().put("object_fk", String.valueOf(g.getInt("idx"))).put("name_en", g.optString("name_en")).put("name_kr", g.optString("name_kr"))
				.put("sns_picture_src", st.pic(g)).put("location_en", g.optString("location_en")).put("location_kr", g.optString("location_kr"));
	}

	JSONObject galleries(Req r) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject g : st.managed(r.s.user)) a.put(galleryItem(g));
		return ok(true).put("gallery_list", a);
	}

	JSONObject changeType(Req r) throws JSONException {
		int idx = r.i("idx");
		if (idx == r.s.user || st.managed(r.s.user).contains(st.objs.get(idx))) {
			r.s.actor = idx;
			return ok(true).put("object_type", st.objs.get(idx).getString("object_type"));
		}
		return fail("You do not manage this gallery");
	}

	// ---- discover, lists, search ----

	List<JSONObject> sortedByLikes(List<JSONObject> rows) {
		List<JSONObject> l = new ArrayList<JSONObject>(rows);
		Collections.sort(l, Comparator.comparingInt((JSONObject o) -> -Integer.parseInt(o.optString("like_count", "0"))));
		return l;
	}

	JSONObject discover(Req r) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject e : st.events.values()) if (!st.period(e).equals("Past")) rows.add(st.eventRow(e, false));
		List<JSONObject> top = sortedByLikes(rows);
		return ok(true).put("topitems", new JSONArray(top.subList(0, Math.min(5, top.size())))).put("data", BackendState.page(rows, r.page()));
	}

	JSONObject pick(Req r) throws JSONException {
		List<JSONObject> top = new ArrayList<JSONObject>(), all = new ArrayList<JSONObject>();
		for (JSONObject a : st.artworks.values()) {
			if (a.optBoolean("pick")) top.add(st.artworkRow(a));
			all.add(st.artworkRow(a));
		}
		return ok(true).put("topitems", new JSONArray(top)).put("listitems", BackendState.page(sortedByLikes(all), r.page()));
	}

	JSONObject artworkList(Req r) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : st.artworks.values()) if (artworkMatches(a, r, true)) rows.add(st.artworkRow(a));
		return listAnswer(rows, r);
	}

	JSONObject tags(Req r) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject t : st.tags.values()) a.put(new JSONObject().put("idx", String.valueOf(t.getInt("idx"))).put("tag_name_kr", t.optString("kr")).put("tag_name_en", t.optString("en")));
		return data(a);
	}

	JSONObject eventList(Req r) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject e : st.events.values()) if (eventMatches(e, r)) rows.add(st.eventRow(e, false));
		return listAnswer(rows, r);
	}

	/** artist/list (kind A) and gallery/list (kind G). */
	JSONObject objectList(Req r, String kind) throws JSONException {
		String type = filter(r, "type"), region = filter(r, "region");
		if (type == null) type = filter(r, kind.equals("A") ? "artist_type" : "gallery_type");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : st.objs.values()) {
			if (!o.optString("object_type").equals(kind) || (kind.equals("A") && !o.optBoolean("confirmed"))) continue;
			if (type != null && !BackendState.strings(o.optJSONArray(kind.equals("A") ? "artist_types" : "types")).contains(type)) continue;
			if (region != null && !region.equals(o.optString("region"))) continue;
			if (!alphabet(filter(r, "alphabet"), o.optString("name_en"))) continue;
			if (filter(r, "keyword") != null && !BackendState.contains(o.optString("name_en") + " " + o.optString("name_kr"), r.p("keyword"))) continue;
			rows.add(st.objectRow(o, r.actor()));
		}
		return listAnswer(rows, r);
	}

	JSONObject societyList(Req r) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : st.societies.values()) rows.add(st.societyRow(s, r.actor()));
		return listAnswer(rows, r);
	}

	JSONObject societiesOf(Req r) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : st.societiesOf(idx(r))) rows.add(st.societyRow(s, r.actor()));
		return listAnswer(rows, r);
	}

	JSONObject people(Req r, List<Integer> ids) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i : ids) if (st.objs.containsKey(i)) rows.add(st.objectRow(st.objs.get(i), r.actor()));
		return listAnswer(rows, r);
	}

	JSONObject societyMembers(Req r) throws JSONException {
		Set<Integer> m = st.members.get(idx(r));
		return m == null ? fail("No such society") : people(r, new ArrayList<Integer>(m));
	}

	JSONObject search(Req r) throws JSONException {
		String kw = r.has("keyword") ? r.p("keyword").trim() : "";
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if (kw.length() > 0) {
			for (JSONObject a : st.artworks.values()) {
				JSONObject artist = st.objs.get(a.getInt("artist"));
				String hay = a.optString("title_en") + " " + a.optString("title_kr") + " " + artist.optString("name_en") + " " + artist.optString("name_kr") + " " + st.tagString(a);
				if (BackendState.contains(hay, kw)) rows.add(new JSONObject().put("contents_type", "artworks").put("desc10", a.optString("content_type", "I"))
						.put("name_en", a.optString("title_en")).put("name_kr", a.optString("title_kr")).put("desc2", "by " + artist.optString("name_en"))
						.put("idx", String.valueOf(a.getInt("idx"))).put("img_src", a.getString("img")));
			}
			for (JSONObject e : st.events.values()) {
				if (BackendState.contains(e.optString("title_en") + " " + e.optString("title_kr"), kw)) rows.add(new JSONObject().put("contents_type", "events")
						.put("desc10", "I").put("name_en", e.optString("title_en")).put("name_kr", e.optString("title_kr"))
						.put("desc2", e.getString("start_date") + " ~ " + e.getString("end_date")).put("idx", String.valueOf(e.getInt("idx"))).put("img_src", e.getString("cover")));
			}
			for (JSONObject o : st.objs.values()) {
				if (!BackendState.contains(o.optString("name_en") + " " + o.optString("name_kr"), kw) || (st.user(o.getInt("idx")) != null && !o.optBoolean("confirmed"))) continue;
				boolean artist = o.getString("object_type").equals("A");
				JSONObject row = new JSONObject().put("contents_type", artist ? "artist" : "gallery").put("name_en", o.optString("name_en")).put("name_kr", o.optString("name_kr"))
						.put("idx", String.valueOf(o.getInt("idx"))).put("img_src", st.pic(o));
				if (artist) row.put("desc5", o.optString("location_en")).put("desc6", o.optString("location_kr"));
				else row.put("desc3", o.optString("location_en")).put("desc4", o.optString("location_kr"));
				rows.add(row);
			}
			for (JSONObject s : st.societies.values()) {
				if (BackendState.contains(s.optString("title_en") + " " + s.optString("title_kr"), kw)) rows.add(new JSONObject().put("contents_type", "society")
						.put("name_en", s.optString("title_en")).put("name_kr", s.optString("title_kr")).put("desc10", String.valueOf(st.members.get(s.getInt("idx")).size()))
						.put("idx", String.valueOf(s.getInt("idx"))).put("img_src", st.imageBase + s.optString("logo")));
			}
		}
		return listAnswer(rows, r).put("keyword", kw);
	}

	JSONObject newsfeed(Req r) throws JSONException {
		int me = r.actor();
		List<Integer> seen = st.followees(me);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject f : st.feed) {
			int actor = f.getInt("actor");
			boolean aboutMe = f.getString("feed_type").equals("J") && f.getInt("target") == me;
			if (actor != me && !seen.contains(actor) && !aboutMe) continue;
			JSONObject row = st.feedRow(f, rows.size() + 1);
			if (row != null) rows.add(row);
		}
		return listAnswer(rows, r);
	}

	JSONObject ads(Req r) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject ad : st.ads) a.put(new JSONObject().put("title", ad.getString("title")).put("description", ad.getString("description"))
				.put("page_url", st.url(ad.getString("page"))).put("ad_image_src", ad.getString("ad_image_src")));
		return data(a);
	}

	// ---- details ----

	JSONObject artworkDetail(Req r) throws JSONException {
		JSONObject a = st.artworks.get(r.i("idx"));
		if (a == null) return fail("No such artwork");
		int idx = a.getInt("idx"), me = r.actor(), artistIdx = a.getInt("artist");
		JSONObject artist = st.objs.get(artistIdx);
		String key = "A:" + idx;
		JSONObject o = BackendState.copy(a, "idx", "title_en", "title_kr", "user_medium", "edition", "description", "media_src");
		o.put("msg", true).put("object_fk", artistIdx).put("object_code", "artist/" + artistIdx);
		int folder = me == artistIdx ? st.folderOf(me, "P", key) : st.folderOf(me, "R", key);
		o.put("folder_fk", String.valueOf(folder)).put("isrescaped", me != artistIdx && folder != 0);
		o.put("isliked", st.liked("A", idx, me)).put("comment_count", st.commentCount("A", idx));
		o.put("like_count", String.valueOf(st.likeCount("A", idx))).put("rescape_count", String.valueOf(st.rescapeCount(key)));
		JSONObject m = a.optJSONObject("medium");
		if (m != null) o.put("artworks_mediums", m.optString("id") + "|" + m.optString("kr") + "|" + m.optString("en"));
		if (a.has("w")) {
			o.put("size_width", a.getString("w")).put("size_height", a.optString("h")).put("size_type_en", a.optString("size_type_en")).put("size_type_kr", a.optString("size_type_kr"));
			if (a.has("d")) o.put("size_depth", a.getString("d"));
		}
		o.put("artwork_create_year", a.optString("year")).put("img_0_src", a.getString("img")).put("artworks_url", "artwork/detail.do?idx=" + idx);
		st.putName(o, artist, "");
		o.put("sns_picture_src", st.pic(artist)).put("artwork_content_type", a.optString("content_type", "I"));
		String tagString = st.tagString(a);
		if (tagString.length() > 0) o.put("artworks_tags", tagString);
		JSONArray colors = new JSONArray();
		for (String c : BackendState.strings(a.optJSONArray("colors"))) colors.put(new JSONObject().put("original_color", c));
		o.put("color", colors);
		JSONArray history = new JSONArray();
		for (JSONObject e : st.events.values()) {
			if (!BackendState.ints(e.optJSONArray("artworks")).contains(idx)) continue;
			JSONObject creator = st.objs.get(e.getInt("creator"));
			JSONObject h = new JSONObject().put("events_fk", String.valueOf(e.getInt("idx"))).put("events_title_en", e.optString("title_en"))
					.put("events_title_kr", e.optString("title_kr")).put("end_date", e.getString("end_date"));
			if (creator.getString("object_type").equals("G")) h.put("gallery_fk", String.valueOf(creator.getInt("idx")));
			st.putName(h, creator, "");
			history.put(h);
		}
		return o.put("history", history);
	}

	JSONObject eventDetail(Req r) throws JSONException {
		JSONObject e = st.events.get(r.i("idx"));
		if (e == null) return fail("No such event");
		int idx = e.getInt("idx"), me = r.actor();
		JSONObject creator = st.objs.get(e.getInt("creator"));
		String key = "E:" + idx;
		JSONObject d = BackendState.copy(e, "idx", "title_en", "title_kr", "start_date", "end_date", "start_hour", "end_hour", "location_en", "location_kr",
				"address_en", "address_kr", "description", "entrance_fee", "date_closed", "other_info");
		d.put("event_type", e.getString("type")).put("cover_img_src", e.getString("cover")).put("parking_available", e.optString("parking", "N"));
		if (e.has("lat")) d.put("current_location_lat", e.getString("lat")).put("current_location_lng", e.getString("lng"));
		int folder = st.folderOf(me, "R", key);
		d.put("create_object_fk", creator.getInt("idx")).put("object_type", creator.getString("object_type"));
		d.put("create_name_en", creator.optString("name_en")).put("create_name_kr", creator.optString("name_kr")).put("create_thumb", st.pic(creator));
		st.putName(d, creator, "");
		d.put("sns_picture_src", st.pic(creator)).put("object_code", (creator.getString("object_type").equals("A") ? "artist/" : "gallery/") + creator.getInt("idx"));
		d.put("is_rescaped", folder != 0).put("folder_fk", String.valueOf(folder)).put("is_liked", st.liked("E", idx, me)).put("comment_count", st.commentCount("E", idx));
		d.put("like_count", String.valueOf(st.likeCount("E", idx))).put("rescape_count", String.valueOf(st.rescapeCount(key))).put("events_url", "event/detail.do?idx=" + idx);
		JSONArray works = new JSONArray(), artists = new JSONArray();
		for (int a : BackendState.ints(e.optJSONArray("artworks"))) {
			JSONObject w = st.artworks.get(a);
			// media_src as artwork/detail.json gives it: embed code whose src has no scheme, as the viewer
			// packs it into the tag img:idx:media:i and splits that on ':'.
			if (w != null) works.put(new JSONObject().put("idx", String.valueOf(a)).put("img_src", w.getString("img")).put("thumb", w.getString("img")).putOpt("media_src", w.opt("media_src")));
		}
		for (int a : BackendState.ints(e.optJSONArray("artists"))) if (st.objs.containsKey(a)) artists.put(st.personRow(st.objs.get(a)));
		return ok(true).put("data", d).put("artworks", works).put("artists", artists).put("events_url", "event/detail.do?idx=" + idx);
	}

	void putCounts(JSONObject o, int idx) throws JSONException {
		o.put("following_count", String.valueOf(st.followees(idx).size())).put("follower_count", String.valueOf(st.followers(idx).size()))
				.put("society_count", String.valueOf(st.societiesOf(idx).size()));
	}

	JSONObject artistView(Req r) throws JSONException {
		JSONObject u = st.user(r.i("idx"));
		if (u == null) return fail("No such artist");
		JSONObject o = ok(true).put("idx", u.getInt("idx")).put("isfollowable", st.followable(r.actor(), u.getInt("idx")));
		st.putName(o, u, "");
		String theme = u.optString("theme_image", "/upload/theme/default.jpg");
		return o.put("current_location_en", u.optString("location_en")).put("current_location_kr", u.optString("location_kr")).put("sns_picture_src", st.pic(u))
				.put("artist_theme_image", theme).put("theme_image", theme).put("artist_account_type", u.optString("account_type", "A"));
	}

	JSONObject artistInfo(Req r) throws JSONException {
		JSONObject u = st.user(r.i("idx"));
		if (u == null) return fail("No such artist");
		int idx = u.getInt("idx");
		JSONObject o = BackendState.copy(u, "name_en", "name_kr", "website", "birth_country_en", "birth_country_kr", "gender", "description", "birth_date");
		o.put("msg", true).put("idx", idx).put("sns_picture_src", st.pic(u)).put("id", u.optString("email"));
		o.put("current_location_en", u.optString("location_en")).put("current_location_kr", u.optString("location_kr"));
		putCounts(o, idx);
		List<String> types = BackendState.strings(u.optJSONArray("artist_types"));
		for (int i = 0; i < types.size() && i < 3; i++) o.put("artist_type_" + (i + 1), types.get(i)).put("artist_type_" + (i + 1) + "_en", st.artistTypes.optString(types.get(i), types.get(i)));
		JSONArray ref = new JSONArray();
		if (u.has("website")) ref.put(new JSONObject().put("website_url", st.url(u.getString("website"))));
		o.put("reference", ref);
		if (u.has("website")) o.put("website", st.url(u.getString("website")));
		JSONArray school = new JSONArray(), work = new JSONArray(), exh = new JSONArray(), awards = new JSONArray();
		for (JSONObject s : BackendState.list(u.optJSONArray("school"))) school.put(new JSONObject().put("school_attanded_year_from", s.optString("from"))
				.put("school_attanded_year_to", s.optString("to")).put("school_name_en", s.optString("name_en")).put("school_name_kr", s.optString("name_kr")).put("school_major", s.optString("major")));
		for (JSONObject w : BackendState.list(u.optJSONArray("work"))) work.put(new JSONObject().put("company_attanded_year_from", w.optString("from"))
				.put("company_attanded_year_to", w.optString("to")).put("company_name_en", w.optString("name_en")).put("company_name_kr", w.optString("name_kr")).put("company_position", w.optString("position")));
		for (JSONObject x : BackendState.list(u.optJSONArray("exhibitions"))) {
			JSONObject row = new JSONObject().put("exhibition_type", x.optString("type")).put("exhibition_year", x.optString("year"))
					.put("exhibition_title_en", x.optString("title_en")).put("exhibition_title_kr", x.optString("title_kr"));
			JSONObject g = st.gallery(x.optInt("gallery"));
			if (g != null) row.put("gallery_fk", String.valueOf(g.getInt("idx"))).put("gallery_name_en", g.optString("name_en")).put("gallery_name_kr", g.optString("name_kr"));
			exh.put(row);
		}
		for (JSONObject a : BackendState.list(u.optJSONArray("awards"))) awards.put(new JSONObject().put("award_year", a.optString("year")).put("award_name", a.optString("name")));
		return o.put("school", school).put("work", work).put("exhibitions", exh).put("awards", awards);
	}

	JSONObject galleryDetail(Req r) throws JSONException {
		JSONObject g = st.gallery(r.i("idx"));
		if (g == null) return fail("No such gallery");
		int idx = g.getInt("idx");
		JSONObject o = BackendState.copy(g, "name_en", "name_kr", "location_en", "location_kr", "address_en", "address_kr", "founded_year", "description", "email", "date_close");
		o.put("msg", true).put("idx", idx).put("isfollowable", st.followable(r.actor(), idx)).put("sns_picture_src", st.pic(g));
		String theme = g.optString("theme_image", "/upload/theme/default.jpg");
		o.put("artist_theme_image", theme).put("theme_image", theme);
		putCounts(o, idx);
		List<String> types = BackendState.strings(g.optJSONArray("types"));
		for (int i = 0; i < types.size() && i < 3; i++) o.put("gallery_type_" + (i + 1), types.get(i)).put("gallery_type_" + (i + 1) + "_name_en", st.galleryTypes.optString(types.get(i), types.get(i)));
		if (g.has("lat")) o.put("current_location_lat", g.getString("lat")).put("current_location_lng", g.getString("lng"));
		o.put("business_hour_from", g.optString("hours_from", "0")).put("business_hour_to", g.optString("hours_to", "0"));
		if (g.has("add_info")) o.put("add_business_hour_info", g.getString("add_info"));
		o.put("phone_number", g.optString("phone")).put("fax_number", g.optString("fax"));
		JSONArray ref = new JSONArray();
		if (g.has("website")) {
			o.put("website", st.url(g.getString("website")));
			ref.put(new JSONObject().put("website_url", st.url(g.getString("website"))));
		}
		o.put("reference", ref);
		JSONArray managers = new JSONArray(), directors = new JSONArray();
		for (int m : BackendState.ints(g.optJSONArray("managers"))) if (st.objs.containsKey(m)) managers.put(st.personRow(st.objs.get(m)));
		for (int m : BackendState.ints(g.optJSONArray("directors"))) if (st.objs.containsKey(m)) directors.put(st.personRow(st.objs.get(m)));
		return o.put("manager", managers).put("director", directors);
	}

	JSONObject societyDetail(Req r) throws JSONException {
		JSONObject s = st.societies.get(r.i("idx"));
		if (s == null) return fail("No such society");
		int idx = s.getInt("idx");
		JSONObject manager = st.objs.get(s.optInt("manager"));
		JSONObject o = st.societyRow(s, r.actor()).put("msg", true).put("description", s.optString("description"))
				.put("joined", st.members.get(idx).contains(r.actor()) ? 1 : 0);
		if (manager != null) {
			st.putName(o, manager, "");
			o.put("sns_picture_src", st.pic(manager)).put("object_fk", manager.getInt("idx"));
		}
		return o;
	}

	// ---- rooms ----

	JSONObject roomCollections(Req r) throws JSONException {
		int owner = idx(r);
		JSONObject out = ok(true);
		String type = filter(r, "type");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject f : st.foldersOf(owner, "R")) {
			if (f.getString("title").equals(BackendState.DEFAULT_FOLDER)) {
				for (String key : st.folderItems.get(f.getInt("idx"))) {
					JSONObject row = st.itemRow(key);
					boolean event = key.startsWith("E:");
					if (row == null || (type != null && !(type.equals("A") ? !event : event && type.equals(st.events.get(BackendState.item(key)).optString("type"))))) continue;
					rows.add(row);
				}
			}
		}
		if (r.page() == 1) {
			JSONArray folders = new JSONArray();
			for (JSONObject f : st.foldersOf(owner, "R")) if (!f.getString("title").equals(BackendState.DEFAULT_FOLDER)) folders.put(st.folderRow(f));
			out.put("folder", folders);
		}
		return out.put("data", BackendState.page(rows, r.page())).put("total_count", rows.size());
	}

	JSONObject roomArtworks(Req r) throws JSONException {
		int owner = idx(r);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : st.artworks.values()) if ((owner == 0 || a.getInt("artist") == owner) && artworkMatches(a, r, false)) rows.add(st.artworkRow(a));
		JSONObject out = ok(true);
		if (r.page() == 1 && owner != 0) {
			JSONArray folders = new JSONArray();
			for (JSONObject f : st.foldersOf(owner, "P")) folders.put(st.folderRow(f));
			out.put("folder", folders);
		}
		return out.put("data", BackendState.page(rows, r.page())).put("total_count", rows.size());
	}

	JSONObject roomEvents(Req r) throws JSONException {
		int owner = idx(r);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject e : st.events.values()) {
			boolean mine = owner == 0 || e.getInt("creator") == owner || BackendState.ints(e.optJSONArray("artists")).contains(owner);
			if (mine && eventMatches(e, r)) rows.add(st.eventRow(e, true));
		}
		return listAnswer(rows, r);
	}

	JSONObject galleryArtists(Req r) throws JSONException {
		JSONObject g = st.gallery(idx(r));
		if (g == null) return fail("No such gallery");
		String which = filter(r, "type");
		if (which == null) which = filter(r, "affiliated");
		Set<Integer> affiliated = new LinkedHashSet<Integer>(BackendState.ints(g.optJSONArray("artists"))), shown = new LinkedHashSet<Integer>();
		for (JSONObject e : st.events.values()) if (e.getInt("creator") == g.getInt("idx")) shown.addAll(BackendState.ints(e.optJSONArray("artists")));
		List<Integer> ids = new ArrayList<Integer>();
		if (which == null || which.equals("true")) ids.addAll(affiliated);
		if (which == null || which.equals("false")) for (int i : shown) if (!affiliated.contains(i)) ids.add(i);
		return people(r, ids);
	}

	JSONObject societyArtworks(Req r) throws JSONException {
		Set<Integer> m = st.members.get(idx(r));
		if (m == null) return fail("No such society");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : st.artworks.values()) if (m.contains(a.getInt("artist")) && artworkMatches(a, r, false)) rows.add(st.artworkRow(a));
		return listAnswer(rows, r);
	}

	// ---- actions ----

	JSONObject like(Req r, String kind, int idx) throws JSONException {
		boolean exists = kind.equals("A") ? st.artworks.containsKey(idx) : kind.equals("E") ? st.events.containsKey(idx) : st.folders.containsKey(idx);
		if (!exists) return fail("Nothing to like");
		String key = kind + ":" + idx + ":" + r.actor();
		boolean liked = !st.likes.remove(key);
		if (liked) {
			st.likes.add(key);
			if (kind.equals("A") || kind.equals("E")) st.addFeed("D", r.actor(), idx).put("item", kind + ":" + idx);
		}
		return ok(true).put("reason", "").put("isliked", liked).put("like_count", String.valueOf(st.likeCount(kind, idx)));
	}

	JSONObject comment(Req r, String kind) throws JSONException {
		int target = r.i("idx");
		if (r.p("contentfk") != null) {
			JSONObject c = st.comments.get(r.i("contentfk"));
			if (c == null || !c.getString("kind").equals(kind)) return fail("No such comment");
			if (c.getInt("actor") != r.actor()) return fail("You can delete only your own comments.");
			st.comments.remove(c.getInt("idx"));
			return ok(true).put("reason", "");
		}
		boolean exists = kind.equals("A") ? st.artworks.containsKey(target) : kind.equals("E") ? st.events.containsKey(target) : st.folders.containsKey(target);
		if (!exists) return fail("Nothing to comment on");
		String text = r.p("content") == null ? "" : r.p("content").trim();
		if (text.length() == 0) return fail("Empty comment");
		int idx = st.newId();
		st.comments.put(idx, new JSONObject().put("idx", idx).put("kind", kind).put("target", target).put("actor", r.actor()).put("text", text).put("time", System.currentTimeMillis()));
		if (kind.equals("A") || kind.equals("E")) st.addFeed("E", r.actor(), target).put("item", kind + ":" + target);
		return ok(true).put("reason", "").put("idx", idx);
	}

	JSONObject commentList(Req r, String kind) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : st.comments.values()) {
			if (!c.getString("kind").equals(kind) || c.getInt("target") != r.i("idx")) continue;
			JSONObject a = st.objs.get(c.getInt("actor"));
			JSONObject row = new JSONObject().put("idx", String.valueOf(c.getInt("idx"))).put("text", c.getString("text")).put("object_fk", String.valueOf(c.getInt("actor")))
					.put("create_date", BackendState.date(c.getLong("time"))).put("create_time", BackendState.time(c.getLong("time")));
			if (a != null) {
				st.putName(row, a, "");
				row.put("sns_picture_src", st.pic(a)).put("object_type", a.getString("object_type"));
			}
			rows.add(row);
		}
		return listAnswer(rows, r);
	}

	JSONObject follow(Req r) throws JSONException {
		int idx = r.i("idx");
		if (!st.objs.containsKey(idx) || idx == r.actor()) return fail("Can't follow");
		String key = r.actor() + ">" + idx;
		if ("false".equals(r.p("isfollow"))) st.follows.remove(key);
		else if (st.follows.add(key)) st.addFeed("J", r.actor(), idx);
		return ok(true).put("isfollowable", st.followable(r.actor(), idx));
	}

	JSONObject member(Req r) throws JSONException {
		Set<Integer> m = st.members.get(r.i("idx"));
		if (m == null) return fail("No such society");
		if ("false".equals(r.p("isjoin"))) m.remove(r.actor());
		else if (m.add(r.actor())) st.addFeed("I", r.actor(), r.i("idx"));
		return ok(true).put("joined", m.contains(r.actor()) ? 1 : 0);
	}

	/** rescape/folder.json (kind R) and project/list.json (kind P): the acting user's folders. */
	JSONObject folders(Req r, String kind) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject f : st.foldersOf(r.actor(), kind)) a.put(st.folderRow(f));
		return data(a);
	}

	JSONObject add(Req r, String kind) throws JSONException {
		String key = ("E".equals(r.p("type")) || "B".equals(r.p("type")) ? "E:" : "A:") + r.i("idx");
		if (st.itemRow(key) == null) return fail("No such item");
		if (kind.equals("P") && (key.startsWith("E:") || st.artworks.get(r.i("idx")).getInt("artist") != r.actor())) return fail("Only your own artworks go into a project.");
		JSONObject folder;
		if (r.has("folderidx")) {
			folder = st.folders.get(r.i("folderidx"));
			if (folder == null || folder.getInt("owner") != r.actor() || !folder.getString("kind").equals(kind)) return fail("No such folder");
		} else {
			if (kind.equals("P")) return fail("Pick a project");
			folder = null;
			for (JSONObject f : st.foldersOf(r.actor(), "R")) if (f.getString("title").equals(BackendState.DEFAULT_FOLDER)) folder = f;
			if (folder == null) folder = newFolder(r.actor(), kind, BackendState.DEFAULT_FOLDER, "Mobile");
		}
		List<String> items = st.folderItems.get(folder.getInt("idx"));
		if (items.contains(key)) return fail("It is already in this folder.");
		for (JSONObject f : st.foldersOf(r.actor(), kind)) st.folderItems.get(f.getInt("idx")).remove(key);
		items.add(key);
		if (kind.equals("R")) st.addFeed("F", r.actor(), r.i("idx")).put("item", key);
		return ok(true).put("reason", "").put("folder_fk", String.valueOf(folder.getInt("idx")));
	}

	JSONObject newFolder(int owner, String kind, String title, String category) throws JSONException {
		int idx = st.newId();
		JSONObject f = new JSONObject().put("idx", idx).put("owner", owner).put("kind", kind).put("title", title).put("category", category);
		st.folders.put(idx, f);
		st.folderItems.put(idx, new ArrayList<String>());
		return f;
	}

	JSONObject create(Req r, String kind) throws JSONException {
		if (!r.has("title")) return fail("A title is needed");
		return ok(true).put("idx", newFolder(r.actor(), kind, r.p("title").trim(), r.has("category") ? r.p("category").trim() : "").getInt("idx"));
	}

	JSONObject edit(Req r, String kind) throws JSONException {
		JSONObject f = st.folders.get(r.i("folderidx"));
		if (f == null || f.getInt("owner") != r.actor() || !f.getString("kind").equals(kind)) return fail("No such folder");
		if ("delete".equals(r.p("mode"))) {
			st.folders.remove(f.getInt("idx"));
			st.folderItems.remove(f.getInt("idx"));
			return ok(true);
		}
		if (r.has("title")) f.put("title", r.p("title").trim());
		if (r.p("category") != null) f.put("category", r.p("category").trim());
		return ok(true);
	}

	/** rescape/remove.json (kind R) and project/remove.json (kind P): takes the item out of the acting user's folders of that kind. */
	JSONObject remove(Req r, String kind) throws JSONException {
		boolean removed = false;
		for (String prefix : new String[]{"A:", "E:"}) {
			if (removed) break;
			for (JSONObject f : st.foldersOf(r.actor(), kind)) if (st.folderItems.get(f.getInt("idx")).remove(prefix + r.i("idx"))) removed = true;
		}
		return removed ? ok(true).put("reason", "") : fail("It is not in your folders.");
	}

	/** rescape/list.json and project/artworks.json: the items of one folder. */
	JSONObject folderList(Req r) throws JSONException {
		List<String> items = st.folderItems.get(r.i("folderidx"));
		if (items == null) return fail("No such folder");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String key : items) {
			JSONObject row = st.itemRow(key);
			if (row == null) continue;
			if (key.startsWith("E:")) row.put("tags", row.optString("info6"));
			else row.put("tags", row.optString("artworks_tags")).put("artist_name_en", row.optString("name_en")).put("artist_name_kr", row.optString("name_kr"));
			rows.add(row);
		}
		return listAnswer(rows, r);
	}

	JSONObject rescapeDetail(Req r) throws JSONException {
		JSONObject f = st.folders.get(folderIdx(r));
		if (f == null) return fail("No such folder");
		JSONObject row = st.folderRow(f), owner = st.objs.get(f.getInt("owner"));
		boolean liked = st.liked("F", f.getInt("idx"), r.actor());
		JSONObject d = new JSONObject().put("idx", f.getInt("idx")).put("title", f.getString("title")).put("title_en", f.getString("title")).put("title_kr", f.getString("title"))
				.put("category", f.optString("category")).put("object_fk", String.valueOf(f.getInt("owner"))).put("thumbnail", row.getString("img_0_src"))
				.put("likecnt", row.getString("like_count")).put("artworkscnt", String.valueOf(row.getInt("contents_count"))).put("sns_picture_src", st.pic(owner)).put("isliked", liked);
		st.putName(d, owner, "");
		return ok(true).put("data", d).put("isliked", liked);
	}

	JSONObject projectDetail(Req r) throws JSONException {
		JSONObject f = st.folders.get(folderIdx(r));
		if (f == null || !f.getString("kind").equals("P")) return fail("No such project");
		JSONObject row = st.folderRow(f), owner = st.objs.get(f.getInt("owner"));
		JSONObject o = ok(true).put("idx", f.getInt("idx")).put("folder_name", f.getString("title")).put("folder_category", f.optString("category"))
				.put("object_fk", String.valueOf(f.getInt("owner"))).put("img_0_src", row.getString("img_0_src")).put("like_count", row.getString("like_count"))
				.put("artwork_count", String.valueOf(row.getInt("artwork_count"))).put("sns_picture_src", st.pic(owner)).put("isliked", st.liked("H", f.getInt("idx"), r.actor()));
		st.putName(o, owner, "");
		return o;
	}

	// ---- company, faq ----

	JSONObject about(Req r) throws JSONException {
		JSONObject c = st.company;
		return ok(true).put("url", st.url(c.getString("url"))).put("tel", c.getString("tel")).put("email", c.getString("email"))
				.put("facebook", st.url(c.getString("facebook"))).put("twitter", st.url(c.getString("twitter")));
	}

	JSONObject text(String page, String title) throws JSONException {
		return ok(true).put("title", title).put("content_en", st.pages.getString(page)).put("content_kr", st.pages.getString(page));
	}

	JSONObject faq(Req r) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject f : st.faq) a.put(new JSONObject().put("idx", String.valueOf(f.getInt("idx"))).put("title_en", f.getString("title_en")).put("title_kr", f.optString("title_kr")));
		return data(a);
	}

	JSONObject faqDetail(Req r) throws JSONException {
		for (JSONObject f : st.faq) {
			if (f.getInt("idx") != r.i("idx")) continue;
			return ok(true).put("idx", String.valueOf(f.getInt("idx"))).put("title", f.getString("title_en")).put("title_en", f.getString("title_en")).put("title_kr", f.optString("title_kr"))
					.put("content_en", f.getString("content_en")).put("content_kr", f.optString("content_kr"));
		}
		return fail("No such question");
	}
}
