/*
 * Tests the event search screen. A keyword is typed, search is pressed, and the test waits for the
 * result-count toast before checking the DouListView titles, the error view, an item tap that
 * opens the detail screen, and paging through results. The list and toast helpers are shared from
 * EventListActivityTest, and every search goes through the private search helper so that its toast
 * wait comes before any list assertion.
 */
package com.talderex.event.app;

import static com.talderex.event.app.EventListActivityTest.text;
import static com.talderex.event.app.EventListActivityTest.titles;
import static com.talderex.event.app.EventListActivityTest.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talderex.event.AppHost;
import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.view.DouListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventSearchActivityTest {

	private EventSearchActivity screen;
	private DouListView list;

	@Before
	public void open() {
		AppHost.app();
		// Each test gets a fresh search screen; AppHost.app() runs first so the application exists
		// before the activity starts.
		screen = AppHost.start(EventSearchActivity.class, new Intent(), null);
		list = (DouListView) screen.findViewById(R.id.eventresultlist);
	}

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/**
	 * Focuses the edit box and marks it as the screen's current focus, so the search click finds a
	 * focused view; toasts are reset before the click so the wait matches only this search's
	 * toast.
	 */
	private void search(String keyword, String toast) {
		EditText edit = (EditText) screen.findViewById(R.id.searcheventedit);
		edit.requestFocus();
		shadowOf(screen).setCurrentFocus(edit);
		edit.setText(keyword);
		// Without this reset, a toast with the same text from an earlier search would end the wait
		// at once.
		ShadowToast.reset();
		screen.findViewById(R.id.searchbtn).performClick();
		AppHost.waitFor(() -> toastIs(toast));
		AppHost.waitFor(() -> true);
	}

	@Test
	public void searchByKeyword() {
		search("话剧", "共找到2个活动");
		assertEquals(Arrays.asList("话剧《茶馆》经典复排", "小剧场话剧：恋爱的犀牛"), titles(list));
		// Position 1 is the second row; the click must store that row's event as current before
		// starting EventDetailActivity, as the next two asserts check.
		list.performItemClick(null, 1, 1);
		assertEquals(EventDetailActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("小剧场话剧：恋爱的犀牛", AppDataManager.getInstance().getCurrentEvent().getEventTitle());

		// A keyword with no match gives a zero-count toast, an empty list, and a visible error
		// view with its text.
		search("滑雪", "共找到0个活动");
		assertTrue(titles(list).isEmpty());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.errView).getVisibility());
		assertEquals("未找到数据", text(screen, R.id.errortext));

		// no view holds focus, so there is no keyboard to hide
		((EditText) screen.findViewById(R.id.searcheventedit)).setText("话剧");
		shadowOf(screen).setCurrentFocus(null);
		ShadowToast.reset();
		screen.findViewById(R.id.searchbtn).performClick();
		AppHost.waitFor(() -> toastIs("共找到2个活动"));
		AppHost.waitFor(() -> true);
		assertEquals(2, titles(list).size());
		// A successful search after an empty one must hide the error view again.
		assertFalse(screen.findViewById(R.id.errView).getVisibility() == View.VISIBLE);
	}

	/**
	 * "北京" is in every Beijing address (and in a Shanghai one, which the current city leaves out):
	 * the 16 fill one page, the end of the list asks for the next, whose emptiness ends paging.
	 */
	@Test
	public void pagingInTheCurrentCity() {
		search("北京", "共找到16个活动");
		assertEquals(16, titles(list).size());
		// While more results may follow, the list carries one footer view.
		assertEquals(1, list.getFooterViewsCount());

		EventListActivityTest.scrollToEnd(list);
		// Scrolling to the end asks for the next page; that page is empty, which sets
		// isNoMoreResult and leaves the 16 rows unchanged.
		AppHost.waitFor(() -> list.isNoMoreResult());
		AppHost.waitFor(() -> true);
		assertEquals(16, titles(list).size());
		// Once paging has ended, the footer is removed.
		assertEquals(0, list.getFooterViewsCount());
		EventListActivityTest.scrollToEnd(list);
		// A further scroll to the end finds isHasMore false, so no more pages are asked for.
		assertFalse(list.isHasMore());
	}
}
