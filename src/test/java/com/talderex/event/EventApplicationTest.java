/*
 * Checks how EventApplication picks its start-up city and how handleApiError reacts to each kind
 * of failure. Session errors open the login screen with a toast. An expired token is refreshed
 * once in the background. Other errors show a mapped toast or none. start() gives handleApiError a
 * bare activity to toast on and launch from, and handled() returns the toast that call produced.
 */
package com.talderex.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talderex.api.ApiError;
import com.talderex.event.app.LoginActivity;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.config.DouError;
import com.talderex.model.Session;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventApplicationTest {

	private EventApplication app;
	private Activity screen;

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/**
	 * The application comes from AppHost.app(), so its client talks to the API server replacement.
	 */
	private void start() {
		app = AppHost.app();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The toast the handled error shows, or null. */
	private String handled(Exception error) {
		// Clearing first makes the latest toast this call's own, or null if it shows none.
		ShadowToast.reset();
		assertTrue(app.handleApiError(error, screen));
		// The toast is only recorded once the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private void assertLoginStarted() {
		assertEquals(LoginActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void picksUsersCityElseDefault() throws Exception {
		start();
		// With no saved user, the current city comes from the default city resources.
		assertEquals(app.getString(R.string.default_city_id), AppDataManager.getInstance().getCurrentCity().getCityId());
		assertEquals(app.getString(R.string.default_city_name),
				AppDataManager.getInstance().getCurrentCity().getCityName());

		app.doubanApi.login("lisi", "lisi123");
		String user = app.doubanApi.getUser(String.valueOf(Session.get(app).userId)).getJsonStr();
		// Stores the logged-in user's JSON under the preference key as it stands. Clearing
		// pManager makes onCreate rebuild AppDataManager, which then takes that user's city.
		DataPreferenceManager.getInstance().savePerference("k_uuuusser", user);
		AppDataManager.pManager = null;
		app.onCreate();
		assertEquals("shanghai", AppDataManager.getInstance().getCurrentCity().getCityId());
		assertEquals("上海", AppDataManager.getInstance().getCurrentCity().getCityName());
	}

	@Test
	public void sessionErrorsOpenLoginScreen() throws Exception {
		start();
		// A user path called without a session gives this error. Codes 119 and 123 are handled the
		// same way: a toast, then the login screen.
		ApiError noToken = assertThrows(ApiError.class, () -> app.doubanApi.getOngoingEvents("1001", 1));
		for (ApiError error : new ApiError[] { noToken, new ApiError(400, 119, "invalid_refresh_token"),
				new ApiError(401, 123, "access_token_has_expired_since_password_changed") }) {
			assertEquals("过期", handled(error));
			assertLoginStarted();
		}
	}

	@Test
	public void expiredTokenIsRefreshedOnce() throws Exception {
		start();
		app.doubanApi.login("zhangsan", "zhang123");
		Session before = Session.get(app);
		// Code 106 shows its toast and starts a refresh off the main thread. waitFor spins the
		// looper until a new access token is stored.
		assertEquals("Token已过期", handled(new ApiError(401, 106, "access_token_has_expired")));
		AppHost.waitFor(() -> !before.accessToken.equals(Session.get(app).accessToken));
		// The refresh token is replaced as well.
		assertNotEquals(before.refreshToken, Session.get(app).refreshToken);
		assertEquals(3, app.doubanApi.getOngoingEvents("1001", 1).getArray().size());

		// Puts back the old, already spent tokens. The second 106 cannot refresh, so the app falls
		// back to the login screen with the session toast.
		Session.save(app, new JSONObject().put("douban_user_id", "1001").put("access_token", before.accessToken)
				.put("refresh_token", before.refreshToken).put("expires_in", 3600));
		handled(new ApiError(401, 106, "access_token_has_expired"));
		AppHost.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertLoginStarted();
		assertEquals("过期", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherErrorsShowTheirToast() throws Exception {
		start();
		ApiError mismatch = assertThrows(ApiError.class, () -> app.doubanApi.login("zhangsan", "wrong"));
		assertEquals("用户名密码不匹配", handled(mismatch));
		// Location and SSL handshake errors get their own messages, and an unmapped ApiError shows
		// its code.
		assertEquals("暂时无法获取你的位置", handled(new DouError(10001, "no location fix")));
		assertEquals("系统时间错误，请调整系统时间", handled(new SSLHandshakeException("certificate not yet valid")));
		ApiError missing = assertThrows(ApiError.class, () -> app.doubanApi.getEvent("99999"));
		assertEquals("code:1006", handled(missing));
		// A plain IOException is handled without a toast.
		assertNull(handled(new IOException("network down")));
		// None of these errors starts the login screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
