/*
 * Checks that the launcher intent of the package resolves to MainActivity running under
 * MainApplication. It also checks that the first screen shows its join, sign and face buttons, and
 * that the guest button opens DiscoverActivity in its "list" mode.
 */
package com.Seltelor.seltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestBase {

	@Test
	public void launcherStartsMainActivityAndGuestOpensDiscover() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.Seltelor.seltelor");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

		MainActivity main = start(MainActivity.class, launch);
		assertTrue(main.getApplication() instanceof MainApplication);
		assertTrue(shown(main.findViewById(R.id.joinButton)));
		assertTrue(shown(main.findViewById(R.id.signButton)));
		assertTrue(shown(main.findViewById(R.id.faceButton)));
		Button guest = (Button) main.findViewById(R.id.guestButton);
		guest.performClick();
		Intent next = nextStarted(main);
		assertEquals(DiscoverActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("list", next.getStringExtra("discover"));
		// The start screen finishes itself after the guest choice, so it is not left under
		// Discover.
		assertTrue(main.isFinishing());
	}
}
