package com.Seltelor.seltelor.contents.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.Seltelor.seltelor.AppTestBase;
import com.Seltelor.seltelor.FacebookLoginActivity;
import com.Seltelor.seltelor.MainActivity;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.SimpleListActivity;
import com.Seltelor.seltelor.TwitterLoginActivity;
import com.Seltelor.seltelor.contents.ArtRoomActivity;
import com.Seltelor.seltelor.stub.TwitterSignIn;
import com.facebook.FacebookStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Account settings jobs: personal information, password, SNS links, notifications, profile edit. */
public class SettingsJobsTest extends AppTestBase {

	/**
	 * TwitterSignIn.userId is static, so a value set by one test would otherwise carry into the
	 * next test's Twitter sign-in.
	 */
	@After
	public void resetTwitter() {
		TwitterSignIn.userId = null;
	}

	/**
	 * Reads the record as the server stores it, so tests check what was saved rather than what a
	 * screen claims.
	 */
	private JSONObject user(String email) {
		return server.state().userByEmail(email);
	}

	/**
	 * The cast works for any TextView subclass, such as EditText and Button, so it reads input
	 * fields and labels alike.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The settings list as MenuView opens it. */
	private SimpleListActivity settings() {
		Intent i = intent(SimpleListActivity.class).putExtra("left", "menu").putExtra("right", "none")
				.putExtra("title", R.string.menu_settings).putExtra("type", "setting");
		return start(SimpleListActivity.class, i);
	}

	/** Taps the row with this title, as a user would, and gives the intent it starts. */
	private Intent tapRow(SimpleListActivity list, int title) throws Exception {
		ListView listView = (ListView) list.findViewById(R.id.listView);
		// Rows are built from the adapter rather than read from visible children, so a row below
		// the fold is still found.
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			View row = listView.getAdapter().getView(i, null, listView);
			// The tag is matched on the title plus a colon, so a title that is only the start of a
			// longer title cannot pick the wrong row.
			if (row.getTag().toString().startsWith(list.getString(title) + ":")) {
				listView.performItemClick(row, i, i);
				// Returns the intent the click started, so the caller can check its target and
				// start it.
				return nextStarted(list);
			}
		}
		// Fails the test outright when no row carries the title, instead of returning null.
		throw new AssertionError("no row " + list.getString(title));
	}

	private PersonalInfomationActivity personal(ActivityController<PersonalInfomationActivity> c) throws Exception {
		final PersonalInfomationActivity info = c.get();
		// The screen fills its fields only when the profile reply arrives, so a non-empty mail
		// field marks the load as finished.
		waitFor("user/personal.json", new Callable<Boolean>() {
			public Boolean call() {
				return text(info, R.id.settings_info_edit_mail).length() > 0;
			}
		});
		return info;
	}

	private PersonalInfomationActivity personal() throws Exception {
		// setup() runs create, start and resume, so the screen starts loading at once.
		return personal(Robolectric.buildActivity(PersonalInfomationActivity.class, intent(PersonalInfomationActivity.class)).setup());
	}

	private PasswordActivity password(PersonalInfomationActivity info) throws Exception {
		info.findViewById(R.id.settings_info_btn_pass).performClick();
		Intent next = nextStarted(info);
		// Checks the target before starting it, so a wrong destination fails with a clear message
		// rather than a cast error.
		assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
		return start(PasswordActivity.class, next);
	}

	private void save(PasswordActivity p, String current, String password, String confirm) {
		// All three fields are set before Save, so each call replaces whatever an earlier attempt
		// left in them.
		type(p, R.id.setting_changepass_edit_curpass, current);
		type(p, R.id.setting_changepass_edit_newpass, password);
		type(p, R.id.setting_changepass_edit_confirmpass, confirm);
		p.findViewById(R.id.setting_changepass_btn_save).performClick();
	}

	private void waitForText(final Activity a, final int id, final String text) throws Exception {
		// The quoted text becomes the wait's label, so a timeout names the message that never
		// appeared.
		waitFor("\"" + text + "\"", new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	/** Runs the activity that the caller started for a result, and hands its result back. */
	@SuppressWarnings("unchecked")
	private void runForResult(Activity caller, Intent started) throws Exception {
		// The class comes from the intent's component name, so any activity started for a result
		// can be run this way.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		final Activity a = Robolectric.buildActivity(type, started).setup().get();
		// The result is read only once the activity is finishing; reading it earlier would hand
		// back an unset result.
		waitFor(type.getSimpleName() + " to finish", new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		// Delivering the finished activity's code and data to the caller runs the caller's result
		// handling, as the system would.
		shadowOf(caller).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	private SNSActivity sns(PersonalInfomationActivity info, int button) throws Exception {
		info.findViewById(button).performClick();
		Intent next = nextStarted(info);
		// The SNS screen gets the profile's url and display name from the already loaded personal
		// screen.
		assertEquals("artist/1", next.getStringExtra("url"));
		assertEquals("Mina Seo", next.getStringExtra("username"));
		final SNSActivity sns = start(SNSActivity.class, next);
		// The SNS screen loads the account's links itself; its interact flag turning true marks
		// that load as finished.
		waitFor("user/personal.json", new Callable<Boolean>() {
			public Boolean call() {
				return sns.interact;
			}
		});
		return sns;
	}

	private static boolean checkMarked(Activity a, int id) {
		// Index 2 of getCompoundDrawables is the right-hand drawable; the linked buttons show a
		// mark there.
		return ((Button) a.findViewById(id)).getCompoundDrawables()[2] != null;
	}

	@Test
	public void personalInfoShowsAccountAndPasswordChangeSignsInWithTheNewOne() throws Exception {
		signIn("user@example.com", "password1");
		Intent next = tapRow(settings(), R.string.setting_Personal);
		PersonalInfomationActivity info = personal(Robolectric.buildActivity(PersonalInfomationActivity.class, next).setup());
		assertEquals("Mina Seo", text(info, R.id.settings_info_edit_name));
		assertEquals("user@example.com", text(info, R.id.settings_info_edit_mail));

		final PasswordActivity p = password(info);
		// An account that signed up with a password arrives with password_modified true, so the
		// current-password row is shown.
		assertTrue(p.getIntent().getBooleanExtra("password_modified", false));
		assertTrue(shown(p.findViewById(R.id.currentLayout)));
		save(p, "password1", "blue-rooms", "blue-rooms");
		waitFor("the toast", new Callable<Boolean>() {
			public Boolean call() {
				return p.getString(R.string.message_info_changed).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Both the server record and the stored preference must change; otherwise a later
		// automatic sign-in would still send the old password.
		assertEquals("blue-rooms", user("user@example.com").optString("password"));
		assertEquals("blue-rooms", p.getSharedPreferences("userPref", 0).getString("Password", null));

		app().logout();
		signIn("user@example.com", "blue-rooms");
		// A fresh sign-in with the new password reaching user key "1" shows the change applied to
		// the same account.
		assertEquals("1", app().getLoginInfo().userpk);
	}

	/** Types the profile fields, taps Save, and gives the screen. */
	private PersonalInfomationActivity saveProfile(PersonalInfomationActivity info, String name, String url, String birth) {
		type(info, R.id.settings_info_edit_name, name);
		type(info, R.id.settings_info_edit_url, url);
		type(info, R.id.settings_info_edit_birth, birth);
		info.findViewById(R.id.settings_info_btn_save).performClick();
		return info;
	}

	@Test
	public void personalInfoSavesNameUrlAndBirthDateAndTheMenuShowsTheNewName() throws Exception {
		signIn("user@example.com", "password1");
		Intent next = tapRow(settings(), R.string.setting_Personal);
		final PersonalInfomationActivity info = personal(Robolectric.buildActivity(PersonalInfomationActivity.class, next).setup());
		assertEquals("Mina Seo", text(info, R.id.settings_info_edit_name));
		assertEquals("artist/1", text(info, R.id.settings_info_edit_url));
		assertEquals("19840312", text(info, R.id.settings_info_edit_birth));

		// "1985" is a four-digit year, which the birth-date rule accepts alongside eight-digit
		// dates.
		saveProfile(info, "Mina Park", "mina-park", "1985");
		waitFor("the toast", new Callable<Boolean>() {
			public Boolean call() {
				return info.getString(R.string.message_info_changed).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		JSONObject user = user("user@example.com");
		assertEquals("Mina Park", user.getString("name_en"));
		assertEquals("Mina Park", user.getString("name_kr"));
		assertEquals("mina-park", user.getString("url"));
		assertEquals("1985", user.getString("birth_date"));
		// A successful save leaves the error line empty.
		assertEquals("", text(info, R.id.settings_info_text_error));

		SimpleListActivity list = settings();
		// The left button opens the menu, whose user line must show the new name without signing
		// in again.
		list.findViewById(R.id.leftButton).performClick();
		assertEquals("Mina Park", text(list, R.id.user));
		// A freshly opened personal screen reloads from the server, so it shows the saved url.
		assertEquals("mina-park", text(personal(), R.id.settings_info_edit_url));
	}

	@Test
	public void personalInfoShowsTheReasonForARefusedBirthDate() throws Exception {
		signIn("user@example.com", "password1");
		// "12345" has five digits, so it is neither YYYYMMDD nor YYYY, and the whole save is
		// refused.
		PersonalInfomationActivity info = saveProfile(personal(), "Mina Park", "artist/1", "12345");
		// The reason is waited for rather than asserted at once, because it shows up after the
		// save request returns.
		waitForText(info, R.id.settings_info_text_error, "Please enter the birth date as YYYYMMDD or YYYY.");
		assertEquals("Mina Seo", user("user@example.com").getString("name_en"));
		assertEquals("19840312", user("user@example.com").getString("birth_date"));
		// Because the save is refused, neither the stored record nor the signed-in user's cached
		// name changes.
		assertEquals("Mina Seo", app().getLoginInfo().name_en);
	}

	@Test
	public void ownRoomInfoSettingsButtonOpensPersonalInfo() throws Exception {
		signIn("user@example.com", "password1");
		// The room is opened with the values the test uses for the signed-in user's own room.
		final ArtRoomActivity room = start(ArtRoomActivity.class, intent(ArtRoomActivity.class).putExtra("type", "C").putExtra("idx", "1"));
		room.findViewById(R.id.infoButton).performClick();
		// The settings button appears only after the info panel opens.
		waitFor("the info panel", new Callable<Boolean>() {
			public Boolean call() {
				return shown(room.findViewById(R.id.settingButton));
			}
		});
		room.findViewById(R.id.settingButton).performClick();
		Intent next = nextStarted(room);
		assertEquals(PersonalInfomationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("user@example.com", text(personal(Robolectric.buildActivity(PersonalInfomationActivity.class, next).setup()), R.id.settings_info_edit_mail));
	}

	@Test
	public void passwordChangeRefusesShortMismatchedAndWrongCurrentPasswords() throws Exception {
		signIn("user@example.com", "password1");
		PasswordActivity p = password(personal());
		save(p, "password1", "abc", "abc");
		// A three-letter password is refused on the screen itself, so the error is set before any
		// request is sent.
		assertEquals(p.getString(R.string.alert_no_password), text(p, R.id.setting_changepass_text_error));
		save(p, "password1", "blue-rooms", "blue-room");
		// A confirmation that differs by one letter is also refused at once, with its own message.
		assertEquals("password error", text(p, R.id.setting_changepass_text_error));
		save(p, "password9", "blue-rooms", "blue-rooms");
		// A wrong current password can only be caught by the server, hence the wait.
		waitForText(p, R.id.setting_changepass_text_error, "The current password is wrong.");
		// After all three refusals, the stored password is unchanged.
		assertEquals("password1", user("user@example.com").optString("password"));
	}

	@Test
	public void facebookJoinedAccountSetsItsFirstPasswordWithoutACurrentOne() throws Exception {
		FacebookStandIn.userId = "100000000000077";
		FacebookStandIn.userEmail = "sky@example.com";
		MainActivity main = start(MainActivity.class, intent(MainActivity.class));
		main.findViewById(R.id.faceButton).performClick();
		// The Facebook button starts a login activity for a result; running it to completion
		// finishes the sign-up.
		runForResult(main, nextStarted(main));
		waitFor("the Facebook sign-up", new Callable<Boolean>() {
			public Boolean call() {
				return app().isLogined();
			}
		});

		PasswordActivity p = password(personal());
		// An account made through Facebook has never set a password, so the flag is false and the
		// current-password row is hidden.
		assertFalse(p.getIntent().getBooleanExtra("password_modified", true));
		assertFalse(shown(p.findViewById(R.id.currentLayout)));
		// The current password is left empty, because no current password exists to enter.
		save(p, "", "sky-first", "sky-first");
		waitFor("the first password", new Callable<Boolean>() {
			public Boolean call() {
				return "sky-first".equals(user("sky@example.com").optString("password"));
			}
		});
		// Once a first password is set, reopening the screen reports password_modified true.
		assertTrue(password(personal()).getIntent().getBooleanExtra("password_modified", false));
	}

	@Test
	public void snsLinksFacebookAndTwitterAndSetsPostingThenUnlinks() throws Exception {
		signIn("user@example.com", "password1");
		// The controller is kept so the screen can be paused and resumed near the end.
		ActivityController<PersonalInfomationActivity> controller = Robolectric.buildActivity(PersonalInfomationActivity.class,
				intent(PersonalInfomationActivity.class)).setup();
		PersonalInfomationActivity info = personal(controller);
		String notLinked = info.getString(R.string.personal_account_no_link, "Facebook");

		SNSActivity fb = sns(info, R.id.settings_info_btn_facebook);
		assertEquals(notLinked, text(fb, R.id.setting_sns_text));
		// While unlinked, the same button starts the Facebook sign-in instead of unlinking.
		fb.findViewById(R.id.settings_sns_btn_unlink).performClick();
		Intent login = nextStarted(fb);
		assertEquals(FacebookLoginActivity.class.getName(), login.getComponent().getClassName());
		runForResult(fb, login);
		waitForText(fb, R.id.setting_sns_text, info.getString(R.string.personal_account_linked, "Facebook", "Mina Seo"));
		assertEquals(FacebookStandIn.userId, user("user@example.com").optString("facebook_uid"));
		// After linking, the button reads as disconnect.
		assertEquals(info.getString(R.string.personal_button_disconnect), text(fb, R.id.settings_sns_btn_unlink));
		fb.findViewById(R.id.settings_sns_chk_post).performClick();
		// Checking the posting box stores 2 under this preference key.
		assertEquals(2, fb.getSharedPreferences("userPref", 0).getInt("facebook_publish1", 0));

		TwitterSignIn.userId = 4242L;
		SNSActivity tw = sns(info, R.id.settings_info_btn_twiiter);
		tw.findViewById(R.id.settings_sns_btn_unlink).performClick();
		login = nextStarted(tw);
		assertEquals(TwitterLoginActivity.class.getName(), login.getComponent().getClassName());
		runForResult(tw, login);
		waitForText(tw, R.id.setting_sns_text, info.getString(R.string.personal_account_linked, "Twitter", "Mina Seo"));
		assertEquals("4242", user("user@example.com").optString("twitter_uid"));
		tw.findViewById(R.id.settings_sns_chk_post).performClick();
		assertEquals(2, tw.getSharedPreferences("userPref", 0).getInt("twitter_publish1", 0));

		// The Facebook screen is still alive; now that the account is linked, its button unlinks
		// it.
		fb.findViewById(R.id.settings_sns_btn_unlink).performClick();
		waitForText(fb, R.id.setting_sns_text, notLinked);
		// optString with a null fallback returns null only when the key is gone, so this proves
		// the link was removed from the record.
		assertNull(user("user@example.com").optString("facebook_uid", null));

		// Pausing and resuming makes the personal screen refresh its link marks: Twitter marked,
		// Facebook not.
		controller.pause().resume();
		waitFor("the links on return", new Callable<Boolean>() {
			public Boolean call() {
				return checkMarked(info, R.id.settings_info_btn_twiiter);
			}
		});
		assertFalse(checkMarked(info, R.id.settings_info_btn_facebook));
	}

	@Test
	public void notificationRowOpensTheTwelveBoxesAndLeavingSavesThem() throws Exception {
		signIn("user@example.com", "password1");
		Intent next = tapRow(settings(), R.string.setting_notifications);
		assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
		final NotificationsActivity n = start(NotificationsActivity.class, next);
		final CheckBox followersMail = (CheckBox) n.findViewById(R.id.settings_noti_chk_follower_mail);
		final CheckBox exhibitionMobile = (CheckBox) n.findViewById(R.id.settings_noti_chk_exhibition_mobi);
		waitFor("user/notification.json", new Callable<Boolean>() {
			public Boolean call() {
				// Both boxes start checked once the stored settings load, so their being checked
				// marks the load as finished.
				return followersMail.isChecked() && exhibitionMobile.isChecked();
			}
		});
		followersMail.performClick();
		exhibitionMobile.performClick();
		// The menu button finishes the screen at once, while the save reaches the server
		// afterwards, hence the wait below.
		n.findViewById(R.id.menuButton).performClick();
		assertTrue(n.isFinishing());
		final JSONObject notify = user("user@example.com").getJSONObject("notify");
		waitFor("user/notificationModify.json", new Callable<Boolean>() {
			public Boolean call() {
				return "N".equals(notify.optString("newfollowers_e"));
			}
		});
		assertEquals("N", notify.getString("exhibition_m"));
		// The follower mobile box was never touched, so it keeps Y.
		assertEquals("Y", notify.getString("newfollowers_m"));

		final NotificationsActivity again = start(NotificationsActivity.class, intent(NotificationsActivity.class));
		waitFor("the saved boxes", new Callable<Boolean>() {
			public Boolean call() {
				// A new screen reads the saved settings back, so the untouched mobile box is
				// checked and the mail box is not.
				return ((CheckBox) again.findViewById(R.id.settings_noti_chk_follower_mobi)).isChecked();
			}
		});
		assertFalse(((CheckBox) again.findViewById(R.id.settings_noti_chk_follower_mail)).isChecked());
	}

	@Test
	public void leavingNotificationsBeforeTheyLoadKeepsTheStoredSettings() throws Exception {
		signIn("user@example.com", "password1");
		// Only create() runs, and the screen is left at once, before its settings could load.
		NotificationsActivity n = Robolectric.buildActivity(NotificationsActivity.class, intent(NotificationsActivity.class)).create().get();
		n.findViewById(R.id.menuButton).performClick();
		assertTrue(n.isFinishing());
		// Waits for the load request to create the settings, then sleeps and idles the main looper
		// so any late save would already have landed.
		waitFor("user/notification.json", () -> user("user@example.com").has("notify"));
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		JSONObject notify = user("user@example.com").getJSONObject("notify");
		// All six checked keys are still Y, so leaving before the load did not save the unloaded
		// boxes as off.
		for (String key : new String[] {"newfollowers_m", "newfollowers_e", "messages_m", "invite_e", "exhibition_m", "exhibition_e"}) {
			assertEquals(key, "Y", notify.getString(key));
		}
	}
}
