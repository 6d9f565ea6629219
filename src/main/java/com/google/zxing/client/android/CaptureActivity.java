/*
 * onCreate launches the scan runnable on a worker thread. It decodes one frame, calls
 * rescape/add.json, optionally fetches the item's detail, and then posts exactly one message to
 * resultHandler on the main thread. The handler shows a toast, sets the result, and either
 * finishes or opens a Facebook session whose publish callback finishes later. idx, type and detail
 * are fields shared by these steps; the worker thread writes them before the message is sent.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.contents.share.SNSPublisher;
import com.Seltelor.seltelor.stub.StandInCamera;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The QR scanner of QRRescapeActivity. It takes a frame from the camera (StandInCamera here) and
 * decodes its QR code, which names an artwork or event by its page URL ("...event/...?idx=12" or
 * "...artwork/...?idx=12") or by its bare idx. That item is rescaped into the user's default
 * folder (rescape/add.json without folderidx) and, when the "fbPublish" extra is 2, published to
 * Facebook as ArtworkViewActivity.closeRescape does: a session with publish_actions, then
 * SNSPublisher with the item's detail. QRRescapeActivity reads only the result code: RESULT_OK
 * after the rescape, RESULT_CANCELED when no code is found or the rescape fails.
 */
public class CaptureActivity extends Activity {
	/**
	 * The only permission asked for when the session lacks it; it is needed to publish the story.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private JSONParser parser;
	private String idx;
	private String type;
	// The detail (artwork/detail.json or event/detail.json) to publish, or null when not publishing.
	private JSONObject detail;

	/**
	 * Runs on a worker thread. what is RESULT_OK when the rescape succeeded; otherwise obj holds
	 * the server's reason, or null when no code was read.
	 */
	private Runnable scan = new Runnable() {
		@Override
		public void run() {
			Message msg = resultHandler.obtainMessage();
			// Starting as cancelled means any path that never reaches the success branch reports
			// failure. obj stays null there, which the handler shows as qr_scan_fail.
			msg.what = RESULT_CANCELED;
			String scanText = decode(StandInCamera.takePicture());
			if (scanText != null) {
				// find takes the digits at the very start or right after "idx=". For
				// "...artwork/...?idx=12", the leading letters fail the ^ branch and "12" is found
				// after idx=; a bare "12" matches at ^. Text with neither form leaves the message
				// cancelled.
				Matcher matcher = Pattern.compile("(?:^|idx=)(\\d+)").matcher(scanText);
				if (matcher.find()) {
					idx = matcher.group(1);
					// Any text containing "event" counts as an event, so a bare idx is always
					// rescaped as an artwork.
					type = scanText.contains("event") ? "E" : "A";

					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("idx", idx));
					params.add(new BasicNameValuePair("type", type));
					String response = parser.sendRequest("rescape/add.json", params);
					try {
						JSONObject jObj = new JSONObject(String.valueOf(response));
						if (jObj.getBoolean("msg")) {
							msg.what = RESULT_OK;
							if (getIntent().getIntExtra("fbPublish", 0) == 2) {
								// Index 1 is the "type" pair added second, which leaves only idx.
								params.remove(1); // the detail takes only idx
								// If the detail reply does not parse, the catch runs with what
								// already RESULT_OK and detail still null, so the screen reports
								// success and finishes without publishing.
								detail = new JSONObject(String.valueOf(parser.sendRequest(type.equals("E") ? "event/detail.json" : "artwork/detail.json", params)));
							}
						} else {
							msg.obj = jObj.getString("reason");
						}
					} catch (JSONException e) {
						// A rescape reply that does not parse leaves what cancelled and obj null,
						// so the generic scan-failure toast is shown.
						System.out.println(e + "\n" + response);
					}
				}
			}
			resultHandler.sendMessage(msg);
		}
	};

	private Handler resultHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == RESULT_OK) {
				Toast.makeText(getBaseContext(), getString(R.string.qr_message), Toast.LENGTH_SHORT).show();
				// The result is set before the session opens, so the later finish from publish
				// still reports RESULT_OK.
				setResult(RESULT_OK);
				if (detail != null) {
					// publish finishes this screen once the story is sent
					Session.openActiveSession(CaptureActivity.this, true, publish);
					return false;
				}
			} else {
				Toast.makeText(getBaseContext(), msg.obj != null ? msg.obj.toString() : getString(R.string.qr_scan_fail), Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
			}
			finish();
			return false;
		}
	});

	/**
	 * Facebook session callback, as ArtworkViewActivity's: an open session without publish_actions
	 * first asks for it, and this runs again with the answer; then the story is published.
	 */
	private Session.StatusCallback publish = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The permission request reuses this callback, so it runs again with the updated
			// session and then reaches the publish step.
			if (session.isOpened() && !session.getPermissions().contains("publish_actions")) {
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(CaptureActivity.this, PERMISSIONS).setCallback(this));
				return;
			}
			if (session.isOpened() && detail != null) {
				new SNSPublisher().publishStory(detail.has("data") ? "event" : "artwork", detail, (MainApplication) getApplication());
				// Clearing detail means a further callback (for example a session state change)
				// cannot publish the story twice.
				detail = null;
			}
			// the screen stays while a log-in is still under way
			if (session.isOpened() || session.isClosed()) {
				finish();
			}
		}
	};

	/** The Facebook log-in that openActiveSession may show answers here. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets the active Facebook session learn the outcome of the log-in or
		// permission screen it started.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parser = new JSONParser(this);
		Thread newThread = new Thread(scan);
		newThread.start();
	}

	/**
	 * Reads the QR code in the frame, or gives null when there is no frame or no readable code.
	 */
	private String decode(Bitmap frame) {
		if (frame == null) {
			return null;
		}
		int width = frame.getWidth();
		int height = frame.getHeight();
		// One ARGB int per pixel, read row by row with a stride equal to the width.
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		// HybridBinarizer turns the luminance values into black and white before the QR reader
		// looks for a code.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER spends more time on the search in return for better accuracy on a single
		// frame.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new QRCodeReader().decode(bitmap, hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
