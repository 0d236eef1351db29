/*
 * Drives the notification features through Start steps and direct SDK calls under Robolectric.
 * Each test then checks the alarms in the shadow AlarmManager, the notifications the shadow
 * NotificationManager has seen and the rows the SDK keeps in Sqlite. Alarms never go off by
 * themselves here: a test fires one by hand and idles the main looper so its receiver runs. A
 * reboot is imitated by cancelling every alarm and broadcasting BOOT_COMPLETED, so only what the
 * boot receiver arms again is left.
 */
package com.ixnevio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Sqlite;
import com.beltania.sdk.SDK;
import com.ixnevio.gamecenter.Start;
import com.ixnevio.standin.GameServer;
import com.ixnevio.standin.SdkServer;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	/**
	 * One application object serves every helper, so the shadows read here are the ones the code
	 * under test wrote to.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		// Both servers are stopped after each test, so none outlives the test that started it.
		GameServer.stop();
		SdkServer.stop();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Intent intentOf(ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent();
	}

	/** Sends the alarm's broadcast as the system would when it goes off. */
	private void fire(ScheduledAlarm alarm) {
		alarms().fireAlarm(alarm);
		// Idling the main looper runs the receiver and whatever it posts, so the assertions that
		// follow see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Shows this package's activity as the top running task, so code that checks whether the app
	 * is in front finds it there.
	 */
	private void topTask(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, "com.ixnevio.gamecenter.GameCenterActivity");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void reboot() {
		// Cancelling every alarm first copies a reboot, where the system forgets all alarms, so
		// whatever is armed afterwards came from the boot receiver.
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Notification n, String key) {
		// String.valueOf turns a missing extra into the text null, so a missing title or text
		// fails the equality check instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	@Test
	public void maintainNoticeArmsGamePushThatPostsWhenAppIsNotInFront() throws Exception {
		Start.launch();
		long before = System.currentTimeMillis();
		Start.step("maintainNotice");
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger is set 10 s after a time read during the step, so with before at 1000 any
		// value from 11000 to now plus 10000 passes.
		assertTrue(alarm.triggerAtTime >= before + 10000 && alarm.triggerAtTime <= System.currentTimeMillis() + 10000);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals("com.ixnevio.notification", intentOf(alarm).getAction());
		// The stored map is keyed by the trigger time written as text, with the message as its
		// value.
		assertEquals("ixnevio", SharePreferenceUtl.getKeyValues(app).get(String.valueOf(alarm.triggerAtTime)));

		// No task has been set as top, so the app is not in front and the alarm posts.
		fire(alarm);
		assertEquals(1, posted().size());
		Notification n = posted().get(0);
		assertEquals("SanguoGo", text(n, Notification.EXTRA_TITLE));
		assertEquals("ixnevio", text(n, Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.ixnevio.gamecenter.GameCenterActivity", open.getComponent().getClassName());
	}

	@Test
	public void gamePushInFrontPostsNothingAndRebootRearmsSavedAlarmsPostingPastOnesAtOnce() throws Exception {
		Start.launch();
		Start.step("maintainNotice");
		ScheduledAlarm daily = alarms().peekNextScheduledAlarm();
		// With the app's own activity on top, the fired daily alarm must post nothing.
		topTask(app.getPackageName());
		fire(daily);
		assertEquals(0, posted().size());

		Start.step("pushNotification(Daily gift,-60,2)");
		// The top task is still set, yet the push whose time has passed posts during the reboot,
		// and only the daily alarm is armed again, with its old time and content.
		reboot();
		assertEquals(1, posted().size());
		assertEquals("Daily gift", text(posted().get(0), Notification.EXTRA_TEXT));
		List<ScheduledAlarm> armed = alarms().getScheduledAlarms();
		assertEquals(1, armed.size());
		assertEquals(daily.triggerAtTime, armed.get(0).triggerAtTime);
		assertEquals("ixnevio", intentOf(armed.get(0)).getStringExtra("content"));
	}

	@Test
	public void gamePushIsArmedAgainAfterASecondReboot() throws Exception {
		Start.launch();
		Start.step("pushNotification(Daily gift,600,3)");
		Start.step("pushNotification(Missed,-60,4)");
		// The second reboot checks that the past push, posted at the first, is not posted again,
		// while the future one is armed again.
		reboot();
		reboot();
		assertEquals(1, posted().size());
		List<ScheduledAlarm> armed = alarms().getScheduledAlarms();
		assertEquals(1, armed.size());
		assertEquals("Daily gift", intentOf(armed.get(0)).getStringExtra("content"));
	}

	@Test
	public void scheduledSdkNotificationIsStoredArmedAndPostsOnceRaisingTheBadge() throws Exception {
		Start.launch();
		long time = System.currentTimeMillis() + 60000;
		Start.step("SDK.scheduleNotification(x," + time + ",7,Hello,Come back,com.ixnevio.gamecenter.GameCenterActivity)");
		// Scheduling both stores a row under id 7 and arms an alarm at exactly the given time.
		assertTrue(new Sqlite(app).isNotificationExist("7"));
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(time, alarm.triggerAtTime);

		fire(alarm);
		// The notification is looked up by its tag, title and text joined with nothing between
		// them, and by id 1.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("HelloCome back", 1);
		assertEquals("Hello", text(n, Notification.EXTRA_TITLE));
		assertEquals("Come back", text(n, Notification.EXTRA_TEXT));
		// Posting deletes the row and raises the badge count from 0 to 1, and the last broadcast
		// carries that count.
		assertFalse(new Sqlite(app).isNotificationExist("7"));
		assertEquals(1, CacheVariable.getInt(CacheVariable.KEY_SHORTCUT_BADGE, 0));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent badge = sent.get(sent.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(1, badge.getIntExtra("badge_count", 0));
	}

	@Test
	public void repeatingNotificationCountsDownAndClearingCancelsAndDeletes() throws Exception {
		Start.launch();
		long time = System.currentTimeMillis() + 60000;
		SDK.scheduleNotification(app, time, "8", "Energy", "full", "x", true, 3600000L, 2);
		// The interval is one hour, and the last argument, 2, is the number of posts left: each
		// fire lowers it by one, and at zero the row and alarm are gone.
		assertEquals(3600000L, alarms().peekNextScheduledAlarm().interval);
		fire(alarms().peekNextScheduledAlarm());
		assertEquals("1", new Sqlite(app).getNotifications().get(0).get("times"));
		fire(alarms().peekNextScheduledAlarm());
		assertTrue(new Sqlite(app).getNotifications().isEmpty());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(2, CacheVariable.getInt(CacheVariable.KEY_SHORTCUT_BADGE, 0));

		SDK.scheduleNotification(app, time, "9", "A", "a", "x");
		SDK.scheduleNotification(app, time, "10", "B", "b", "x");
		SDK.scheduleNotification(app, time, "11", "C", "c", "x");
		// Clearing by id removes only that notification's alarm and row, leaving 10 and 11.
		SDK.clearNotification(app, 9);
		assertEquals(2, alarms().getScheduledAlarms().size());
		assertEquals(2, new Sqlite(app).getNotifications().size());
		SDK.clearAllNotifications(app);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(new Sqlite(app).getNotifications().isEmpty());
	}

	@Test
	public void afterRebootStoredNotificationsAreArmedAgainAndStillPost() throws Exception {
		Start.launch();
		long time = System.currentTimeMillis() + 60000;
		SDK.scheduleNotification(app, time, "12", "A", "a", "x");
		SDK.scheduleNotification(app, time + 1000, "13", "B", "b", "x");
		reboot();
		List<ScheduledAlarm> armed = alarms().getScheduledAlarms();
		// Both rows are armed again from the store, and firing each one posts it and deletes its
		// row.
		assertEquals(2, armed.size());
		fire(armed.get(0));
		fire(armed.get(1));
		assertEquals(2, posted().size());
		assertTrue(new Sqlite(app).getNotifications().isEmpty());
	}

	@Test
	public void afterRebootARepeatingNotificationKeepsRepeating() throws Exception {
		Start.launch();
		SDK.scheduleNotification(app, System.currentTimeMillis() + 60000, "14", "Energy", "full", "x", true, 3600000L, 2);
		reboot();
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The hourly interval survives the reboot, and the stored count still falls from 2 to 1 on
		// the first fire.
		assertEquals(3600000L, alarm.interval);
		fire(alarm);
		assertEquals("1", new Sqlite(app).getNotifications().get(0).get("times"));
	}
}
