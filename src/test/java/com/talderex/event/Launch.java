/*
 * Runs the app's start-up path in one Robolectric test and prints what it reaches, asserting
 * nothing. AppHost.app sets up the application. The splash screen is started, and the test waits
 * until it has queued its next activity. AppHost.next then moves to HomeActivity, and the
 * "mblog_tab" tab is taken as HotEventActivity. Each step needs the one before it, so the order
 * matters. Once hot events have arrived, the city label, the event titles and the category and
 * period names from AppDataManager go to standard output.
 */
package com.talderex.event;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.talderex.event.app.HomeActivity;
import com.talderex.event.app.HotEventActivity;
import com.talderex.event.app.SplashActivity;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.model.DouEventCategroy;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.model.EventPeriod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its user would (README: mvn -B test -Dtest=Launch): the API server
 * replacement, the splash screen, home and its hot events tab; then prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		AppHost.app();
		SplashActivity splash = AppHost.start(SplashActivity.class, new Intent(), null);
		// peek, rather than get, leaves the started intent queued for AppHost.next on the next
		// line.
		AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		HomeActivity home = AppHost.next(splash, HomeActivity.class);
		HotEventActivity hot = (HotEventActivity) AppHost.tab(home, "mblog_tab");
		// Reading eventDataArray before this point could print an empty list.
		AppHost.waitFor(() -> !hot.eventDataArray.isEmpty());

		AppDataManager data = AppDataManager.getInstance();
		System.out.println("City: " + ((TextView) hot.findViewById(R.id.hotcityname)).getText());
		System.out.println("Hot events:");
		for (DouEventEntry event : hot.eventDataArray) {
			System.out.println("  " + event.getEventTitle());
		}
		StringBuilder choices = new StringBuilder("Categories:");
		for (DouEventCategroy categroy : data.getCategoryList()) {
			choices.append(' ').append(categroy.cnName);
		}
		choices.append("\nPeriods:");
		for (EventPeriod period : data.getPeriodList()) {
			choices.append(' ').append(period.cnName);
		}
		System.out.println(choices);
	}
}
