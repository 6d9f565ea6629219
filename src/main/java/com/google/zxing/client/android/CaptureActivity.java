package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.Seltelor.seltelor.FacebookFeedActivity;
import com.Seltelor.seltelor.JSONParser;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.stub.StandInCamera;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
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
 * folder (rescape/add.json without folderidx) and, when the "fbPublish" extra is 2, posted to
 * Facebook through FacebookFeedActivity. The result is RESULT_OK with the text as SCAN_RESULT,
 * or RESULT_CANCELED when no code is found or the rescape fails.
 */
public class CaptureActivity extends Activity {
	private JSONParser parser;
	private String scanText;
	private String idx;
	private String type;

	/**
	 * Runs on a worker thread. what is RESULT_OK when the rescape succeeded; otherwise obj holds
	 * the server's reason, or null when no code was read.
	 */
	private Runnable scan = new Runnable() {
		@Override
		public void run() {
			Message msg = resultHandler.obtainMessage();
			msg.what = RESULT_CANCELED;
			scanText = decode(StandInCamera.takePicture());
			if (scanText != null) {
				Matcher matcher = Pattern.compile("(?:^|idx=)(\\d+)").matcher(scanText);
				if (matcher.find()) {
					idx = matcher.group(1);
					type = scanText.contains("event") ? "E" : "A";

					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("idx", idx));
					params.add(new BasicNameValuePair("type", type));
					String response = parser.sendRequest("rescape/add.json", params);
					try {
						JSONObject jObj = new JSONObject(String.valueOf(response));
						if (jObj.getBoolean("msg")) {
							msg.what = RESULT_OK;
						} else {
							msg.obj = jObj.getString("reason");
						}
					} catch (JSONException e) {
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
				if (getIntent().getIntExtra("fbPublish", 0) == 2) {
					Intent feed = new Intent(CaptureActivity.this, FacebookFeedActivity.class);
					feed.putExtra("type", type.equals("E") ? "event" : "artwork");
					feed.putExtra("idx", idx);
					startActivity(feed);
				}
				Intent data = new Intent();
				data.putExtra("SCAN_RESULT", scanText);
				setResult(RESULT_OK, data);
			} else {
				Toast.makeText(getBaseContext(), msg.obj != null ? msg.obj.toString() : getString(R.string.qr_scan_fail), Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
			}
			finish();
			return false;
		}
	});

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
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new QRCodeReader().decode(bitmap, hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
