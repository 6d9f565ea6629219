package com.Seltelor.seltelor.stub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the device camera behind the QR scanner (com.google.zxing.client.android.CaptureActivity).
 * Its frame is the picture file named by a setting: the field picturePath, or else the system
 * property "seltelor.camera.picture"; a run or test may change either. No file set, or one that
 * can't be read, gives no frame (null). Nothing leaves the machine.
 */
public class StandInCamera {
	public static String picturePath;

	public static Bitmap takePicture() {
		String path = picturePath != null ? picturePath : System.getProperty("seltelor.camera.picture");
		if (path == null) {
			return null;
		}
		// The file's bytes are decoded (not decodeFile, whose stream close needs java.io opened to
		// Robolectric on Java 17).
		try {
			byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (java.io.IOException e) {
			return null;
		}
	}
}
