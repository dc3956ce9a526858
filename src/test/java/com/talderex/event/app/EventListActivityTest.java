package com.talderex.event.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.view.DouListView;
import com.talderex.event.view.ListPullFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

	private EventApplication app;
	private EventListActivity screen;
	private DouListView list;

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/** Titles of the event rows the list shows (footer left out). */
	static List<String> titles(DouListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<String>();
		// The footer is counted by the adapter, so it is left out here.
		for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			View row = adapter.getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.eventtitle)).getText().toString());
		}
		return titles;
	}

	static boolean toastIs(String text) {
		// String.valueOf turns "no toast yet" (null) into "null", so the comparison never throws.
		return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Scrolls to the last event row and lets the scrolling settle there. */
	static void scrollToEnd(DouListView list) {
		// The last event row is count minus one minus the footers; e.g. 10 rows and 1 footer give
		// a count of 11 and select position 9.
		list.setSelection(list.getAdapter().getCount() - 1 - list.getFooterViewsCount());
		AppHost.waitFor(() -> true);
		// setSelection reports no scroll state, so the idle state is sent by hand to run the
		// end-of-list check.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Drags the list at its top down well past the refresh bar, and lets go. */
	static void pull(ListPullFrame frame, DouListView list) {
		// The list must be at its top for the frame to treat the drag as a pull.
		list.setSelection(0);
		AppHost.waitFor(() -> true);
		long t = SystemClock.uptimeMillis();
		// Down at y=20, then moves every 40 px from 60 to 500 (twelve moves), then up at 500, with
		// times rising so that it reads as a drag.
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 60; y <= 500; y += 40) {
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 500, 0));
	}

	private int rows() {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private void open() throws Exception {
		app = AppHost.app();
		HomeActivity home = AppHost.start(HomeActivity.class, new Intent(), null);
		screen = (EventListActivity) AppHost.tab(home, "message_tab");
		list = (DouListView) screen.findViewById(R.id.categroyeventlist);
		// The first page shows 10 of the 16 events found.
		AppHost.waitFor(() -> toastIs("共找到16个活动") && rows() == 10);
	}

	/** Taps a filter row, picks the named item of its dialog and waits for the count toast. */
	private void choose(int row, String item, String toast) {
		screen.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		assertTrue(item + " in " + items, items.contains(item));
		// Cleared so that an older toast with the same text cannot satisfy the wait.
		ShadowToast.reset();
		shadowOf(dialog).clickOnItem(items.indexOf(item));
		AppHost.waitFor(() -> toastIs(toast));
		AppHost.waitFor(() -> true);
	}

	@Test
	public void eventsByFilter() throws Exception {
		open();
		String first = titles(list).get(0);
		// Position 0 is the first event; opening it sets it as the current event.
		list.performItemClick(null, 0, 0);
		assertEquals(EventDetailActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(first, AppDataManager.getInstance().getCurrentEvent().getEventTitle());

		choose(R.id.vg_eventCategory, "音乐", "共找到2个活动");
		assertEquals("音乐", text(screen, R.id.tv_eventCategory));
		assertEquals(Arrays.asList("民谣之夜：城市里的歌", "爵士之夜：蓝调即兴"), titles(list));

		choose(R.id.vg_eventLoc, "朝阳区", "共找到1个活动");
		assertEquals("朝阳区", text(screen, R.id.tv_eventLoc));
		assertEquals(Arrays.asList("爵士之夜：蓝调即兴"), titles(list));

		choose(R.id.vg_eventPeriod, "明天", "共找到0个活动");
		assertEquals("明天", text(screen, R.id.tv_eventPeriod));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.categroyeventlisterrview).getVisibility());
		assertEquals("未找到数据", text(screen, R.id.errortext));

		// another city: its districts replace Beijing's and the choice goes back to all of them
		AppDataManager.getInstance().setCurrentCity(new DouCityItem("guangzhou", "广州"));
		// Called by hand so the screen picks up the new city.
		screen.onResume();
		AppHost.waitFor(() -> text(screen, R.id.tv_eventLoc).equals("全部区域"));
		// Location is back to all districts and the period to all times, with music still chosen,
		// leaving one event.
		choose(R.id.vg_eventPeriod, "全部时间", "共找到1个活动");
	}

	/** Without a fix "nearby" only says so; with one the list holds just the events near it. */
	@Test
	public void nearbyNeedsALocationFix() throws Exception {
		open();
		// Without a fix, "nearby" only shows a toast.
		choose(R.id.vg_eventLoc, "附近", "暂时无法获取你的位置");

		AppHost.giveFix(39.933, 116.454);
		choose(R.id.vg_eventLoc, "附近", "共找到5个活动");
		assertEquals("附近", text(screen, R.id.tv_eventLoc));
		assertEquals(5, rows());
		assertEquals("爵士之夜：蓝调即兴", titles(list).get(0));
	}

	/**
	 * A short page is the last one: the footer goes and the end of the list asks for nothing more;
	 * a pull refresh starts over from the first page with paging back on.
	 */
	@Test
	public void pagingAndRefresh() throws Exception {
		open();
		assertEquals(1, list.getFooterViewsCount());
		scrollToEnd(list);
		// 16 is 10 plus a short page of 6; a short page is the last, so the footer is removed.
		AppHost.waitFor(() -> rows() == 16);
		assertEquals("小剧场话剧：恋爱的犀牛", titles(list).get(15));
		// No row is repeated across the two pages.
		assertEquals(16, titles(list).stream().distinct().count());
		assertTrue(list.isNoMoreResult());
		assertEquals(0, list.getFooterViewsCount());

		scrollToEnd(list);
		// At the end after the last page, nothing more is asked for.
		assertFalse(list.isHasMore());

		pull((ListPullFrame) screen.findViewById(R.id.eventpullframe), list);
		AppHost.waitFor(() -> rows() == 10);
		// A pull refresh starts over at the first page and turns paging and the footer back on.
		assertFalse(list.isNoMoreResult());
		assertEquals(1, list.getFooterViewsCount());
	}
}
