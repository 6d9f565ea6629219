/*
 * Stand-in for the app's own backend (the server behind R.string.seltelor_url_http and
 * R.string.seltelor_url_http_image), which can't be had. A small working HTTP server on
 * 127.0.0.1: it answers every endpoint that the app's code posts to (see BackendApi), keeps its
 * state in memory (BackendState, seeded from stubs/backend-data.json), sets one session cookie at
 * login, answers {"msg":false,"reason":"notlogined"} to calls that need a user, and serves a plain
 * placeholder PNG (one solid colour per path) for any path under /img.
 *
 * Run alone (from the repo root, after mvn compile):
 *   java -cp target/classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *        com.Seltelor.seltelor.stub.BackendServer [port]
 * In-process:  BackendServer.start(18080) ... BackendServer.stop()
 * The data file is read from the system property seltelor.backend.data, else stubs/backend-data.json.
 */
package com.Seltelor.seltelor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer implements HttpHandler {
	public static final String COOKIE = "SELTELOR_SESSION";
	public static final int DEFAULT_PORT = 18080;
	private static final Map<Integer, BackendServer> running = new HashMap<Integer, BackendServer>();

	/** One request: its form fields, the session (may be null), and a cookie to set. */
	public static class Req {
		public final Map<String, String> p = new LinkedHashMap<String, String>();
		public BackendState.Session s;
		public String setCookie;
		public String p(String k) { return p.get(k); }
		public boolean has(String k) { return p.get(k) != null && p.get(k).length() > 0; }
		public int i(String k) {
			try { return Integer.parseInt(p.get(k).trim()); } catch (Exception e) { return 0; }
		}
		/** The page number, whichever of the three spellings the caller used (1 by default). */
		public int page() {
			for (String k : new String[]{"index", "pageIndex", "pageindex"}) if (i(k) > 0) return i(k);
			return 1;
		}
		/** The acting object (user or managed gallery), 0 for a guest. */
		public int actor() { return s == null ? 0 : s.actor; }
	}

	public interface Handler { JSONObject run(Req r) throws Exception; }

	final int port;
	final String base;
	final BackendState state;
	final BackendApi api;
	/** Each API call received, as "path {form fields}", oldest first (for tests that check what was sent). */
	public final List<String> calls = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
	private final HttpServer server;
	private final ExecutorService pool;

	private BackendServer(int port) throws IOException {
		this.port = port;
		this.base = "http://127.0.0.1:" + port + "/";
		String file = System.getProperty("seltelor.backend.data", "stubs/backend-data.json");
		state = new BackendState(file, base);
		api = new BackendApi(state);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.start();
		System.out.println("[backend] listening on " + base + " (data " + file + ")");
	}

	/** Starts the server on port, or returns the one already running there. */
	public static synchronized BackendServer start(int port) {
		BackendServer b = running.get(port);
		if (b != null) return b;
		try {
			b = new BackendServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("backend stand-in could not start on port " + port, e);
		}
		running.put(port, b);
		return b;
	}

	public static BackendServer start() { return start(DEFAULT_PORT); }

	public synchronized void stop() {
		server.stop(0);
		pool.shutdownNow();
		synchronized (BackendServer.class) { running.remove(port); }
		System.out.println("[backend] stopped " + base);
	}

	/** The last code "mailed" to this address (confirmation code, or temporary password), or null. */
	public String mailedCode(String email) {
		synchronized (state) { return state.mailed.get(email == null ? null : email.toLowerCase()); }
	}

	/** The state behind the answers (for tests that read what a job changed). */
	public BackendState state() { return state; }

	public int port() { return port; }

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/img/") || path.equals("/img")) {
				send(ex, 200, "image/png", png(path), null);
				return;
			}
			Req r = new Req();
			parseForm(ex.getRequestURI().getRawQuery(), r.p);
			parseForm(readAll(ex.getRequestBody()), r.p);
			String key = path.startsWith("/") ? path.substring(1) : path;
			calls.add(key + " " + r.p);
			String html;
			JSONObject out;
			synchronized (state) {
				r.s = state.session(cookie(ex));
				html = "GET".equals(ex.getRequestMethod()) ? api.page(key, r) : null;
				out = html == null ? api.call(key, r) : null;
			}
			if (html != null) {
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
			} else if (out == null) {
				send(ex, 404, "application/json; charset=utf-8", "{\"msg\":false,\"reason\":\"no such endpoint\"}".getBytes(StandardCharsets.UTF_8), null);
			} else {
				send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8), r.setCookie);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json", "{\"msg\":false,\"reason\":\"server error\"}".getBytes(StandardCharsets.UTF_8), null);
		}
	}

	private static String cookie(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null) return null;
		String found = null;
		for (String h : headers) {
			for (String part : h.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE)) found = kv[1];
			}
		}
		return found;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body, String cookie) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/");
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Form fields; a name sent twice keeps its first value. A bare name counts as empty. */
	static void parseForm(String s, Map<String, String> into) throws IOException {
		if (s == null || s.length() == 0) return;
		for (String pair : s.split("&")) {
			if (pair.length() == 0) continue;
			String[] kv = pair.split("=", 2);
			String k = URLDecoder.decode(kv[0], "UTF-8");
			String v = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
			if (!into.containsKey(k)) into.put(k, v);
		}
	}

	/** A solid PNG: its colour comes from the path without the size suffix, its size from the suffix. */
	static byte[] png(String path) throws IOException {
		int w = 400, h = 300;
		if (path.contains("_200x200")) { w = 200; h = 200; }
		else if (path.contains("_550x460")) { w = 550; h = 460; }
		int rgb = path.replace("_200x200", "").replace("_550x460", "").hashCode();
		byte r = (byte) (0x40 | (rgb >> 16) & 0xbf), g = (byte) (0x40 | (rgb >> 8) & 0xbf), b = (byte) (0x40 | rgb & 0xbf);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		byte[] row = new byte[1 + w * 3];
		for (int x = 0; x < w; x++) { row[1 + x * 3] = r; row[2 + x * 3] = g; row[3 + x * 3] = b; }
		for (int y = 0; y < h; y++) z.write(row);
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		byte[] ihdr = new byte[13];
		int4(ihdr, 0, w);
		int4(ihdr, 4, h);
		ihdr[8] = 8; ihdr[9] = 2;
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void int4(byte[] a, int at, int v) {
		a[at] = (byte) (v >>> 24); a[at + 1] = (byte) (v >>> 16); a[at + 2] = (byte) (v >>> 8); a[at + 3] = (byte) v;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] len = new byte[4];
		int4(len, 0, data.length);
		out.write(len);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		byte[] c = new byte[4];
		int4(c, 0, (int) crc.getValue());
		out.write(c);
	}
}
