/*
 * Keeps at most one progress dialog, in a static field, and shows simple alerts with an OK button.
 */
package com.ixnevio.gamecenter.utl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogManager {

	/**
	 * The field holds the dialog, and through it its activity, until dismiss clears it.
	 */
	private static ProgressDialog progressDialog;

	public static void showProgress(Activity activity, String title, String msg, boolean indeterminate, boolean cancelable) {
		// Any earlier dialog is closed first, so only the newest is tracked.
		dismiss();
		progressDialog = ProgressDialog.show(activity, title, msg, indeterminate, cancelable);
	}

	public static void dismiss() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// the activity's window is already gone
			}
			// Cleared even when dismissing failed, so the next call starts fresh.
			progressDialog = null;
		}
	}

	/** An alert with an OK button; icon is a drawable id, 0 for none. */
	public static void showDialog(Context context, String title, String msg, int icon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null);
		if (icon != 0) {
			builder.setIcon(icon);
		}
		builder.show();
	}
}
