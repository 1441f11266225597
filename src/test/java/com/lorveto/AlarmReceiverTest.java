/*
 * Tests, under Robolectric, the alarm that unlocks one locked ringtone each time it fires. Each
 * test starts from Host.start, then reads the shadowed alarm and notification managers to see what
 * the app scheduled or posted. The first test lets MainActivity schedule the alarm, fires it by
 * hand, and checks the notification, the newly opaque row and the counter in prefs. The other
 * tests cover a counter already at the full count, a boot broadcast, and how the next delay is
 * chosen from the local hour of day.
 */
package com.lorveto;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AlarmReceiverTest {
	Application app;
	ShadowAlarmManager alarms;
	ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// Host.start clears AdHelper's singleton and makes background tasks run inline, so each
		// test begins as a new process would.
		Host.start();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
	}

	@Test
	public void alarmPostsNotificationUnlocksNextRingtoneAndSchedulesTheNext() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This is the alarm scheduled while the activity was set up. It is taken before firing so
		// its PendingIntent can be sent directly.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The row at this index is expected to be dimmed (locked) until the alarm fires once.
		int firstLocked = UIApplication.MELODIES_COUNT - UIApplication.FIRST_LOCKED_INDEX;
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.rintoneList);
		assertTrue(list.getChildAt(firstLocked).getAlpha() < 1f);

		// Sending the stored PendingIntent stands in for the alarm going off. Host.idle then runs
		// the work the receiver posted to the main looper.
		alarm.operation.send();
		Host.idle(100);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notif_title), shadowOf(notification).getContentTitle());
		assertEquals(app.getString(R.string.notif_icon_text), notification.actions[0].title);
		// After one alarm, this row is fully opaque while the next row stays dimmed, so each alarm
		// unlocks exactly one row.
		assertEquals(1f, list.getChildAt(firstLocked).getAlpha(), 0f);
		assertTrue(list.getChildAt(firstLocked + 1).getAlpha() < 1f);
		// "Brojac" ends one past the row just unlocked. For example, if firstLocked is 7, the
		// stored value is 8.
		assertEquals(firstLocked + 1, UIApplication.prefs.getInt("Brojac", 0));
		// The follow-up alarm runs on the elapsed-realtime clock and wakes the device.
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.getNextScheduledAlarm().type);
	}

	@Test
	public void alarmDoesNothingOnceAllAreUnlocked() {
		// A counter equal to MELODIES_COUNT means no row is left to unlock.
		UIApplication.editor.putInt("Brojac", UIApplication.MELODIES_COUNT).commit();
		// This is an explicit broadcast to AlarmReceiver whose action is the package name, the
		// same action the boot test finds on the scheduled alarm.
		app.sendBroadcast(new Intent(app.getPackageName()).setClass(app, AlarmReceiver.class));
		Host.idle(100);
		assertEquals(0, notifications.size());
		// No follow-up alarm is scheduled once every row is unlocked.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void bootSchedulesTheAlarmAgain() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle(100);
		// After boot, the alarm is scheduled again with an intent whose action is the package
		// name.
		assertEquals(app.getPackageName(), shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
		assertEquals(0, notifications.size());
	}

	@Test
	public void nextAlarmIs34Or24Or14HoursAwayByHourOfDay() {
		TimeZone zone = TimeZone.getDefault();
		// Each pair is a local hour and the expected delay in hours: at 05:xx the next alarm is 34
		// hours away, at 15:xx 24, at 22:xx 14.
		int[][] bands = { { 5, 34 }, { 15, 24 }, { 22, 14 } };
		try {
			for (int[] band : bands) {
				int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
				// The offset makes the local hour equal band[0]. For example, with UTC hour 10 and
				// band 5: (5-10+36)%24-12 = 7-12 = -5 hours, so local time is 5. The +36 keeps the
				// operand of % positive, and -12 keeps the offset between -12 and +11.
				TimeZone.setDefault(new SimpleTimeZone(((band[0] - utcHour + 36) % 24 - 12) * 3600000, "band"));
				new AlarmService(app).startAlarm();
				// Exact equality holds because the paused Robolectric clock does not move between
				// scheduling and this read. Whatever the minute, the delay is a whole number of
				// hours.
				assertEquals(band[1] * 3600000L, alarms.getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime());
			}
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails, or
			// later tests would run in the band's zone.
			TimeZone.setDefault(zone);
		}
	}
}
