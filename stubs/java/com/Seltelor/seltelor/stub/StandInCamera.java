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
		return BitmapFactory.decodeFile(path);
	}
}
