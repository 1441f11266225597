/*
 * Handles two broadcasts. After a device boot it re-arms the alarm. When the alarm set by
 * AlarmService fires, with an action equal to the package name, it posts a notification that opens
 * StartActivity, marks ringtones 0 through the stored counter as UNLOCKED, advances the counter
 * and schedules the next alarm. The counter, kept in shared preferences under "Brojac", is the
 * only state carried from one alarm to the next, and once it passes MELODIES_COUNT - 1 every
 * broadcast is ignored.
 */
package com.lorveto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import start.StartActivity;

public class AlarmReceiver extends BroadcastReceiver {
	int brojacNotifikacija;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Until the first alarm has been handled, the counter defaults to MELODIES_COUNT -
		// FIRST_LOCKED_INDEX.
		brojacNotifikacija = UIApplication.prefs.getInt("Brojac", UIApplication.MELODIES_COUNT - UIApplication.FIRST_LOCKED_INDEX);
		if(brojacNotifikacija > UIApplication.MELODIES_COUNT - 1) return;

		// Any other action is dropped before anything is scheduled or shown.
		if(!(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) && !(intent.getAction().equalsIgnoreCase(context.getPackageName()))) return;

		// Alarms on the elapsed-realtime clock do not survive a reboot, so boot is where the chain
		// is restarted.
		if(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")){
			if(brojacNotifikacija <= UIApplication.MELODIES_COUNT - 1){
				AlarmService alarm = new AlarmService(context);
				// Cancelling first removes any alarm matching the same PendingIntent before a new
				// one is set.
				alarm.stopAlarm();
				alarm.startAlarm();
			}				
		}else if (intent.getAction().equalsIgnoreCase(context.getPackageName())) {

			Intent startActivity = new Intent(context, StartActivity.class);
			startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent piStartActivity = PendingIntent.getActivity(context, 0, startActivity, PendingIntent.FLAG_UPDATE_CURRENT);			
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(context.getString(R.string.notif_title))
			.setContentText(context.getString(R.string.notif_text))
			.setAutoCancel(true)
			.setDefaults(Notification.DEFAULT_ALL);
			mBuilder.setContentIntent(piStartActivity);
			mBuilder.addAction(R.drawable.ic_launcher, context.getString(R.string.notif_icon_text), piStartActivity);
			// The fixed id 1250 makes each new notification replace the previous one rather than
			// stack.
			nm.notify(1250, mBuilder.build());

			if(UIApplication.listOfRingtones != null && UIApplication.listOfRingtones.size() > 0 && UIApplication.listOfRingtones.size() <= UIApplication.MELODIES_COUNT){
				// Indices 0 through the counter inclusive are set; a counter of 3 marks items 0,
				// 1, 2 and 3 as UNLOCKED.
				for(int m = 0; m < brojacNotifikacija + 1; m++){
					UIApplication.listOfRingtones.get(m).state = RingtoneItem.State.UNLOCKED;
				}
				// MainActivity.cla is refreshed only if it exists, so an alarm with no list on
				// screen only changes the shared list.
				if(MainActivity.cla != null) MainActivity.cla.notifyDataSetChanged();
			}

			AlarmService alarm = new AlarmService(context);
			brojacNotifikacija = brojacNotifikacija + 1;
			// With MELODIES_COUNT at 10, handling the alarm at counter 9 stores 10 and sets no new
			// alarm, and later broadcasts, boot included, are then rejected at the top.
			if(brojacNotifikacija <= UIApplication.MELODIES_COUNT - 1){
				alarm.stopAlarm();
				alarm.startAlarm();
			}
			UIApplication.editor.putInt("Brojac", brojacNotifikacija);
			UIApplication.editor.commit();
			UIApplication.editor.apply();
		} 
	}
}
