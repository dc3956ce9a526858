/*
 * Robolectric tests for the event detail screen, which shows the event held as AppDataManager's
 * current event. open therefore fetches the event from the API and sets it before starting the
 * activity. The tests cover the shown text, the screens started by taps, the empty-album text, and
 * the wish and join toggles. Toggle state is read from the resource each icon drawable was created
 * from, then confirmed against the API's lists for user 1001.
 */
package com.talderex.event.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.utils.Tool;
import com.talderex.event.view.DouCalendDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EventDetailActivityTest {

	private EventApplication app;

	@After
	public void tearDown() {
		AppHost.reset();
	}

	private EventDetailActivity open(String eventId) throws Exception {
		app = AppHost.app();
		AppDataManager.getInstance().setCurrentEvent(app.doubanApi.getEvent(eventId));
		return AppHost.start(EventDetailActivity.class, new Intent(), null);
	}

	/**
	 * getCreatedFromResId gives the resource the current drawable came from, so icon state can be
	 * checked without comparing bitmaps.
	 */
	private static int icon(EventDetailActivity detail, int id) {
		return shadowOf(((ImageView) detail.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private List<String> ids(List<DouEventEntry> events) {
		List<String> ids = new ArrayList<String>();
		for (DouEventEntry e : events) {
			ids.add(e.getEventId());
		}
		return ids;
	}

	@Test
	public void showsEventAndOpensPosterMapAndAlbum() throws Exception {
		EventDetailActivity detail = open("10004");
		LinearLayout thumbs = (LinearLayout) detail.findViewById(R.id.eventimageslayout);
		// Ten thumbnails are shown while the preview reports 12 photos in all, so the strip holds
		// only part of the album.
		AppHost.waitFor(() -> thumbs.getChildCount() == 10);
		assertEquals("当代摄影群展：光与影", ((TextView) detail.findViewById(R.id.eventdetailtitletext)).getText().toString());
		assertEquals("北京 朝阳区 798 艺术区 七星东街",
				((TextView) detail.findViewById(R.id.eventdetailaddresstext)).getText().toString());

		detail.findViewById(R.id.eventdetailimageref).performClick();
		assertEquals(EventLargePosterActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		detail.findViewById(R.id.event_address_info).performClick();
		assertEquals(EventMapActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// The fourth thumbnail, index 3, starts the preview with that index and the album total.
		// It also leaves the ten loaded photos in AppDataManager.
		thumbs.getChildAt(3).performClick();
		Intent preview = shadowOf(detail).getNextStartedActivity();
		assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(3, preview.getIntExtra("index", -1));
		assertEquals(12, preview.getIntExtra("total", -1));
		assertEquals(10, AppDataManager.getInstance().getCurrentPhotos().size());
	}

	@Test
	public void eventWithoutAlbumSaysNoPhotos() throws Exception {
		EventDetailActivity detail = open("10002");
		TextView album = (TextView) detail.findViewById(R.id.ablumtext);
		AppHost.waitFor(() -> album.getText().toString().equals("暂无照片"));
		assertEquals(0, ((LinearLayout) detail.findViewById(R.id.eventimageslayout)).getChildCount());
	}

	@Test
	public void wishAndJoinAfterLogin() throws Exception {
		EventDetailActivity detail = open("10003");
		// Wishing with no login starts LoginActivity for a result and records 16 as the origin of
		// the request.
		detail.findViewById(R.id.eventinterestlayout).performClick();
		Intent login = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(16, AppDataManager.getInstance().getRequestLoginFrom());

		app.doubanApi.login("zhangsan", "zhang123");
		// Code 200, returned once the API is logged in, lets the screen complete the pending wish,
		// so the icon switches to its active form.
		shadowOf(detail).receiveResult(login, 200, null);
		AppHost.waitFor(() -> icon(detail, R.id.eventinterestimage) == R.drawable.icon_like_activated);

		detail.findViewById(R.id.eventinterestlayout).performClick();
		// A second tap removes the wish, which is checked against the first page of wished events
		// on the server.
		AppHost.waitFor(() -> icon(detail, R.id.eventinterestimage) == R.drawable.icon_like);
		assertFalse(ids(app.doubanApi.getWishingEvents("1001", 0).getArray()).contains("10003"));

		detail.findViewById(R.id.eventjoinlayout).performClick();
		DouCalendDialog dialog = (DouCalendDialog) ShadowDialog.getLatestDialog();
		// Waiting until the calendar has a width lets the dialog lay out before its select button
		// is pressed.
		AppHost.waitFor(() -> dialog.findViewById(R.id.joincalendar).getWidth() > 0);
		dialog.findViewById(R.id.select).performClick();
		AppHost.waitFor(() -> icon(detail, R.id.eventjoinimage) == R.drawable.icon_join_activated);
		DouEventEntry event = AppDataManager.getInstance().getCurrentEvent();
		TextView joinDate = (TextView) detail.findViewById(R.id.eventjoindatetext);
		assertEquals(View.VISIBLE, joinDate.getVisibility());
		// The join date shown is the event's start time, formatted as a plain date.
		assertEquals(Tool.getTimeJustDate(event.getEventStartTime()), joinDate.getText().toString());
		assertTrue(ids(app.doubanApi.getOngoingEvents("1001", 0).getArray()).contains("10003"));

		// Tapping join again undoes the join, both on the icon and in the server's ongoing list.
		detail.findViewById(R.id.eventjoinlayout).performClick();
		AppHost.waitFor(() -> icon(detail, R.id.eventjoinimage) == R.drawable.icon_join);
		assertFalse(ids(app.doubanApi.getOngoingEvents("1001", 0).getArray()).contains("10003"));
	}
}
