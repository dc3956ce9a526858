/*
 * Tests the login screen against the test API. A good login must save the session and the user,
 * schedule the NotiAlarm reminder, and finish with result code 200. A deep link must open this
 * screen and prefill the account, while an empty or wrong password only shows a toast and leaves
 * the user logged out.
 */
package com.talderex.event.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.service.NotiAlarm;
import com.talderex.model.Session;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/**
	 * Sets the field's text directly, without key events.
	 */
	private static void fill(LoginActivity login, int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	@Test
	public void loginStoresSessionAndUserSetsAlarmAndReturns200() {
		EventApplication app = AppHost.app();
		AppDataManager.getInstance().setRequestLoginFrom(16);
		LoginActivity login = AppHost.start(LoginActivity.class, new Intent(), null);
		fill(login, R.id.accountedit, "zhangsan");
		fill(login, R.id.passwordedit, "zhang123");
		login.findViewById(R.id.loginbtn).performClick();
		// Waits until the user has been saved to preferences, which shows that the background
		// login has completed.
		AppHost.waitFor(() -> DataPreferenceManager.getInstance().loadUser() != null);

		assertTrue(login.isFinishing());
		assertEquals(200, shadowOf(login).getResultCode());
		assertEquals(1001, Session.get(app).userId);
		assertEquals("张三", DataPreferenceManager.getInstance().loadUser().getTitle());
		assertEquals("张三", AppDataManager.getInstance().getUser().getTitle());
		// Exactly one alarm must be scheduled, and its PendingIntent must target NotiAlarm.
		List<ShadowAlarmManager.ScheduledAlarm> alarms =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(NotiAlarm.class.getName(),
				shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void prefillEmptyFieldAndWrongPassword() {
		EventApplication app = AppHost.app();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("doubanlocation://login?alias=zhangsan"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// The link is resolved through the package manager first, so the test also checks that the
		// manifest routes it to LoginActivity.
		ResolveInfo link = app.getPackageManager().resolveActivity(view, 0);
		assertEquals(LoginActivity.class.getName(), link.activityInfo.name);
		view.setClassName(app, link.activityInfo.name);
		LoginActivity login = AppHost.start(LoginActivity.class, view, null);
		// The alias query parameter fills the account field.
		assertEquals("zhangsan", ((EditText) login.findViewById(R.id.accountedit)).getText().toString());

		login.findViewById(R.id.loginbtn).performClick();
		// With only the account filled, the empty-field check shows its toast straight away, with
		// no wait.
		assertEquals("用户名密码不能为空", ShadowToast.getTextOfLatestToast());

		fill(login, R.id.passwordedit, "wrong");
		// Resets toasts so the count below includes only the mismatch toast.
		ShadowToast.reset();
		login.findViewById(R.id.loginbtn).performClick();
		AppHost.waitFor(() -> "用户名密码不匹配".equals(ShadowToast.getTextOfLatestToast()));
		AppHost.waitFor(() -> true);
		// Exactly one toast is shown; the session stays empty and the screen stays open after a
		// failed login.
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(Session.get(app));
		assertFalse(login.isFinishing());
	}
}
