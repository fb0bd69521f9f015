package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Plain stand-in for the YouTube player library (a player app's client, not rebuilt). A missing
 * player app is the one error that the user can mend, so only it has a dialog.
 */
public enum YouTubeInitializationResult {
	SERVICE_MISSING,
	UNKNOWN_ERROR;

	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("A video player app is needed to play this video.")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
