/*
 * Logout confirmation that shares the MyahkVoicePrefs file and its user_id key with Backend.signIn
 * and the tests, which read that key after each button. Cancel has no listener and leaves the key
 * in place.
 */
package jp.renvolin.myahkvoice.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.renvolin.myahkvoice.R;
import jp.renvolin.myahkvoice.activities.LoginActivity;

/**
 * Asks to confirm the logout; OK forgets the stored user and shows LoginActivity.
 */
public class LogoutFragment extends DialogFragment {

	/**
	 * Must match the file name that Backend.signIn writes and the tests read, or logout would
	 * clear a different file.
	 */
	private static final String PREFS_NAME = "MyahkVoicePrefs";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.logout_confirm)
				.setPositiveButton(R.string.action_logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Activity activity = getActivity();
						// commit() writes before it returns, so the key is already gone when
						// LoginActivity is started on the next line.
						activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit().remove("user_id").commit();
						activity.startActivity(new Intent(activity, LoginActivity.class));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
