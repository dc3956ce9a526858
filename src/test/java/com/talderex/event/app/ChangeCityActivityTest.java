/*
 * Robolectric tests for the city picker: its hot-city list, the load-more footer, keyword search,
 * the GPS row and the result handed back to the hot events tab. Rows are read through the
 * HeaderViewListAdapter's wrapped adapter, so header and footer views are left out.
 * waitForHotCities blocks until the hot-city file exists and the main looper has drained. Failure
 * tests point the API at an unreachable host and then back. The GPS test queues AsyncTasks in a
 * list and runs them by hand, so tearDown clears that executor override.
 */
package com.talderex.event.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.config.AppDataStore;
import com.talderex.event.config.DataPreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeCityActivityTest {

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		AppHost.reset();
	}

	private static ListView list(ChangeCityActivity cities) {
		return (ListView) cities.findViewById(R.id.citylist);
	}

	/**
	 * Each row is built fresh from the adapter, and only its cityname text is read, so the result
	 * follows the adapter's current data.
	 */
	private static List<String> rows(ChangeCityActivity cities) {
		ListView list = list(cities);
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(HotEventActivityTest.text(adapter.getView(i, null, list), R.id.cityname));
		}
		return rows;
	}

	private static int footers(ChangeCityActivity cities) {
		return ((HeaderViewListAdapter) list(cities).getAdapter()).getFootersCount();
	}

	/** Waits for the server's first page of hot cities (cached when it comes) to be listed. */
	private static void waitForHotCities(EventApplication app) {
		// The file appearing shows that the data reached storage. Idling the main looper then lets
		// the posted list update run before any rows are read.
		AppHost.waitFor(() -> app.getFileStreamPath(AppDataStore.HOT_CITIES_FILE).exists());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedCityReloadsHotTab() throws Exception {
		HotEventActivity hot = HotEventActivityTest.hotTab();
		EventApplication app = hot.getSharedApplication();
		hot.getWindow().getDecorView().findViewById(R.id.navtitle).performClick();
		Intent request = shadowOf(hot).peekNextStartedActivity();
		ChangeCityActivity cities = AppHost.next(hot, ChangeCityActivity.class);
		waitForHotCities(app);
		List<String> hotCities = rows(cities);
		assertEquals(10, hotCities.size());
		assertEquals(Arrays.asList("北京(GPS)", "上海", "广州"), hotCities.subList(0, 3));

		assertEquals(1, footers(cities));
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(cities).getAdapter();
		// The last adapter position is the footer, and clicking it asks for more cities. The
		// checks that follow expect the footer removed and the rows unchanged.
		adapter.getView(adapter.getCount() - 1, null, list(cities)).performClick();
		AppHost.waitFor(() -> footers(cities) == 0);
		assertEquals(hotCities, rows(cities));

		((EditText) cities.findViewById(R.id.citysearchedit)).setText("杭");
		AppHost.waitFor(() -> rows(cities).size() == 2);
		assertEquals(Arrays.asList("北京(GPS)", "杭州"), rows(cities));

		ListView list = list(cities);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		// Picking a city finishes the picker with code 201. The result is passed to the hot tab by
		// hand, and the tab must then reload three events for that city.
		assertEquals(201, shadowOf(cities).getResultCode());
		assertTrue(cities.isFinishing());
		shadowOf(hot).receiveResult(request, 201, shadowOf(cities).getResultIntent());
		AppHost.waitFor(() -> hot.eventDataArray.size() == 3);
		assertEquals("杭州", HotEventActivityTest.text(hot.getWindow().getDecorView(), R.id.hotcityname));
	}

	/**
	 * A search and a load-more that fail on the network leave typing able to search again, and
	 * the new keyword's cities replace the list.
	 */
	@Test
	public void searchesAgainAfterAFailedSearch() {
		EventApplication app = AppHost.app();
		ChangeCityActivity cities = AppHost.start(ChangeCityActivity.class, new Intent(), null);
		waitForHotCities(app);
		EditText searchBar = (EditText) cities.findViewById(R.id.citysearchedit);
		// Port 1 on localhost refuses the connection, so both the search and the load-more end in
		// the network-error toast.
		app.doubanApi.api.setApiHost("localhost:1");
		searchBar.setText("广");
		AppHost.waitFor(() -> "网络错误，请稍后重试...".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toast means the next wait can only be satisfied by a toast from the
		// load-more.
		ShadowToast.reset();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(cities).getAdapter();
		adapter.getView(adapter.getCount() - 1, null, list(cities)).performClick();
		AppHost.waitFor(() -> "网络错误，请稍后重试...".equals(ShadowToast.getTextOfLatestToast()));

		// With the host restored, a new keyword must succeed, which shows the failed requests left
		// searching usable.
		app.doubanApi.api.setApiHost("localhost");
		searchBar.setText("杭");
		AppHost.waitFor(() -> rows(cities).size() == 2);
		assertEquals(Arrays.asList("北京(GPS)", "杭州"), rows(cities));
	}

	@Test
	public void listsGpsCityFirstWithoutDuplicates() throws Exception {
		EventApplication app = AppHost.app();
		// Storage is seeded with a cached GPS city and a cached search result, while the saved
		// lac/lng point somewhere else. The first rows therefore come from cache, and a fresh
		// lookup can replace them.
		app.getDataStore().saveLocationCity(app.doubanApi.getLocation("31.23", "121.47").getJsonStr());
		app.getDataStore().saveHotCitiesJson(app.doubanApi.getSearchLocation("an", 0).getJsonStr());
		DataPreferenceManager.getInstance().savePerference("lac", "23.13");
		DataPreferenceManager.getInstance().savePerference("lng", "113.26");
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks go into held instead of running, so the cached list can be checked before any
		// background work happens.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ChangeCityActivity cities = AppHost.start(ChangeCityActivity.class, new Intent(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("上海(GPS)", "北京", "广州", "杭州", "南京", "武汉", "西安", "天津"), rows(cities));

		// The list is in before the GPS city comes; the found one then heads the list.
		assertEquals(2, held.size());
		// Each held task runs to completion on its own thread, and the main looper is drained
		// after it, so the results apply in queue order.
		for (int i = 0; i < held.size(); i++) {
			Thread worker = new Thread(held.get(i));
			worker.start();
			worker.join();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("广州(GPS)", "北京", "上海", "深圳", "杭州", "成都", "南京", "武汉", "西安", "天津"),
				rows(cities));
		assertEquals("guangzhou", DataPreferenceManager.getInstance().loadPrefenence("gpscity"));
		assertEquals(10, new JSONObject(app.getDataStore().getHotCitiesJson()).getJSONArray("entry").length());
	}
}
