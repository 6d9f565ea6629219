/*
 * Runs MainActivity as a launcher would, against the local backend server, and reports its first
 * screen instead of asserting on it. It prints every visible non-empty text of the window and
 * saves a PNG of the window as drawn. Native graphics mode makes the drawing put real pixels into
 * the bitmap.
 */
package com.Seltelor.seltelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Seltelor.seltelor.stub.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: runs the app as a launcher would, in Robolectric, against the backend stand-in.
 * It prints the texts of the first screen and writes a picture of it to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// This class does not extend AppTestBase, so it starts the backend server on port 18080
		// itself.
		BackendServer.start(18080);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.Seltelor.seltelor", "com.Seltelor.seltelor.MainActivity");
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// decor view has the size the bitmap is made from; createBitmap needs a non-zero width and
		// height.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		View root = controller.get().getWindow().getDecorView();
		System.out.println("First screen of " + controller.get().getApplication().getClass().getSimpleName() + ":");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/first-screen.png");
		// The target directory may not exist yet, so it is created before the file is opened.
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("Picture: " + out.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Walks the tree depth first in child order; a view that is not VISIBLE is skipped
		// together with all its children, and empty texts are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
