package com.talderex.event;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TabHost;

import com.talderex.event.app.HomeActivity;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.server.ApiServer;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for tests and the launcher: starts the API server replacement, points the app
 * at it, carries out started activities and builds the tab activities that Robolectric's TabHost
 * shadow leaves out.
 */
public final class AppHost {

	private AppHost() {
	}

	/** The application of this test, talking to the API server replacement. */
	public static EventApplication app() {
		ApiServer.start();
		EventApplication app = (EventApplication) RuntimeEnvironment.getApplication();
		// Requests and the token URL go to localhost, where the replacement server answers; tokens
		// are fetched over https.
		app.doubanApi.api.setApiHost("localhost");
		app.doubanApi.api.setOAuth2Url("https://localhost/service/auth2/token");
		return app;
	}

	/** The singletons outlive a test: dropped after each one, with the server's data. */
	public static void reset() {
		// The static instances are nulled, so the next test builds its own instead of seeing this
		// one's state.
		AppDataManager.pManager = null;
		DataPreferenceManager.instance = null;
		ApiServer.reset();
	}

	/** Gives the device a last known GPS fix, as GPSManager reads it. */
	public static void giveFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Stamped with the current time, so the fix is as new as the test.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Today plus the given days, at the given time of day. */
	public static Date day(int offset, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// The days are added first so a month end rolls over, then the time is set. day(1, 0, 0)
		// is the start of tomorrow.
		cal.add(Calendar.DAY_OF_MONTH, offset);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Runs the main looper, its clock going on with the real one, until the condition holds
	 * (AsyncTasks post their results there).
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 10 s. Each round moves the looper clock 20 ms and sleeps 20 ms, so
		// background threads get real time to finish.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// A last check after the deadline passes if the condition came true in the final round, or
		// else fails with "timed out".
		assertTrue("timed out", condition.getAsBoolean());
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent, Activity parent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		if (parent != null) {
			// The parent is set before setup, so the child has it from onCreate on.
			shadowOf(controller.get()).setParent(parent);
		}
		return controller.setup().get();
	}

	/** Starts the activity that the given one asked for, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// getNextStartedActivity takes the intent off the queue, so each started activity is taken
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue(intent.getComponent().getClassName(),
				expected.getName().equals(intent.getComponent().getClassName()));
		return start(expected, intent, null);
	}

	/** Builds the activity of a home tab with the home activity as parent and makes it current. */
	public static Activity tab(HomeActivity home, String tag) throws ClassNotFoundException {
		TabHost.TabSpec spec = shadowOf(home.getTabHost()).getSpecByTag(tag);
		Intent intent = shadowOf(spec).getContentAsIntent();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity child = start(cls, intent, home);
		// The child becomes the home activity's current activity, as switching to the tab would
		// make it.
		shadowOf(home).setCurrentActivity(child);
		return child;
	}
}
