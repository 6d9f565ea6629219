/*
 * All the work happens in onCreate, with no layout. It reads the cached id from private prefs and
 * calls TwitterSignIn.signIn only when none is cached. It stores whatever signIn returns, sets the
 * result and finishes at once. logout is the only other entry point, and it drops the cached id so
 * the next start signs in again.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.Seltelor.seltelor.stub.TwitterSignIn;

/**
 * Signs in to Twitter and hands back the user's id as the long extra "T_UID" (when started with
 * "returnUid"). The id is kept in prefs "twitterPref" until logout, so a later sign-in returns it
 * without asking Twitter again. A cancelled sign-in gives RESULT_CANCELED.
 */
public class TwitterLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref = getSharedPreferences("twitterPref", MODE_PRIVATE);
		long uid = pref.getLong("T_UID", 0);
		// Zero stands for "nothing cached", so a stored id of 0 counts as absent and triggers a
		// fresh sign-in.
		if (uid == 0) {
			uid = TwitterSignIn.signIn();
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("T_UID", uid);
			editor.commit();
		}

		if (uid != 0) {
			Intent data = new Intent();
			// Without returnUid the caller still gets RESULT_OK, with an empty intent.
			if (getIntent().getBooleanExtra("returnUid", false)) {
				data.putExtra("T_UID", uid);
			}
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	public static void logout(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("twitterPref", Context.MODE_PRIVATE).edit();
		editor.remove("T_UID");
		editor.commit();
	}
}
