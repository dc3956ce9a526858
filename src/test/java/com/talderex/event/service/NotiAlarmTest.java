/*
 * Checks the reminder flow of NotiAlarm under Robolectric. The first test logs a user in and takes
 * the intent of the alarm that SetAlarm schedules. It hands that intent to onReceive, waits for
 * the notification and follows its content intent into HomeActivity, which must open on its third
 * tab. The second test delivers the same intent while logged out and then for another user, and
 * expects no notification.
 */
package com.talderex.event.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.app.DescribeActivity;
import com.talderex.event.app.HomeActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotiAlarmTest {

	/**
	 * Set at the start of each test; alarmIntent and notifications read it, so it must be set
	 * before either is called.
	 */
	private EventApplication app;

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/** The intent that the alarm set at login holds. */
	private Intent alarmIntent() {
		// Schedules the alarm so the shadow AlarmManager holds it; get(0) below throws
		// IndexOutOfBoundsException if nothing was scheduled.
		new NotiAlarm().SetAlarm(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Reads the Intent wrapped by the alarm's PendingIntent, which is what the receiver would
		// get when the alarm fires.
		return shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void alarmPostsNotificationOpeningMyEvents() throws Exception {
		app = AppHost.app();
		app.doubanApi.login("zhangsan", "zhang123");
		new NotiAlarm().onReceive(app, alarmIntent());
		// The notification is posted asynchronously, so the test polls until exactly one is there
		// before reading it.
		AppHost.waitFor(() -> shadowOf(notifications()).size() == 1);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("你有2个活动即将开始", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, open);
		// What TabHost does before it reports the tab change: the my events tab's activity is
		// created and registers itself with home.
		ActivityController<DescribeActivity> myEvents = Robolectric.buildActivity(DescribeActivity.class);
		// Makes getParent() of the tab activity return home, so it can register there during
		// create.
		shadowOf(myEvents.get()).setParent(home.get());
		myEvents.create();
		home.setup();
		assertEquals(2, home.get().getTabHost().getCurrentTab());
	}

	@Test
	public void nothingPostedWithoutSessionOrReminders() throws Exception {
		app = AppHost.app();
		Intent intent = alarmIntent();
		new NotiAlarm().onReceive(app, intent);
		app.doubanApi.login("wangwu", "wangwu123");
		new NotiAlarm().onReceive(app, intent);
		AtomicBoolean done = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void result) {
				done.set(true);
			}
		}.execute();
		// AsyncTask.execute runs tasks one at a time in order on a shared executor, so once this
		// empty task's onPostExecute has run, any task queued the same way before it has finished
		// too.
		AppHost.waitFor(done::get);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
