/*
 * Robolectric test of the event map screen. It makes one event current in AppDataManager and
 * starts the activity through AppHost. It then feeds a GPS fix through the shadow LocationManager,
 * waits for a second overlay for the user's position, and taps the event marker to check that its
 * balloon shows the event title.
 */
package com.talderex.event.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sydedex.mapapi.ItemizedOverlay;
import com.sydedex.mapapi.MapView;
import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventMapActivityTest {

	@After
	public void tearDown() {
		// Runs after every test so the current event set in the shared AppDataManager is not
		// carried into the next test.
		AppHost.reset();
	}

	private static String title(MapView map, int overlay) {
		return ((ItemizedOverlay<?>) map.getOverlays().get(overlay)).getItem(0).getTitle();
	}

	@Test
	public void mapsEventAndMyLocationAndShowsBalloonOnTap() throws Exception {
		EventApplication app = AppHost.app();
		AppDataManager.getInstance().setCurrentEvent(app.doubanApi.getEvent("10004"));
		EventMapActivity activity = AppHost.start(EventMapActivity.class, new Intent(), null);
		MapView map = (MapView) activity.findViewById(R.id.event_map);
		// Before any fix arrives, only the event's overlay is on the map; the position overlay is
		// expected at index 1 once added.
		assertEquals(1, map.getOverlays().size());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.95);
		here.setLongitude(116.30);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Waits both for the second overlay and for a laid-out width, because the tap point below
		// is computed from the map's size.
		AppHost.waitFor(() -> map.getOverlays().size() == 2 && map.getWidth() > 0);
		assertEquals("当代摄影群展：光与影", title(map, 0));
		assertEquals("我的位置", title(map, 1));

		int markerHeight = activity.getResources().getDrawable(R.drawable.ic_map_marker).getIntrinsicHeight();
		int x = map.getWidth() / 2;
		// The tap is aimed half a marker height above the map centre; for example, height 800 and
		// a marker 40 high give y = 400 - 20 = 380.
		int y = map.getHeight() / 2 - markerHeight / 2;
		// A DOWN at time 0 and an UP at time 10 on the same point form a tap, not a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		View balloon = map.findViewById(R.id.balloon_main_layout);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals("当代摄影群展：光与影", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
	}
}
