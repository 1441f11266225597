/*
 * Wraps AlarmManager to set and cancel the one wake-up alarm whose broadcast AlarmReceiver
 * handles. startAlarm picks a delay from the hour of day, and stopAlarm rebuilds an identical
 * PendingIntent so that cancel hits that same alarm.
 */
package com.lorveto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmService {
	public Context context;
	public AlarmManager am;
	/**
	 * Both am and mAlarmSender are filled in only by startAlarm.
	 */
	public PendingIntent mAlarmSender;
	public AlarmService(Context context) {
		this.context = context;
	}


	/* Schedules the next notification broadcast, the delay depending on the current hour of day
	 */
	public void startAlarm() {

		Calendar mCalendar = Calendar.getInstance();
		mCalendar.add(Calendar.SECOND, 10);

		Intent myIntent = new Intent(context, AlarmReceiver.class);
		myIntent.setAction(context.getPackageName());


		mAlarmSender = PendingIntent.getBroadcast(context, 0,
				myIntent, 0);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The hour comes from a calendar moved 10 seconds ahead, so 9:59:55 already counts as hour
		// 10.
		int currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);

		// deltaNextNotificationInHours on 0 - 10 = 34
		// delta on 10 - 20 = 24
		// delta on 20 - 0 = 14

		int deltaNextNotificationInHours;

		// Each delay puts the alarm between 10:00 and 20:00 the next day: hour 8 plus 34 gives
		// 18:00, hour 15 plus 24 gives 15:00, and hour 22 plus 14 gives 12:00.
		if(currentHour < 10){
			deltaNextNotificationInHours = 34;
		}else if(currentHour < 20){
			deltaNextNotificationInHours = 24;
		}else{
			deltaNextNotificationInHours = 14;
		}

		// The product is computed in int; the largest case, 34 hours, is 122,400,000 ms, well
		// within int range.
		long delta = deltaNextNotificationInHours * 60 * 60 * 1000;  //u milisekundama
		// Elapsed realtime counts from boot and keeps running during sleep, and the WAKEUP type
		// wakes the device when it fires.
		long alarmTime = SystemClock.elapsedRealtime() + delta;


		// From KitKat on, set() may be deferred by the system, so setExact is used to hit the
		// computed time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, mAlarmSender);
		} else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, mAlarmSender);
		}
	}
	public void stopAlarm() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(context.getPackageName());
		// Same component, action and request code 0 as in startAlarm, so the PendingIntent matches
		// the scheduled one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		if (alarmManager != null) {
			alarmManager.cancel(pendingIntent);
		}
	}

}
