/*
 * Restores stored local notifications as alarms after the device boots. On a boot-complete
 * broadcast it reads each row from Sqlite, copies its fields into the extras LocalNotification
 * reads, and schedules each one with AlarmManager on the wall clock.
 */
package com.beltania.common.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beltania.common.notification.LocalNotification;
import com.beltania.common.util.Sqlite;

import java.util.List;
import java.util.Map;

public class BootReceiver extends BroadcastReceiver{
	public void onReceive(Context context, Intent intent){
		Log.d("notification", "Device boot up");
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			Sqlite s=new Sqlite(context);
			List<Map<String, String>> notifications = s.getNotifications();
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent alarmIntents = PendingIntent.getService(context, 0, intent, 0);
			alarmIntents.cancel();
			for (Map<String, String> notification : notifications){
				Log.v("notification", "Reschedule notification : "+notification.get("id"));
				Intent i=new Intent(context, LocalNotification.class);
				i.putExtra(LocalNotification.TITLE_KEY, notification.get("title"));
				// Id and timestamp stay strings because LocalNotification parses them itself.
				i.putExtra(LocalNotification.ID_KEY, notification.get("reqCode"));
				i.putExtra(LocalNotification.TIMESTAMP_KEY, notification.get("scheduleTime"));
				i.putExtra(LocalNotification.BODY_KEY, notification.get("message"));				
				i.putExtra(LocalNotification.CLASS_NAME, notification.get("className"));
				i.putExtra(LocalNotification.REPEAT_DURATION, Long.valueOf(notification.get("repeatTime")));
				i.putExtra(LocalNotification.REPEAT_COUNT, notification.get("times"));
				// LocalNotification reads this with getIntExtra, so it is stored as an int; a
				// non-numeric value throws here.
				i.putExtra(LocalNotification.REPEATING_KEY, Integer.parseInt(notification.get("repeating")));
				// Extras are ignored when intents are matched, so the action gives each reqCode
				// its own PendingIntent even though all of them use request code 0.
				i.setAction(notification.get("reqCode"));		
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, i, 0);
				// Only the exact string "1" repeats, first at scheduleTime and then every
				// repeatTime milliseconds.
				if ("1".equals(notification.get("repeating"))) {
					alarmMgr.setRepeating(AlarmManager.RTC, Long.valueOf(notification.get("scheduleTime")), Long.valueOf(notification.get("repeatTime")), alarmIntent);
				} else {
					alarmMgr.set(AlarmManager.RTC, Long.valueOf(notification.get("scheduleTime")), alarmIntent);
				}
			}
		}
	}
}
