/*
 * Robolectric tests for the screen listing expired events still to be handled. It is reached as a
 * user reaches it: log in, open home on the my-events tab, wait for the banner, tap it, and take
 * the started EventExpandListActivity. The tests act on rows built from the list's adapter. They
 * check each outcome on screen and against the API's expired and ongoing lists for user 1001.
 */
package com.talderex.event.app;

import static com.talderex.event.app.EventListActivityTest.text;
import static com.talderex.event.app.EventListActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.utils.Tool;
import com.talderex.event.view.DouListView;
import com.talderex.event.view.ListPullFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EventExpandListActivityTest {

	private EventApplication app;
	private EventExpandListActivity screen;
	private DouListView list;

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/** Signed in, my events, then a tap on the "unhandled" banner. */
	private void open() throws Exception {
		app = AppHost.app();
		DescribeActivityTest.logIn(app);
		HomeActivity home = AppHost.start(HomeActivity.class, new Intent(), null);
		DescribeActivity describe = DescribeActivityTest.open(home);
		View banner = describe.findViewById(R.id.expandlayout);
		AppHost.waitFor(() -> banner.getVisibility() == View.VISIBLE);
		banner.performClick();
		screen = AppHost.next(describe, EventExpandListActivity.class);
		list = (DouListView) screen.findViewById(R.id.operationeventlist);
	}

	/**
	 * Reads the server's first page of expired events, so a row action can be checked as stored
	 * and not only as shown.
	 */
	private List<String> expiredOnServer() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (DouEventEntry event : app.doubanApi.getExpiredEvents("1001", 0).getArray()) {
			titles.add(event.getEventTitle());
		}
		return titles;
	}

	private View row(int position, int id) {
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void ignoreOrChangeTheDate() throws Exception {
		open();
		assertEquals(Arrays.asList("当代摄影群展：光与影", "室内乐音乐会：四季"), titles(list));

		// Ignoring the second row removes it both from the list and from the server's expired
		// list.
		row(1, R.id.eventingore).performClick();
		AppHost.waitFor(() -> titles(list).size() == 1);
		assertEquals(Arrays.asList("当代摄影群展：光与影"), expiredOnServer());

		row(0, R.id.eventchangedate).performClick();
		Dialog calendar = ShadowDialog.getLatestDialog();
		// The always-true wait lets the calendar dialog settle before select is pressed.
		AppHost.waitFor(() -> true);
		calendar.findViewById(R.id.select).performClick();
		AppHost.waitFor(() -> titles(list).isEmpty());
		assertTrue(expiredOnServer().isEmpty());
		DouEventEntry joined = null;
		// Changing the date should move event 10004 into the ongoing list with today as its join
		// date. The loop keeps the last match for that id.
		for (DouEventEntry event : app.doubanApi.getOngoingEvents("1001", 0).getArray()) {
			if (event.getEventId().equals("10004")) {
				joined = event;
			}
		}
		assertTrue(Tool.isTaday(joined.getJoinDate()));
		assertEquals("未找到数据", text(screen, R.id.errortext));
	}

	/**
	 * The end of the list (cached rows, no page read yet) asks for more and keeps what it shows;
	 * a pull refresh that fails says so and closes the refresh bar.
	 */
	@Test
	public void loadMoreKeepsTheRows() throws Exception {
		open();
		EventListActivityTest.scrollToEnd(list);
		AppHost.waitFor(() -> list.isNoMoreResult());
		AppHost.waitFor(() -> true);
		assertEquals(Arrays.asList("当代摄影群展：光与影", "室内乐音乐会：四季"), titles(list));

		// Port 1 makes the refresh fail. The refresh bar counts as closed once its date label
		// shows the last-update text again, and the two rows must still be there.
		app.doubanApi.api.setApiHost("localhost:1");
		EventListActivityTest.pull((ListPullFrame) screen.findViewById(R.id.eventoperationpullframe), list);
		AppHost.waitFor(() -> EventListActivityTest.toastIs("网络错误，请稍后重试..."));
		AppHost.waitFor(() -> text(screen, R.id.pulldate).startsWith("上次更新时间"));
		assertEquals(2, titles(list).size());
	}
}
