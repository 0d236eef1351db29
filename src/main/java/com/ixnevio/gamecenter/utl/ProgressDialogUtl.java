/*
 * Shows at most one non-cancelable progress dialog at a time, kept in static fields shared by
 * every caller. showProgress creates and shows it, the setMessage calls rewrite its text from the
 * saved prefix, and dismiss hides it. dismiss also resets the prefix and counters, so the next
 * showProgress starts fresh. The four-argument form shows "prefix count/total", and the
 * three-argument form shows only the prefix.
 */
package com.ixnevio.gamecenter.utl;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public class ProgressDialogUtl {
	private static ProgressDialog dialog = null;

	private static int messageNum = 0;

	private static int totalNum = 0;

	private static String message = "";

	public static void showProgress(Context context, String msg, int totalN,
			boolean indeterminate) {

		// A call made while a dialog is already up is ignored, including its new message and
		// total.
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			totalNum = totalN;
			message = msg;
			dialog.setMessage(msg + messageNum + "/" + totalNum);
			dialog.setIndeterminate(indeterminate);
			dialog.setCancelable(false);

			/*
			 * 调整窗口位置
			 */

			Window mWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = mWindow.getAttributes();

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			int height = wm.getDefaultDisplay().getHeight();

			lp.x = 0;
			// Offsets the window by half the screen height; on a 1920-pixel-tall display, y
			// becomes 960.
			lp.y = height / 2;

			dialog.onWindowAttributesChanged(lp);

			dialog.show();
		}
	}

	public static void showProgress(Context context, String msg,
			boolean indeterminate) {

		if (dialog == null) {
			dialog = new ProgressDialog(context);
			message = msg;
			dialog.setMessage(msg);
			dialog.setIndeterminate(indeterminate);
			dialog.setCancelable(false);

			/*
			 * 调整窗口位置
			 */

			Window mWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = mWindow.getAttributes();

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			int height = wm.getDefaultDisplay().getHeight();

			lp.x = 0;
			lp.y = height / 2;

			dialog.onWindowAttributesChanged(lp);

			dialog.show();
		}
	}

	public static void setMessage(int num) {
		// Stored even with no dialog, so a later four-argument showProgress starts from this
		// count. For example, prefix "Loading ", count 3 and total 10 show "Loading 3/10".
		messageNum = num;
		if (dialog != null) {
			dialog.setMessage(message + messageNum + "/" + totalNum);
		}
	}

	public static void setMessage(String per) {

		if (dialog != null) {
			dialog.setMessage(message + per);
		}
	}

	public static void dismiss() {

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		messageNum = 0;
		totalNum = 0;
		message = "";
	}
}
