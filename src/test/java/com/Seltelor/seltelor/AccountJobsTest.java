/*
 * Drives the account screens under Robolectric against the test server inherited from AppTestBase.
 * Each test starts an activity, types into its fields and clicks. It then checks the screen opened
 * next, the login info held by the application, the userPref preferences and the server's state of
 * users, sessions and mailed codes. Screens answer from worker threads, so tests poll with waitFor
 * for a visible change, such as the submit button being enabled again, before asserting. Facebook
 * screens are run by hand through the facebook helper.
 */
package com.Seltelor.seltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Seltelor.seltelor.contents.newsfeed.NewsFeedActivity;
import com.Seltelor.seltelor.contents.settings.PersonalInfomationActivity;
import com.facebook.FacebookStandIn;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: launch with auto-login, sign in, join, confirm, find password, Facebook, silent re-login, sign out. */
public class AccountJobsTest extends AppTestBase {

	// ---- launch ----

	@Test
	public void launchWithEmailAutoLoginSignsInAndOpensDiscover() throws Exception {
		// AutoLogin 1 goes with an email and password stored in ID and Password; main is expected
		// to sign in with them without showing a login screen.
		prefs().edit().putBoolean("Enabled_AutoLogin", true).putInt("AutoLogin", 1).putString("ID", "user@example.com").putString("Password", "password1").commit();
		MainActivity main = start(MainActivity.class, intent(MainActivity.class));
		Intent next = nextStarted(main);
		assertEquals(DiscoverActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Mina Seo", app().getLoginInfo().name_en);
		// Main finishes once it has handed over to Discover.
		assertTrue(main.isFinishing());
	}

	// ---- sign in ----

	@Test
	public void signInStoresLoginAndAutoLoginThenOpensDiscover() throws Exception {
		LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
		type(login, R.id.mailText, "user@example.com");
		type(login, R.id.passText, "password1");
		login.findViewById(R.id.submitButton).performClick();
		Intent next = nextStarted(login);
		assertEquals(DiscoverActivity.class.getName(), next.getComponent().getClassName());
		// A successful sign-in opens Discover in its list mode.
		assertEquals("list", next.getStringExtra("discover"));
		assertEquals("1", app().getLoginInfo().userpk);
		// The typed credentials are saved with AutoLogin 1, which is the same state the launch
		// test above starts from.
		assertEquals(1, prefs().getInt("AutoLogin", 0));
		assertTrue(prefs().getBoolean("Enabled_AutoLogin", false));
		assertEquals("user@example.com", prefs().getString("ID", null));
		assertEquals("password1", prefs().getString("Password", null));
		assertTrue(login.isFinishing());
	}

	@Test
	public void signInRefusesShortFieldsAndWrongPassword() throws Exception {
		final LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
		// Checks run in order: a too-short email and then a too-short password are refused locally
		// with toasts, while a wrong password reaches the server and is reported in logLabel.
		type(login, R.id.mailText, "u@e");
		type(login, R.id.passText, "password1");
		// The submit button being enabled again marks each answer as handled, so the next field
		// can be changed safely.
		submitAndWaitForButton(login);
		assertEquals(login.getString(R.string.alert_no_mail), ShadowToast.getTextOfLatestToast());
		type(login, R.id.mailText, "user@example.com");
		type(login, R.id.passText, "pw1");
		submitAndWaitForButton(login);
		assertEquals(login.getString(R.string.alert_no_password), ShadowToast.getTextOfLatestToast());
		type(login, R.id.passText, "wrongpassword");
		submitAndWaitForButton(login);
		assertEquals(login.getString(R.string.alert_login_fail), ((TextView) login.findViewById(R.id.logLabel)).getText().toString());
		assertFalse(app().isLogined());
		// None of the refusals opens another screen.
		assertNull(shadowOf(login).getNextStartedActivity());
		// No answer from the server (out of reach): the screen says so and the button works again.
		server.stop();
		submitAndWaitForButton(login);
		assertEquals(login.getString(R.string.alert_error), ((TextView) login.findViewById(R.id.logLabel)).getText().toString());
	}

	@Test
	public void signInWithUnconfirmedAccountOpensConfirmation() throws Exception {
		// Joining leaves the account unconfirmed, so the later sign-in must divert to confirmation
		// and carry the email and password with it.
		join("new.user@example.com", "secret99", "New User");
		LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
		type(login, R.id.mailText, "new.user@example.com");
		type(login, R.id.passText, "secret99");
		login.findViewById(R.id.submitButton).performClick();
		Intent next = nextStarted(login);
		assertEquals(ConfirmationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("new.user@example.com", next.getStringExtra("email"));
		assertEquals("secret99", next.getStringExtra("password"));
		assertFalse(app().isLogined());
	}

	// ---- join ----

	@Test
	public void joinChecksEmailJoinsAndOpensConfirmation() throws Exception {
		Intent next = join("new.user@example.com", "secret99", "New User");
		assertEquals(ConfirmationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("new.user@example.com", next.getStringExtra("email"));
		assertEquals("secret99", next.getStringExtra("password"));
		JSONObject user = server.state().userByEmail("new.user@example.com");
		assertEquals("New User", user.getString("name_en"));
		// The server keeps the new account unconfirmed until the mailed code is entered.
		assertFalse(user.getBoolean("confirmed"));
		assertNotNull(server.mailedCode("new.user@example.com"));
	}

	@Test
	public void joinRefusesTakenEmailAndTermsLinkOpensTerms() throws Exception {
		final JoinActivity joinScreen = start(JoinActivity.class, intent(JoinActivity.class));
		// The email typed here already belongs to an account on the server.
		type(joinScreen, R.id.mailText, "jun@example.com");
		type(joinScreen, R.id.passText, "secret99");
		type(joinScreen, R.id.nameText, "Someone");
		joinScreen.findViewById(R.id.submitButton).performClick();
		// The refusal opens no screen, so the test polls logLabel for text instead.
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) joinScreen.findViewById(R.id.logLabel)).getText().length() > 0;
			}
		});
		assertEquals(joinScreen.getString(R.string.alert_join_duplicated_mail), ((TextView) joinScreen.findViewById(R.id.logLabel)).getText().toString());
		assertNull(shadowOf(joinScreen).getNextStartedActivity());

		joinScreen.findViewById(R.id.terms).performClick();
		Intent terms = nextStarted(joinScreen);
		assertEquals(SimpleListActivity.class.getName(), terms.getComponent().getClassName());
		SimpleListActivity list = start(SimpleListActivity.class, terms);
		// The terms link lists two rows in SimpleListActivity.
		assertEquals(2, rows((ListView) list.findViewById(R.id.listView)));
	}

	// ---- confirm ----

	@Test
	public void confirmWithMailedCodeSignsInAndOpensDiscover() throws Exception {
		Intent confirm = join("new.user@example.com", "secret99", "New User");
		ConfirmationActivity screen = start(ConfirmationActivity.class, confirm);
		// The mailed code goes into the confirmation screen's mailText field.
		type(screen, R.id.mailText, server.mailedCode("new.user@example.com"));
		screen.findViewById(R.id.submitButton).performClick();
		Intent next = nextStarted(screen);
		assertEquals(DiscoverActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(server.state().userByEmail("new.user@example.com").getBoolean("confirmed"));
		assertEquals("New User", app().getLoginInfo().name_en);
	}

	@Test
	public void confirmRefusesWrongCodeAndResendMailsTheCodeAgain() throws Exception {
		Intent confirm = join("new.user@example.com", "secret99", "New User");
		final String code = server.mailedCode("new.user@example.com");
		final ConfirmationActivity screen = start(ConfirmationActivity.class, confirm);
		// Picks a code certain to differ from the mailed one, whatever that was.
		type(screen, R.id.mailText, code.equals("000000") ? "111111" : "000000");
		screen.findViewById(R.id.submitButton).performClick();
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.submitButton).isEnabled();
			}
		});
		assertEquals(screen.getString(R.string.alert_confirmation_fail), ((TextView) screen.findViewById(R.id.logLabel)).getText().toString());
		assertFalse(server.state().userByEmail("new.user@example.com").getBoolean("confirmed"));

		// The mailed list is cleared under the server state's lock, so the check after the resend
		// proves a new mail went out with the same code.
		synchronized (server.state()) {
			server.state().mailed.clear();
		}
		screen.findViewById(R.id.resendButton).performClick();
		waitFor("the resend", new Callable<Boolean>() {
			public Boolean call() {
				return screen.getString(R.string.message_ver_mail_sent).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(code, server.mailedCode("new.user@example.com"));
		assertFalse(app().isLogined());

		// No answer from the server: the code and the resend each say so, and the code can be sent again.
		server.stop();
		final TextView log = (TextView) screen.findViewById(R.id.logLabel);
		type(screen, R.id.mailText, code);
		screen.findViewById(R.id.submitButton).performClick();
		waitFor("the confirm error", () -> screen.findViewById(R.id.submitButton).isEnabled());
		assertEquals(screen.getString(R.string.alert_error), log.getText().toString());
		// The label is cleared so the resend's wait can only pass on text written by the resend
		// itself.
		log.setText("");
		screen.findViewById(R.id.resendButton).performClick();
		waitFor("the resend error", () -> screen.getString(R.string.alert_error).equals(log.getText().toString()));
	}

	// ---- find password ----

	@Test
	public void findPasswordAcceptsKnownEmailAndOpensLogin() throws Exception {
		// The email arrives as an extra rather than being typed.
		Intent caller = intent(FindPasswordActivity.class).putExtra("email", "jun@example.com");
		FindPasswordActivity screen = start(FindPasswordActivity.class, caller);
		screen.findViewById(R.id.submitButton).performClick();
		Intent next = nextStarted(screen);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(screen.getString(R.string.message_ver_mail_sent), ShadowToast.getTextOfLatestToast());
		String temporary = server.mailedCode("jun@example.com");
		// The server replaces the password with the mailed temporary one, and signing in with it
		// proves that it works.
		assertEquals(temporary, server.state().userByEmail("jun@example.com").getString("password"));
		signIn("jun@example.com", temporary);
	}

	@Test
	public void findPasswordRefusesUnknownEmail() throws Exception {
		final FindPasswordActivity screen = start(FindPasswordActivity.class, intent(FindPasswordActivity.class).putExtra("email", "nobody@example.com"));
		screen.findViewById(R.id.submitButton).performClick();
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) screen.findViewById(R.id.logLabel)).getText().length() > 0;
			}
		});
		assertEquals(screen.getString(R.string.alert_find_password_fail), ((TextView) screen.findViewById(R.id.logLabel)).getText().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	// ---- Facebook (and launch with Facebook auto-login) ----

	@Test
	public void launchWithFacebookAutoLoginSignsInKnownFacebookUser() throws Exception {
		// AutoLogin 2 goes with a Facebook id in ID; userId makes the Facebook sign-in yield that
		// same id, which the server ties to user pk 3.
		prefs().edit().putBoolean("Enabled_AutoLogin", true).putInt("AutoLogin", 2).putString("ID", "100003").commit();
		FacebookStandIn.userId = "100003";
		MainActivity main = start(MainActivity.class, intent(MainActivity.class));
		Intent discover = facebook(main);
		assertEquals("3", app().getLoginInfo().userpk);
		assertEquals(2, prefs().getInt("AutoLogin", 0));
		assertEquals("100003", prefs().getString("ID", null));
		assertEquals("Ana Lima", menuName(discover));
	}

	@Test
	public void facebookFromLoginJoinsNewUserThenSignsIn() throws Exception {
		// With showSNS set the login screen offers the Facebook button; the Facebook id here
		// belongs to no user, so the app joins one from the Facebook profile and signs in as it.
		LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class).putExtra("showSNS", true));
		login.findViewById(R.id.faceButton).performClick();
		Intent discover = facebook(login);
		JSONObject user = server.state().userByEmail("jamie.lee@example.com");
		assertEquals("100000000000001", user.getString("facebook_uid"));
		assertEquals(String.valueOf(user.getInt("idx")), app().getLoginInfo().userpk);
		assertEquals("Jamie Lee", menuName(discover));
	}

	@Test
	public void facebookFromJoinSignsInKnownUser() throws Exception {
		// From the join screen, a Facebook id that already has an account signs in instead of
		// joining.
		FacebookStandIn.userId = "100003";
		JoinActivity joinScreen = start(JoinActivity.class, intent(JoinActivity.class).putExtra("showSNS", true));
		joinScreen.findViewById(R.id.faceButton).performClick();
		Intent discover = facebook(joinScreen);
		assertEquals("3", app().getLoginInfo().userpk);
		assertEquals("Ana Lima", menuName(discover));
	}

	// ---- silent re-login ----

	@Test
	public void requestAfterServerLostSessionSignsInAgainAndIsAnswered() throws Exception {
		signedIn("user@example.com", "password1");
		// Dropping every server session makes the next request fail as logged out; the screen must
		// sign in again with the stored credentials and still get its answer.
		synchronized (server.state()) {
			server.state().sessions.clear();
		}
		final PersonalInfomationActivity personal = start(PersonalInfomationActivity.class, intent(PersonalInfomationActivity.class));
		waitFor("the account", new Callable<Boolean>() {
			public Boolean call() {
				return "user@example.com".equals(((TextView) personal.findViewById(R.id.settings_info_edit_mail)).getText().toString());
			}
		});
		assertTrue(app().isLogined());
		// Exactly one session after the reload means the silent sign-in ran once.
		assertEquals(1, server.state().sessions.size());
	}

	@Test
	public void failedSilentReLoginClearsLoginAndOpensLoginThatFinishesAfterSignIn() throws Exception {
		signedIn("user@example.com", "password1");
		// The stored password no longer matches, so the silent re-login is refused.
		prefs().edit().putString("Password", "changedElsewhere").commit();
		synchronized (server.state()) {
			server.state().sessions.clear();
		}
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler is swapped so that a crash on the news feed's worker thread is
		// recorded instead of being lost; it is restored after a short sleep that gives that
		// thread time to end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		start(NewsFeedActivity.class, intent(NewsFeedActivity.class));
		final Intent[] forced = new Intent[1];
		waitFor("the forced sign-in", new Callable<Boolean>() {
			public Boolean call() {
				// The forced login is started from the application context, so the application's
				// list of started screens is polled rather than an activity's.
				forced[0] = shadowOf(app()).getNextStartedActivity();
				return forced[0] != null;
			}
		});
		assertEquals(LoginActivity.class.getName(), forced[0].getComponent().getClassName());
		// finish_after_login makes the login screen close after signing in instead of opening
		// Discover, which the last assertion checks.
		assertTrue(forced[0].getBooleanExtra("finish_after_login", false));
		assertFalse(app().isLogined());
		Thread.sleep(200);
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertNull("the news feed's thread died", crash[0]);

		LoginActivity login = start(LoginActivity.class, forced[0]);
		type(login, R.id.mailText, "user@example.com");
		type(login, R.id.passText, "password1");
		login.findViewById(R.id.submitButton).performClick();
		waitFor("the sign-in to finish", new Callable<Boolean>() {
			public Boolean call() {
				return app().isLogined();
			}
		});
		waitFor("the screen to finish", () -> login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// ---- sign out ----

	@Test
	public void signOutClearsAccountAndMainDoesNotSignInAgain() throws Exception {
		signedIn("user@example.com", "password1");
		assertEquals(1, prefs().getInt("AutoLogin", 0));
		// A cookie is set first so the test can prove that signing out clears cookies.
		CookieManager.getInstance().setCookie("http://127.0.0.1:18080/", "seen=1");
		Intent settings = intent(SimpleListActivity.class).putExtra("left", "menu").putExtra("right", "none")
				.putExtra("title", R.string.menu_settings).putExtra("type", "setting");
		SimpleListActivity list = start(SimpleListActivity.class, settings);
		ListView view = (ListView) list.findViewById(R.id.listView);
		int at = 0;
		// Settings rows are found by a tag starting with the sign-out label followed by ":".
		while (!view.getAdapter().getView(at, null, view).getTag().toString().startsWith(list.getString(R.string.setting_sign_out) + ":")) {
			at++;
		}
		view.performItemClick(view.getAdapter().getView(at, null, view), at, at);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms the sign-out dialog; idling the main looper then runs the work the click
		// posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		Intent main = nextStarted(list);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// is_no_auto_login tells MainActivity not to sign in again from stored credentials.
		assertTrue(main.getBooleanExtra("is_no_auto_login", false));
		assertFalse(app().isLogined());
		assertNull(prefs().getString("ID", null));
		assertNull(prefs().getString("Password", null));
		assertFalse(prefs().getBoolean("Enabled_AutoLogin", false));
		assertFalse(CookieManager.getInstance().hasCookies());
		assertTrue(list.isFinishing());

		// Started with that same intent, Main must open nothing within half a second, and the
		// Cookie prefs must hold no name.
		MainActivity again = start(MainActivity.class, main);
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertFalse(app().isLogined());
		assertNull(app().getSharedPreferences("Cookie", 0).getString("name", null));
	}

	// ---- helpers ----

	/** Signs in as AppTestBase does, waits for Discover to be opened, and forgets it (Robolectric keeps one list of started screens for the whole app). */
	private void signedIn(String email, String password) throws Exception {
		signIn(email, password);
		waitFor("Discover", () -> {
			Intent next = shadowOf(app()).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(DiscoverActivity.class.getName());
		});
	}

	private SharedPreferences prefs() {
		// The app's own preferences, where the login screen stores ID, Password and the auto-login
		// flags.
		return app().getSharedPreferences("userPref", 0);
	}

	private void submitAndWaitForButton(final Activity screen) throws Exception {
		// The button is disabled while a request is under way, so waiting for it to be enabled
		// waits for the answer.
		final Button submit = (Button) screen.findViewById(R.id.submitButton);
		submit.performClick();
		waitFor("the answer", new Callable<Boolean>() {
			public Boolean call() {
				return submit.isEnabled();
			}
		});
	}

	/** Joins through JoinActivity and gives the intent it starts. */
	private Intent join(String email, String password, String name) throws Exception {
		JoinActivity screen = start(JoinActivity.class, intent(JoinActivity.class));
		type(screen, R.id.mailText, email);
		type(screen, R.id.passText, password);
		type(screen, R.id.nameText, name);
		screen.findViewById(R.id.submitButton).performClick();
		return nextStarted(screen);
	}

	/** The host's part: runs the FacebookLoginActivity the caller started for a result, hands the result back, and gives the next screen. */
	private Intent facebook(Activity caller) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(FacebookLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		// The caller must ask for the Facebook sign-in with request code 2.
		assertEquals(2, started.requestCode);
		// The for-result intent also sits in the plain started list; checking it there consumes
		// it, so the later nextStarted returns Discover.
		assertEquals(started.intent, shadowOf(caller).getNextStartedActivity());
		// setup drives the screen through its lifecycle so that the sign-in begins.
		final FacebookLoginActivity fb = Robolectric.buildActivity(FacebookLoginActivity.class, started.intent).setup().get();
		waitFor("the Facebook sign-in", () -> fb.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		// The result goes back to the caller's onActivityResult, which then signs in and opens
		// Discover.
		shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(fb).getResultIntent());
		Intent next = nextStarted(caller);
		assertEquals(DiscoverActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(caller.isFinishing());
		return next;
	}

	/** Opens the menu in the Discover screen and gives the user name shown there. */
	private String menuName(Intent discover) {
		DiscoverActivity screen = start(DiscoverActivity.class, discover);
		// The user's name is shown in the menu, which opens from the menu button.
		screen.findViewById(R.id.menuButton).performClick();
		return ((TextView) screen.findViewById(R.id.user)).getText().toString();
	}
}
