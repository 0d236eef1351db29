/*
 * Handles two broadcasts. Boot completion reschedules every notification saved through
 * SharePreferenceUtl. The app's own "com.ixnevio.notification" alarm posts a notification unless
 * this app's task is on top. Saved entries map a time in epoch milliseconds, stored as a string
 * key, to the notification text. putAlarmM posts at once for past times and otherwise sets a daily
 * repeating alarm whose title, content and time extras come back to onReceive. A saved entry is
 * removed only when its notification is actually posted.
 */
package com.ixnevio.notification;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixnevio.gamecenter.ResourceUtils;

import java.util.List;
import java.util.Map;

public class NotifBroadCast extends BroadcastReceiver {

	/**
	 * Static, so each alarm gets a distinct PendingIntent request code within one process; it
	 * starts again from 1 when the process restarts.
	 */
	private static int requestCode = 1;

	private static final String PATH_ACTIVITY = "com.ixnevio.gamecenter" + ".GameCenterActivity";

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("onReceive");
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			System.out.println("NotifBroadCast ACTION_BOOT_COMPLETED");
			setAlarmTime(context);
		} else if (action.equals("com.ixnevio.notification")) {// 闹铃发出广播

			System.out.println("NotifBroadCast onReceive:" + intent.getStringExtra("title") + ":" + intent.getStringExtra("content"));
			// When the app is in front, no notification is posted and the saved entry is kept, so
			// the next boot reschedules it.
			if (isTopActivity(context)) {
				System.out.println("NotifBroadCast isTopActivity exit");
			} else {
				sendNotification(context, intent.getStringExtra("title"), intent.getStringExtra("content"));
				SharePreferenceUtl.removeKey(context, intent.getStringExtra("time"));
			}
		}
	}

	/**
	 * 重新设置所有保存的闹钟
	 * 
	 * @param context
	 */
	private void setAlarmTime(Context context) {
		Map<String, String> map = SharePreferenceUtl.getKeyValues(context);
		System.out.println("NotifBroadCast map:" + map);
		for (String key : map.keySet()) {
			System.out.println("key:" + key);
			System.out.println("content:" + map.get(key));
			// Each key must parse as a long; a non-numeric key makes Long.valueOf throw
			// NumberFormatException.
			putAlarmM(context, map.get(key), Long.valueOf(key));
		}
	}

	/**
	 * 发送通知
	 * 
	 * @param context
	 * @param title
	 * @param content
	 */
	private void sendNotification(Context context, String title, String content) {
		Notification notif = new Notification();

		System.out.println("zhang");
		Intent intent = new Intent();
		String pack = context.getPackageName();
		ComponentName comp = new ComponentName(pack, PATH_ACTIVITY);
		intent.setComponent(comp);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 点击通知打开GameCenterActivity
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		// FLAG_AUTO_CANCEL removes the notification when the user taps it, and the tap opens
		// GameCenterActivity in a new task through pi.
		notif.icon = ResourceUtils.getDrawableId(context, "ic_launcher");
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		notif.defaults |= Notification.DEFAULT_SOUND;
		notif.defaults |= Notification.DEFAULT_VIBRATE;
		// Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
		long[] vibrate = { 0, 100, 200, 300 };
		notif.vibrate = vibrate;
		System.out.println("NotifBroadCast sendNotification:" + title + ":" + content);
		notif.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notif.extras.putCharSequence(Notification.EXTRA_TEXT, content);
		notif.contentIntent = pi;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		System.out.println("zhagnfausd");
		// The id is the current time cut to an int, so notifications posted at different moments
		// get different ids and do not replace each other.
		nm.notify((int) System.currentTimeMillis(), notif);
	}

	/**
	 * 设置定闹钟的时
	 * 
	 * @param context
	 * @param content
	 * @param time
	 */
	private void putAlarmM(Context context, String content, long time) {
		System.out.println("NotifBroadCast putAlarmM:" + content + " " + time);
		// A time that has already passed is posted at once with the app name as title, and its
		// saved entry is then removed.
		if (System.currentTimeMillis() > time) {
			System.out.println("System.currentTimeMillis() > time");
			System.out.println("R.string.ixnevio_app_name:" + context.getString(ResourceUtils.getStringId(context, "app_name")));
			sendNotification(context, context.getString(ResourceUtils.getStringId(context, "app_name")), content);
			SharePreferenceUtl.removeKey(context, String.valueOf(time));
		} else {
			System.out.println("AlarmManager am = (AlarmManager) context");
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent();
			intent.setAction("com.ixnevio.notification");
			intent.putExtra("title", context.getString(ResourceUtils.getStringId(context, "app_name")));
			intent.putExtra("content", content);
			intent.putExtra("time", String.valueOf(time));
			// 得到PendingIntent对象
			PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, 0);
			// Distinct request codes keep PendingIntents apart, because intents that differ only
			// in their extras would otherwise match one PendingIntent. The repeat interval is 24 ×
			// 60 × 60 × 1000 = 86,400,000 ms, one day.
			requestCode++;
			System.out.println("am.set(AlarmManager.RTC_WAKEUP, time, pi);");
			// 参数含义： 第一个参数：唤醒方式 第二个参数：时间 第三个参数：重复间隔(一天) 第四个参数：PendingIntent
			am.setRepeating(AlarmManager.RTC_WAKEUP, time, 24 * 60 * 60 * 1000, pi);
		}
	}

	/**
	 * 判断本应用是否在前台
	 * 
	 * @param context
	 * @return
	 */
	protected static boolean isTopActivity(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String pName = context.getApplicationInfo().packageName;
		// Only the topmost running task is checked; the result is true when its top activity
		// belongs to this app's package.
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			System.out.println("--" + pName + "-------------包名-----------" + tasksInfo.get(0).topActivity.getPackageName());
			if (pName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
				System.out.println("tasksInfo.get(0).topActivity.getPackageName()---" + tasksInfo.get(0).topActivity.getPackageName());
				return true;
			}

		}
		return false;
	}
}
