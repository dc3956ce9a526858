/*
 * SetAlarm registers a repeating wake-up alarm whose PendingIntent targets this receiver, and
 * CancelAlarm builds an equal PendingIntent so AlarmManager can match and remove it. Each
 * broadcast reaches onReceive, which reads the session, keeps the broadcast alive with goAsync and
 * fetches the count in an AsyncTask. onPostExecute then posts or skips the notification and
 * finishes the pending broadcast.
 */
package com.talderex.event.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.app.HomeActivity;
import com.talderex.model.Session;

/**
 * Reminder alarm: set at login, cancelled at logout. Each time it fires it counts the signed-in
 * user's event notifications and, when there are any, posts a notification that opens the my
 * events tab.
 */
public class NotiAlarm extends BroadcastReceiver {

	private static final String CHANNEL_ID = "event_remind";
	/**
	 * A fixed id, so each new reminder replaces the previous one instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		final Session session = Session.get(context);
		// With no session nothing is posted, but the alarm stays set and fires again the next day.
		if (session == null) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		// goAsync lets onReceive return while the task runs. The broadcast is finished only in
		// onPostExecute, after any notification has been posted.
		final PendingResult result = goAsync();
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				int count = 0;
				try {
					count = ((EventApplication) appContext).doubanApi.getNotificationCount(String.valueOf(session.userId));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return count;
			}

			@Override
			protected void onPostExecute(Integer count) {
				if (count > 0) {
					showNotification(appContext, count);
				}
				if (result != null) {
					result.finish();
				}
			}
		}.execute();
	}

	private void showNotification(Context context, int count) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel with an existing id is allowed, so this runs before every
			// notification on Android 8 and later.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// HomeActivity opens the my events tab for an ACTION_VIEW intent.
		Intent homeIntent = new Intent(context, HomeActivity.class);
		homeIntent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK is needed because the activity is started from a receiver context. CLEAR_TOP
		// reuses a HomeActivity already on top of the stack.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, homeIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.notification)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText("你有" + count + "个活动即将开始")
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	private PendingIntent getAlarmIntent(Context context) {
		Intent intent = new Intent(context, NotiAlarm.class);
		// SetAlarm and CancelAlarm both build the intent here, with the same component and request
		// code 0. The PendingIntents must match for the cancel to find the alarm.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Checks once a day, starting a day from now.
	 */
	public void SetAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first check comes one day from now, then one every INTERVAL_DAY. Since Android 4.4
		// setRepeating is inexact, so the actual times can drift.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, getAlarmIntent(context));
	}

	public void CancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getAlarmIntent(context));
	}
}
