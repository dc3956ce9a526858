/*
 * Tests city fallbacks and cached data in AppDataStore and AppDataManager. A null current city
 * falls back to the saved location city, or else to Beijing. The GPS city follows the current city
 * until a location city is saved. The store keeps hot cities as raw JSON and keeps only the first
 * four events of a category page.
 */
package com.talderex.event.config;

import static org.junit.Assert.assertEquals;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.model.DouEventCategroy;
import com.talderex.event.model.DouEventEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataStoreTest {

	@After
	public void tearDown() {
		AppHost.reset();
	}

	@Test
	public void citiesFallBackToLocationThenDefault() throws Exception {
		EventApplication app = AppHost.app();
		AppDataManager data = AppDataManager.getInstance();
		// A null current city yields the default, which is also written to the "city" preference.
		data.setCurrentCity(null);
		assertEquals("北京", data.getCurrentCity().getCityName());
		assertEquals("beijing", DataPreferenceManager.getInstance().loadPrefenence("city"));
		data.setCurrentCity(new DouCityItem("xian", "西安"));
		// With no location city saved, the GPS city is the current city.
		assertEquals("西安", data.getGPSCity().getCityName());

		// Saving a location city changes the GPS city but leaves an explicitly set current city
		// alone; clearing the current city then gives the location city.
		app.getDataStore().saveLocationCity(app.doubanApi.getLocation("30.27", "120.16").getJsonStr());
		assertEquals("杭州", data.getGPSCity().getCityName());
		assertEquals("西安", data.getCurrentCity().getCityName());
		data.setCurrentCity(null);
		assertEquals("杭州", data.getCurrentCity().getCityName());
		data.setGPSCity(new DouCityItem("wuhan", "武汉"));
		assertEquals("武汉", data.getGPSCity().getCityName());
		// setGPSCity stores the city id under "gpscity".
		assertEquals("wuhan", DataPreferenceManager.getInstance().loadPrefenence("gpscity"));
	}

	@Test
	public void servesRawHotCitiesAndFourCachedCategoryEvents() throws Exception {
		EventApplication app = AppHost.app();
		AppDataStore store = app.getDataStore();
		JSONArray raw = new JSONObject(store.getHotCitiesJson()).getJSONArray("entry");
		// The bundled hot-city JSON has an "entry" array of 10, with Beijing first.
		assertEquals(10, raw.length());
		assertEquals("北京", new DouCityItem(raw.getJSONObject(0)).getCityName());
		String found = app.doubanApi.getSearchLocation("州", 0).getJsonStr();
		store.saveHotCitiesJson(found);
		// The saved text is returned unchanged through AppDataManager.
		assertEquals(found, AppDataManager.getInstance().getHotCitiesJson());

		CollectionResults<DouEventEntry> page = app.doubanApi.getSearchEvents("beijing", null, 1);
		DouEventCategroy all = AppDataManager.getInstance().getCategoryList().get(0);
		store.saveCategroyEvents(all, page.getJsonStr());
		ArrayList<DouEventEntry> kept = store.loadLocalCategroyEvents(all);
		// Of the saved page, only the first four events are kept, in their original order.
		assertEquals(4, kept.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(page.getArray().get(i).getEventTitle(), kept.get(i).getEventTitle());
		}
	}
}
