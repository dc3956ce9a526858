/*
 * Checks the model parsers against data from the test API. It covers an event as seen by a
 * logged-in user and by an anonymous one, the ordering used for joined events, a user parsed both
 * from the API and from its stored JSON text, and a page of album photos. Dates come from
 * AppHost.day relative to today, so the expectations hold on any run date.
 */
package com.talderex.event.model;

import static com.talderex.event.AppHost.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talderex.api.scope.EventApi;
import com.talderex.event.AppHost;
import com.talderex.model.Session;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The model parsers on what the API server replacement serves. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	@After
	public void tearDown() {
		AppHost.reset();
	}

	@Test
	public void eventAsTheUserSeesIt() throws Exception {
		EventApi api = AppHost.app().doubanApi;
		// The login lets the server return this user's status and join date; Session.clear below
		// switches to anonymous requests.
		api.login("zhangsan", "zhang123");

		// 10004: an exhibition from 5 days ago to 14 days ahead, joined for 2 days ago
		DouEventEntry e = api.getEvent("10004");
		assertEquals("10004", e.getEventId());
		assertEquals("当代摄影群展：光与影", e.getEventTitle());
		assertEquals(day(-5, 10, 0), e.getEventStartTime());
		assertEquals(day(14, 18, 0), e.getEventEndTime());
		assertEquals("participate", e.getEventStatus());
		assertEquals(day(-2, 0, 0), e.getJoinDate());
		assertEquals("光影画廊", e.getEventAuthor().getTitle());
		assertEquals("exhibition", e.getEventCategroy().enName);
		assertEquals("展览", e.getEventCategroy().cnName);
		assertEquals("30003", e.getEventAlbumId());
		assertEquals("http://localhost/pics/p4.png", e.getEventImageUrl());
		// All three image sizes resolve to the same test file.
		assertEquals("http://localhost/pics/p4.png", e.getEventHLargeImageUrl());
		assertEquals("http://localhost/pics/p4.png", e.getEventLMobileImageUrl());
		// Coordinates are floats, so they are compared within 1e-4.
		assertEquals(39.9846f, e.getLatitude(), 1e-4f);
		assertEquals(116.4945f, e.getLongtitude(), 1e-4f);

		DouEventEntry wished = api.getEvent("10003");
		// A wished event has a status but no join date.
		assertEquals("wish", wished.getEventStatus());
		assertNull(wished.getJoinDate());

		Session.clear(RuntimeEnvironment.getApplication());
		DouEventEntry anonymous = api.getEvent("10002");
		// Anonymous requests give no status and no album id, but the category still parses.
		assertNull(anonymous.getEventStatus());
		assertNull(anonymous.getEventAlbumId());
		assertEquals("电影", anonymous.getEventCategroy().cnName);

		// the joined tab sorts by join date: undated events come after dated ones, tied
		assertEquals(-1, e.compareTo(wished));
		assertEquals(1, wished.compareTo(e));
		assertEquals(0, wished.compareTo(anonymous));
	}

	/** LoginActivity stores the user's JSON text; DataPreferenceManager parses it back. */
	@Test
	public void userAndItsStoredText() throws Exception {
		DouUserEntry user = AppHost.app().doubanApi.getUser("1001");
		DouUserEntry stored = new DouUserEntry();
		// Reparsing the stored text with onParser must give the same fields as the API's own
		// parse; the loop asserts both.
		stored.onParser(new JSONObject(user.getJsonStr()));
		for (DouUserEntry u : new DouUserEntry[] { user, stored }) {
			assertEquals("1001", u.getUserid());
			assertEquals("张三", u.getTitle());
			assertEquals("beijing", u.getCityLocation().getCityId());
			assertEquals("北京", u.getCityLocation().getCityName());
			assertEquals("http://localhost/pics/p1.png", u.getAveratorImageUrl());
		}
	}

	@Test
	public void albumPhotos() throws Exception {
		CollectionResults<DouPhotoEntry> page = AppHost.app().doubanApi.getPhotos("30003", 1);
		// getTotal is the album's 12 photos, while this page carries 10.
		assertEquals(12, page.getTotal());
		assertEquals(10, page.getArray().size());
		DouPhotoEntry first = page.getArray().get(0);
		assertEquals("展厅入口", first.getContent());
		assertEquals("http://localhost/pics/p4.png", first.getImageUrl());
		assertEquals("http://localhost/pics/p4.png", first.getThumbUrl());
	}
}
