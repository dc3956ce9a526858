/*
 * Tests the settings screen for a logged-in user. open() logs in through the API, saves the user's
 * JSON and a reminder preference of 0, and starts the screen, which fetches the reminder choice
 * from the server. The tests check that the reminder dialog updates the label, the preference and
 * the server value, that an unknown server value falls back to one day, and that logout opens
 * login, clears the session and cancels alarms.
 */
package com.talderex.event.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.service.NotiAlarm;
import com.talderex.model.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private EventApplication app;

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/** Logs zhangsan (reminder 1 on the server) in and stores the user as LoginActivity does. */
	private SettingActivity open() throws Exception {
		app = AppHost.app();
		app.doubanApi.login("zhangsan", "zhang123");
		DataPreferenceManager.getInstance().savePerference("k_uuuusser", app.doubanApi.getUser("1001").getJsonStr());
		// Saving 0 ensures that the 1 asserted after start can only have come from the server
		// reply.
		DataPreferenceManager.getInstance().savePerference("remind", 0);
		return AppHost.start(SettingActivity.class, new Intent(), null);
	}

	private static String text(SettingActivity setting, int id) {
		return ((TextView) setting.findViewById(id)).getText().toString();
	}

	@Test
	public void showsUserAndChangesReminder() throws Exception {
		SettingActivity setting = open();
		// The label is set only after the server replies, hence the wait.
		AppHost.waitFor(() -> text(setting, R.id.setting_func_hint).equals("提前一天提醒"));
		assertEquals("张三", text(setting, R.id.setting_username));
		assertEquals(1, DataPreferenceManager.getInstance().loadIntPreference("remind"));

		setting.findViewById(R.id.setting_func_hint_relativelayout).performClick();
		// Item 2 of the list is two days before; it must be saved locally as 2 and then sent to
		// the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("提前两天提醒", text(setting, R.id.setting_func_hint));
		assertEquals(2, DataPreferenceManager.getInstance().loadIntPreference("remind"));
		// The label is disabled while the new choice is posted; once it is enabled again, the
		// server holds "2".
		AppHost.waitFor(() -> setting.findViewById(R.id.setting_func_hint).isEnabled());
		assertEquals("2", app.doubanApi.getNotificationType());

		// a reply that is no reminder choice is taken as the default, one day before
		app.doubanApi.postNotificationType("7");
		// A new screen fetches the server value again on start, which is why the server value is
		// changed first.
		SettingActivity again = AppHost.start(SettingActivity.class, new Intent(), null);
		AppHost.waitFor(() -> text(again, R.id.setting_func_hint).equals("提前一天提醒"));
		assertEquals(1, DataPreferenceManager.getInstance().loadIntPreference("remind"));
	}

	@Test
	public void aboutAndLogout() throws Exception {
		SettingActivity setting = open();
		// An alarm is scheduled first so the test can see logout cancel it.
		new NotiAlarm().SetAlarm(app);
		setting.findViewById(R.id.setting_help_about_relativelayout).performClick();
		assertEquals(AboutActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		setting.findViewById(R.id.setting_logout).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());
		assertNull(Session.get(app));
		// After logout, login is started, this screen finishes, the session is empty, and no alarm
		// remains.
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}
}
