/*
 * Tests the splash screen's two routes to HomeActivity: the location-lookup reply and a
 * half-second timer, with Home opened only once. splash() points the AsyncTask executor at a list
 * so the lookup is held back, and answer() runs the held tasks and then drains the main looper.
 * This lets each test decide whether the reply or the timer comes first.
 */
package com.talderex.event.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.AppDataStore;
import com.talderex.event.config.DataPreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Tasks captured by the overridden executor; cleared on each splash() call.
	 */
	private final List<Runnable> held = new ArrayList<Runnable>();

	@After
	public void tearDown() {
		// Restores the default executor even when a test fails while tasks are held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		AppHost.reset();
	}

	/** Starts the splash screen with its location lookup held back until answer() runs it. */
	private SplashActivity splash() {
		held.clear();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		SplashActivity splash = AppHost.start(SplashActivity.class, new Intent(), null);
		// Only tasks submitted while the activity starts are captured; later AsyncTasks run
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		return splash;
	}

	private void answer() throws InterruptedException {
		for (Runnable task : held) {
			// Each task runs on its own thread and is joined before the next, so held tasks run
			// one at a time in submission order; the looper idle afterwards delivers their posted
			// results.
			Thread worker = new Thread(task);
			worker.start();
			worker.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startWithFixLooksUpCityAndOpensHome() throws Exception {
		EventApplication app = AppHost.app();
		AppHost.giveFix(31.2304, 121.4737);
		// Drops the preference manager reference and reruns onCreate so startup runs again with
		// the fix; the lac and lng preferences then show the coordinates it saved.
		AppDataManager.pManager = null;
		app.onCreate();
		AppHost.app();
		DataPreferenceManager prefs = DataPreferenceManager.getInstance();
		assertEquals("31.2304", prefs.loadPrefenence("lac"));
		assertEquals("121.4737", prefs.loadPrefenence("lng"));

		SplashActivity splash = splash();
		idleFor(500);
		// After 500 ms the timer has started Home while the lookup is still held back.
		assertNotNull(shadowOf(splash).peekNextStartedActivity());
		answer();
		// The late reply still sets the current city to Shanghai.
		assertEquals("上海", AppDataManager.getInstance().getCurrentCity().getCityName());

		HomeActivity home = AppHost.next(splash, HomeActivity.class);
		TabHost tabs = home.getTabHost();
		String[] tags = { "mblog_tab", "message_tab", "userinfo_tab" };
		Class<?>[] screens = { HotEventActivity.class, EventListActivity.class, DescribeActivity.class };
		// The three tab tags must map, in order, to the hot, list and describe screens.
		for (int i = 0; i < 3; i++) {
			assertEquals(screens[i].getName(), shadowOf(shadowOf(tabs).getSpecByTag(tags[i]))
					.getContentAsIntent().getComponent().getClassName());
		}
		HotEventActivity hot = (HotEventActivity) AppHost.tab(home, "mblog_tab");
		AppHost.waitFor(() -> !hot.eventDataArray.isEmpty());
		assertEquals("上海", HotEventActivityTest.text(hot.getWindow().getDecorView(), R.id.hotcityname));
		// The hot tab loads for the city set by the reply; Shanghai has 6 hot events.
		assertEquals(6, hot.eventDataArray.size());

		String[] types = app.getResources().getStringArray(R.array.events_type_name);
		String[] periods = app.getResources().getStringArray(R.array.events_period_name);
		// Category and period lists hold one entry per name in the string arrays, in the same
		// order, as checked at index 1.
		assertEquals(types.length, AppDataManager.getInstance().getCategoryList().size());
		assertEquals(types[1], AppDataManager.getInstance().getCategoryList().get(1).cnName);
		assertEquals(periods.length, AppDataManager.getInstance().getPeriodList().size());
		assertEquals(periods[1], AppDataManager.getInstance().getPeriodList().get(1).cnName);
	}

	@Test
	public void homeOpensOnceOnReplyOrAfterHalfASecond() throws Exception {
		EventApplication app = AppHost.app();
		SplashActivity splash = splash();
		answer();
		// With no saved coordinates, the reply does not open Home; only the timer does, at 500 ms.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		idleFor(500);
		AppHost.next(splash, HomeActivity.class);

		// With saved coordinates, the reply opens Home at once, and the 600 ms idle afterwards
		// shows the timer opens no second Home.
		DataPreferenceManager.getInstance().savePerference("lac", "23.13");
		DataPreferenceManager.getInstance().savePerference("lng", "113.26");
		splash = splash();
		answer();
		AppHost.next(splash, HomeActivity.class);
		idleFor(600);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		// The reply writes the location city to CITY_FILE and sets it as the location city, while
		// the current city stays at the default.
		assertTrue(app.getFileStreamPath(AppDataStore.CITY_FILE).exists());
		assertEquals("广州", AppDataManager.getInstance().getLocationCity().getCityName());
		assertEquals("北京", AppDataManager.getInstance().getCurrentCity().getCityName());
	}
}
