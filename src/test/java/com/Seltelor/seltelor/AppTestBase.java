/*
 * Gives each Robolectric test a freshly started BackendServer on port 18080 and a reset
 * FacebookStandIn, and after each test waits for the app's background threads to settle before
 * stopping the server. waitFor is the core helper: it drains the main looper, checks a condition
 * and sleeps briefly, until a 15-second deadline. This matters because app threads post their
 * answers to the main looper, and those answers only arrive while the looper is drained.
 * nextStarted and signIn build on it: one polls for an intent the activity started, the other
 * drives LoginActivity and polls the application's login state.
 */
package com.Seltelor.seltelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.Seltelor.seltelor.stub.BackendServer;
import com.facebook.FacebookStandIn;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts a fresh backend stand-in for each test and helps wait for the app's worker threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Replaced before every test; subclasses read its state and its recorded calls.
	 */
	protected BackendServer server;

	@Before
	public void startBackend() {
		server = BackendServer.start(18080);
		FacebookStandIn.reset();
	}

	@After
	public void stopBackend() throws Exception {
		// Runs through waitFor, so the main looper keeps running posted answers while the threads
		// finish. If they never settle, the test fails on the timeout.
		waitFor("the app's threads to settle", this::workersIdle);
		server.stop();
	}

	/**
	 * Whether the app's worker, timer and image threads are idle or ended, and the main looper has run
	 * what they posted. Otherwise a late answer reaches the main looper while Robolectric sets up the
	 * next test, before that test has an application.
	 */
	private boolean workersIdle() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			String name = entry.getKey().getName();
			// Threads are recognised only by default name prefixes: plain Thread, java.util.Timer
			// and Executors pool threads. A thread counts as busy unless it is WAITING, or is an
			// idle pool worker parked in ThreadPoolExecutor.getTask, which may be TIMED_WAITING.
			// Threads that have ended no longer appear in getAllStackTraces.
			boolean ours = name.startsWith("Thread-") || name.startsWith("Timer-") || name.startsWith("pool-");
			if (ours && entry.getKey().getState() != Thread.State.WAITING
					&& !Arrays.toString(entry.getValue()).contains("ThreadPoolExecutor.getTask")) {
				return false;
			}
		}
		// Even when every thread is quiet, what they posted must already have run on the main
		// looper.
		return shadowOf(Looper.getMainLooper()).isIdle();
	}

	protected MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (the app's threads post their answers to it). */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 25 ms for up to 15 s of wall-clock time.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Runs posted tasks before each check, so the condition sees their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(25);
		}
		// Always fails, with a message naming what was awaited.
		assertTrue("timed out waiting for " + what, false);
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/** Waits for the activity to start another one, and gives that intent. */
	protected Intent nextStarted(final Activity activity) throws Exception {
		// A one-element array lets the anonymous Callable hand back the intent it found.
		final Intent[] next = new Intent[1];
		waitFor("an activity to start", new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Signs the seeded user in as LoginActivity does, so the app holds loginInfo and the cookie. */
	protected void signIn(String email, String password) throws Exception {
		Intent login = intent(LoginActivity.class);
		LoginActivity activity = start(LoginActivity.class, login);
		type(activity, R.id.mailText, email);
		type(activity, R.id.passText, password);
		activity.findViewById(R.id.submitButton).performClick();
		waitFor("sign-in", new Callable<Boolean>() {
			public Boolean call() {
				return app().isLogined();
			}
		});
	}

	protected void type(Activity activity, int id, String text) {
		((android.widget.EditText) activity.findViewById(id)).setText(text);
	}

	protected int rows(ListView list) {
		// Counts data rows only: the adapter count minus header and footer views, or 0 before an
		// adapter is set. For example, 27 entries with 1 header and 2 footers give 24.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	protected static boolean shown(View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}
