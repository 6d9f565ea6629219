/*
 * Drives the QR scan flow from the side menu. QRRescapeActivity asks for CaptureActivity for a
 * result, the scanner reads the picture cameraSees put in StandInCamera, and scan() hands the
 * scanner's result back. A readable code adds the scanned event to a new folder on the server,
 * posts it through FacebookStandIn and opens the user's own art room. A picture with no code
 * cancels and leaves the server untouched. Native graphics mode makes the drawn QR pixels real so
 * the scanner can decode them.
 */
package com.Seltelor.seltelor.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.Seltelor.seltelor.AppTestBase;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.stub.StandInCamera;
import com.facebook.FacebookStandIn;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** QR scan from the side menu (QRRescapeActivity → CaptureActivity); real pixels need the native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRRescapeTest extends AppTestBase {

	@After
	public void noPicture() {
		// Clears the picture so a later test's camera does not see this one.
		StandInCamera.picturePath = null;
	}

	/** Puts a picture in the stand-in camera: the QR code of text, or a blank page when text is null. */
	void cameraSees(String text) throws Exception {
		// Makes a 300 by 300 white picture and, when there is text, paints black each pixel the QR
		// matrix sets; the matrix is encoded at the same 300 by 300 size, so coordinates map one
		// to one.
		Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < 300; y++) {
				for (int x = 0; x < 300; x++) {
					if (code.get(x, y)) picture.setPixel(x, y, Color.BLACK);
				}
			}
		}
		// The picture goes to a temporary PNG, removed when the JVM exits, whose path
		// StandInCamera reads.
		File file = File.createTempFile("qrcode", ".png");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		StandInCamera.picturePath = file.getPath();
	}

	/**
	 * Result code the scanner finished with in the last scan(): RESULT_OK or RESULT_CANCELED in
	 * these tests.
	 */
	int resultCode;

	/** Opens QRRescapeActivity as the side menu does, runs the scanner it asks for, and hands the scanner's result back. */
	QRRescapeActivity scan() throws Exception {
		QRRescapeActivity qr = start(QRRescapeActivity.class, intent(QRRescapeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		ShadowActivity.IntentForResult asked;
		do {
			// the last screen started is the scanner; the ones before came from signing in
			asked = shadowOf(qr).getNextStartedActivityForResult();
		} while (!asked.intent.getComponent().getClassName().equals(CaptureActivity.class.getName()));
		// The scanner must be asked for under request code 0, the code its result is handed back
		// under.
		assertEquals(0, asked.requestCode);
		// Empties the queue of plain started screens, so that afterwards getNextStartedActivity
		// shows only what the scan's result starts.
		while (shadowOf(qr).getNextStartedActivity() != null) {
		}
		final CaptureActivity capture = start(CaptureActivity.class, asked.intent);
		// The scanner finishes once it has decoded the picture or given up, so its finishing marks
		// the end of the scan.
		waitFor("the scan", new Callable<Boolean>() {
			public Boolean call() {
				return capture.isFinishing();
			}
		});
		resultCode = shadowOf(capture).getResultCode();
		// Delivers the scanner's code and data to QRRescapeActivity as the system would on return.
		shadowOf(qr).receiveResult(asked.intent, resultCode, shadowOf(capture).getResultIntent());
		return qr;
	}

	@Test
	public void scanRescapesTheEventPublishesItAndOpensOwnArtRoom() throws Exception {
		signIn("user@example.com", "password1");
		// Stores the "facebook_publish1" preference before the scan; with it set, the scan below
		// is expected to post one action.
		app().getSharedPreferences("userPref", Activity.MODE_PRIVATE).edit().putInt("facebook_publish1", 2).commit();
		// The code holds the address of event 204's detail page on the local server.
		cameraSees("http://127.0.0.1:18080/event/detail.do?idx=204");
		QRRescapeActivity qr = scan();
		assertEquals(Activity.RESULT_OK, resultCode);

		// RESULT_OK leads to the signed-in user's own art room (type "C", idx "1") opened without
		// history, a qr_message toast and the activity finishing; on the server the newest folder
		// then holds "E:204".
		Intent room = shadowOf(qr).getNextStartedActivity();
		assertEquals(ArtRoomActivity.class.getName(), room.getComponent().getClassName());
		assertEquals("C", room.getStringExtra("type"));
		assertEquals("1", room.getStringExtra("idx"));
		assertTrue((room.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		assertTrue(qr.isFinishing());
		assertEquals(qr.getString(R.string.qr_message), ShadowToast.getTextOfLatestToast());
		assertTrue(server.state().folderItems.get(lastFolder()).contains("E:204"));

		// The post is sent in the background, so the wait ends once exactly one action has been
		// posted.
		waitFor("the post", new Callable<Boolean>() {
			public Boolean call() {
				return FacebookStandIn.getPostedActions().size() == 1;
			}
		});
		JSONObject event = FacebookStandIn.getPostedActions().get(0).getJSONObject("event");
		assertEquals("Tide Screening", event.getString("title"));
		assertTrue(event.getString("url").endsWith("event/detail.do?idx=204"));
	}

	@Test
	public void pictureWithNoCodeIsCanceled() throws Exception {
		signIn("user@example.com", "password1");
		// Folder count before the scan, compared at the end to show a failed scan adds nothing.
		int folders = server.state().folders.size();
		cameraSees(null);
		QRRescapeActivity qr = scan();
		assertEquals(Activity.RESULT_CANCELED, resultCode);
		assertEquals(qr.getString(R.string.qr_scan_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(qr.isFinishing());
		assertNull(shadowOf(qr).getNextStartedActivity());
		assertEquals(folders, server.state().folders.size());
	}

	int lastFolder() {
		// Gives the key last met while iterating the folders map, or 0 when it is empty; the
		// success test takes this as the folder the scan created.
		int last = 0;
		for (int idx : server.state().folders.keySet()) last = idx;
		return last;
	}
}
