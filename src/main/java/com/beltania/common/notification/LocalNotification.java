/*
 * Shows a local notification when a scheduled alarm broadcast arrives and keeps its Sqlite record
 * current. It parses the extras set by BootReceiver and skips everything unless the id still has a
 * row in Sqlite. Otherwise it posts a notification that opens the app's launch activity. A
 * repeating entry then has its remaining count decremented and is cleared at zero, while a
 * one-shot entry is deleted. Failures are sent as an analytics event rather than thrown.
 */
package com.beltania.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beltania.common.app.StaticHolder;
import com.beltania.common.util.Res;
import com.beltania.common.util.Sqlite;
import com.beltania.sdk.SDK;

import java.util.List;
import java.util.Map;

public class LocalNotification
extends BroadcastReceiver
{
	/**
	 * Extra keys shared with the code that schedules the alarms; REPEAT_COUNT and REPEAT_NUM are
	 * not read here.
	 */
	public static final String
		TITLE_KEY = "TITLE_KEY",
		ID_KEY = "ID_KEY",
		TIMESTAMP_KEY = "TIMESTAMP_KEY",
		BODY_KEY = "BODY_KEY",
		CLASS_NAME = "CLASS_NAME",
		REPEATING_KEY = "REPEATING",
		REPEAT_COUNT = "REPEAT_COUNT",
		REPEAT_DURATION = "REPEAT_DURATION",
		REPEAT_NUM = "REPEAT_NUM";
	public static Tracker tracker;

	@Override
	public void onReceive(Context context, Intent intent) {
		// This runs outside the try, so StaticHolder must already hold a context or the exception
		// escapes this receiver.
		tracker = GoogleAnalytics.getInstance(StaticHolder.getContext())
					.newTracker(Res.getString("ga_trackingId"));
		tracker.enableExceptionReporting(true);
		try
		{
			String id =  intent.getStringExtra(ID_KEY);
			// A missing or non-numeric id throws NumberFormatException, which is caught below and
			// reported.
			int reqCode = Integer.parseInt(id);
			String scheduletimestamp = intent.getStringExtra(TIMESTAMP_KEY);
			Long schTime = Long.parseLong(scheduletimestamp);
			String title = intent.getStringExtra(TITLE_KEY);
			String body = intent.getStringExtra(BODY_KEY);
			// Defaults to 0, which means one-shot; any positive value repeats.
			int repeating = intent.getIntExtra(REPEATING_KEY,0);
			String className = intent.getStringExtra(CLASS_NAME);
			long repeatDuration = intent.getLongExtra(REPEAT_DURATION,0);

			// With no row for this id, nothing is shown or updated.
			if(new Sqlite(context).isNotificationExist(id)){
				PackageManager manager = context.getPackageManager();
				String packageName = context.getPackageName();
				Intent targetIntent = manager.getLaunchIntentForPackage(packageName);
				// The id is used as the request code so that each notification gets its own
				// PendingIntent.
				PendingIntent pending = PendingIntent.getActivity(context, Integer.parseInt(id), targetIntent, 0);
				try {
					PackageInfo currentPackage = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
						if(currentPackage != null && currentPackage.applicationInfo != null){
							mBuilder.setSmallIcon(currentPackage.applicationInfo.icon);
						}
					mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentText(body);
					mBuilder.setContentTitle(title);
					mBuilder.setContentIntent(pending);
					mBuilder.setAutoCancel(true);
					mBuilder.setDefaults(Notification.DEFAULT_ALL);
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Tag title+body with fixed id 1, so a later notification with the same title
					// and body replaces this one.
					notificationManager.notify(title+body, 1, mBuilder.build());

					if(repeating >0 ){

						int new_rep_count = 0;
						//get repeat count

						Sqlite sqlite = new Sqlite(context);
						List<Map<String, String>> list = sqlite.getNotifications();
						String chk_id;
						String repCount;
						for (Map<String, String> notification : list ){
							chk_id = notification.get("reqCode");
							repCount = notification.get("times");

							if(id.equals(chk_id)){
								// For example, a stored count of "3" is saved as 2; a count of "1"
								// becomes 0 and the entry is cleared.
								new_rep_count = Integer.parseInt(repCount) - 1;
								Sqlite s=new Sqlite(context);
								s.insertNotification(schTime, String.valueOf(reqCode), title, body, String.valueOf(repeating), className, String.valueOf(new_rep_count),repeatDuration);
								break;
							}
						}
						// Also reached when no row matched, since the count then stays 0.
						if(new_rep_count==0) SDK.clearNotification(context, reqCode);
					}else if(repeating == 0){
						Sqlite sqlite = new Sqlite(context);
						sqlite.deleteNotification(id);
					}
					SDK.shortcutbadger();
				} catch(NameNotFoundException e){
					if (tracker != null) {
						tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Local Notification")
                        .setAction("Service Start up")
                        .setLabel(e.getMessage())
                        .setValue(1)
                        .build());
					}
				}	
			}
		}catch(Exception e){
			if (tracker != null) {
				tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Local Notification")
                .setAction("Service Start up")
                .setLabel(e.getMessage())
                .setValue(1)
                .build());
			}
		}
	}
}
