/*
 * Tests the hot-events tab inside HomeActivity. hotTab starts Home, selects the tab, and returns
 * only once eventDataArray has been filled from the API. The first test walks the pager, opens an
 * event's detail screen, refreshes for a city with no hot events, and quits through the back-press
 * dialog. The second test checks that the shown events are at most ten distinct ones taken from
 * the API's full result, and that a smaller result is shown whole.
 */
package com.talderex.event.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talderex.event.AppHost;
import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.model.DouEventEntry;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HotEventActivityTest {

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/**
	 * Package-visible so that SplashActivityTest can reuse it; callers can read eventDataArray
	 * directly because the wait has already seen it non-empty.
	 */
	static HotEventActivity hotTab() throws Exception {
		AppHost.app();
		HomeActivity home = AppHost.start(HomeActivity.class, new Intent(), null);
		HotEventActivity hot = (HotEventActivity) AppHost.tab(home, "mblog_tab");
		AppHost.waitFor(() -> !hot.eventDataArray.isEmpty());
		return hot;
	}

	/**
	 * Also used by SplashActivityTest to read the shown city name.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Collects ids into a set so comparisons ignore order and any repeated event.
	 */
	private static Set<String> ids(Iterable<DouEventEntry> events) {
		Set<String> ids = new HashSet<String>();
		for (DouEventEntry e : events) {
			ids.add(e.getEventId());
		}
		return ids;
	}

	@Test
	public void showsHotEventsRefreshesAndOpensDetail() throws Exception {
		HotEventActivity hot = hotTab();
		ViewPager pager = (ViewPager) hot.findViewById(R.id.view_gallery);
		assertEquals("北京", text(hot.getWindow().getDecorView(), R.id.hotcityname));
		// Ten pages, although Beijing has 16 hot events, as the second test shows; the dot
		// indicator is visible while there are pages.
		assertEquals(10, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, hot.findViewById(R.id.dotview).getVisibility());
		// Pager pages are created only on layout, so the test waits before reading page 0.
		AppHost.waitFor(() -> pager.getChildCount() > 0);
		View page = pager.getChildAt(0);
		DouEventEntry first = hot.eventDataArray.get(0);
		assertEquals(first.getEventTitle(), text(page, R.id.poster_title));

		// Tapping the page's button makes its event current, then starts EventDetailActivity.
		page.findViewById(R.id.view_event).performClick();
		Intent detail = shadowOf(hot).getNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first, AppDataManager.getInstance().getCurrentEvent());

		// The city is changed in AppDataManager, and the refresh button then reloads the tab for
		// that city.
		AppDataManager.getInstance().setCurrentCity(new DouCityItem("shenzhen", "深圳"));
		hot.findViewById(R.id.righnavitem).performClick();
		View empty = hot.findViewById(R.id.hoteventerrview);
		AppHost.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("没有热门数据", text(empty, R.id.errortext));
		assertEquals("深圳", text(hot.getWindow().getDecorView(), R.id.hotcityname));
		// With no hot events, the adapter is empty, the error text shows, and the dot indicator
		// becomes GONE.
		assertEquals(0, pager.getAdapter().getCount());
		assertEquals(View.GONE, hot.findViewById(R.id.dotview).getVisibility());

		// Back does not finish the activity directly; it raises a confirm dialog.
		hot.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(hot.getString(R.string.quit_hint), shadowOf(quit).getMessage().toString());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button click is delivered through a handler message, so the main looper
		// must run before the activity is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hot.isFinishing());
	}

	@Test
	public void picksAtMostTenDistinctEventsOfTheResult() throws Exception {
		HotEventActivity hot = hotTab();
		// Asks the API for Beijing's full hot list (16 ids) to compare against what the screen
		// kept.
		Set<String> beijing = ids(hot.getSharedApplication().doubanApi.getHotEvents("beijing", null).getArray());
		assertEquals(16, beijing.size());
		Set<String> shown = ids(hot.eventDataArray);
		assertEquals(10, shown.size());
		// Ten distinct ids, all from the full result; which ten are picked is not checked.
		assertTrue(beijing.containsAll(shown));

		AppDataManager.getInstance().setCurrentCity(new DouCityItem("hangzhou", "杭州"));
		// loadData is called directly; the wait ends once the list size leaves 10, which happens
		// when the Hangzhou result lands.
		hot.loadData();
		AppHost.waitFor(() -> hot.eventDataArray.size() != 10);
		assertEquals(ids(hot.getSharedApplication().doubanApi.getHotEvents("hangzhou", null).getArray()),
				ids(hot.eventDataArray));
		// Hangzhou has only 3 hot events, fewer than ten, so all of them are shown.
		assertEquals(3, hot.eventDataArray.size());
	}
}
