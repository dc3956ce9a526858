/*
 * Robolectric tests for the home tab that shows two DouListView lists, joined and wished events,
 * switched by a segment control. logIn signs the test user in on the API and stores the user, and
 * the static open starts home and selects the tab. The instance open also keeps both lists in
 * fields. A test that needs data on first load calls logIn before open, while myEvents opens first
 * so it can see the login request. The helpers are static so that other test classes reuse them.
 */
package com.talderex.event.app;

import static com.talderex.event.app.EventListActivityTest.text;
import static com.talderex.event.app.EventListActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.model.DouUserEntry;
import com.talderex.event.view.DouListView;
import com.talderex.event.view.ListPullFrame;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DescribeActivityTest {

	private EventApplication app;
	private HomeActivity home;
	private DescribeActivity screen;
	private DouListView joined;
	private DouListView wished;

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/** Signs zhangsan in and stores the user, as LoginActivity does. */
	static void logIn(EventApplication app) throws Exception {
		app.doubanApi.login("zhangsan", "zhang123");
		DouUserEntry user = app.doubanApi.getUser("1001");
		// The user is kept both in preferences under this key and in AppDataManager, so a screen
		// reading either source finds them.
		DataPreferenceManager.getInstance().savePerference("k_uuuusser", user.getJsonStr());
		AppDataManager.getInstance().setUser(user);
	}

	/** Home with its "my events" tab current. */
	static DescribeActivity open(HomeActivity home) throws Exception {
		return (DescribeActivity) AppHost.tab(home, "userinfo_tab");
	}

	private void open() throws Exception {
		home = AppHost.start(HomeActivity.class, new Intent(), null);
		screen = open(home);
		joined = (DouListView) screen.findViewById(R.id.douPullRefreshListView2);
		wished = (DouListView) screen.findViewById(R.id.douPullRefreshListView1);
	}

	/**
	 * Returns the current time shifted by offset days. Calendar.add rolls the month and year over,
	 * so day(12) near a month's end still lands twelve days on.
	 */
	static Calendar day(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, offset);
		return cal;
	}

	@Test
	public void myEvents() throws Exception {
		app = AppHost.app();
		open();
		// Opened with no user stored, the tab first starts LoginActivity for a result.
		ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

		logIn(app);
		// Code 200 is handed back with the user already stored, after which the joined list is
		// expected to fill with three events.
		shadowOf(screen).receiveResult(login.intent, 200, new Intent());
		AppHost.waitFor(() -> titles(joined).size() == 3);
		assertEquals(Arrays.asList("民谣之夜：城市里的歌", "独立电影放映：小城之春", "宫廷文物特展：千里江山"), titles(joined));

		// Leaving the tab and coming back is what brings up the expired-events banner, here
		// counting two.
		home.findViewById(R.id.rg).findViewWithTag("radio_button0").performClick();
		home.findViewById(R.id.rg).findViewWithTag("radio_button2").performClick();
		AppHost.waitFor(() -> screen.findViewById(R.id.expandlayout).getVisibility() == View.VISIBLE);
		assertEquals("您有2个过期的活动待处理", text(screen, R.id.expandtext));

		screen.findViewById(R.id.myenvet_segment).findViewWithTag("1").performClick();
		AppHost.waitFor(() -> titles(wished).size() == 3);
		assertEquals(Arrays.asList("小剧场话剧：恋爱的犀牛", "爵士之夜：蓝调即兴", "话剧《茶馆》经典复排"), titles(wished));
		assertEquals(View.VISIBLE, wished.getVisibility());

		screen.findViewById(R.id.righnavitem).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Joined events are shown by join date whatever the server's order, a full page lets the end
	 * of the list ask for more without losing rows, a pull refresh replaces the rows, and the
	 * newest wish comes first.
	 */
	@Test
	public void joinDateSortPagingRefreshAndWishOrder() throws Exception {
		app = AppHost.app();
		logIn(app);
		// Each pair is an event id and a join-day offset. Neither the ids nor the offsets are in
		// date order, so the expected order below can only come from sorting by join date.
		int[][] joins = {{10015, 12}, {10008, 3}, {10013, 10}, {10005, 2}, {10011, 7}, {10006, 4}, {10009, 6}};
		for (int[] join : joins) {
			app.doubanApi.participateEvent(String.valueOf(join[0]), day(join[1]).getTime());
		}
		open();
		// Ten rows make a full page, so the list still expects more.
		AppHost.waitFor(() -> titles(joined).size() == 10);
		List<String> byDate = Arrays.asList("民谣之夜：城市里的歌", "独立电影放映：小城之春", "读书会：重读《围城》",
				"旧书捐赠：书送山区", "奥森公园晨跑", "宫廷文物特展：千里江山", "什刹海骑行：老北京胡同游", "经典老片：城南旧事",
				"编程马拉松：24 小时开发挑战", "香山登高");
		assertEquals(byDate, titles(joined));
		assertFalse(joined.isNoMoreResult());

		EventListActivityTest.scrollToEnd(joined);
		AppHost.waitFor(() -> joined.isNoMoreResult());
		// The always-true wait gives queued work a turn before the rows are compared again.
		AppHost.waitFor(() -> true);
		assertEquals(byDate, titles(joined));

		// Event 10015 has the latest join date, 12 days on. After the refresh, the nine rows left
		// are the first nine by date.
		app.doubanApi.deleteParticipateEvent("10015");
		EventListActivityTest.pull((ListPullFrame) screen.findViewById(R.id.pullframe1), joined);
		AppHost.waitFor(() -> titles(joined).size() == 9);
		assertEquals(byDate.subList(0, 9), titles(joined));

		screen.findViewById(R.id.myenvet_segment).findViewWithTag("1").performClick();
		AppHost.waitFor(() -> titles(wished).size() == 3);
		// the hidden join list keeps its own rows through a layout pass
		joined.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		joined.layout(0, 0, 480, 800);
		assertEquals(byDate.subList(0, 9), titles(joined));
		app.doubanApi.wishEvent("10014");
		EventListActivityTest.pull((ListPullFrame) screen.findViewById(R.id.pullframe), wished);
		AppHost.waitFor(() -> titles(wished).size() == 4);
		List<String> newestFirst = Arrays.asList("城市建筑漫谈沙龙", "小剧场话剧：恋爱的犀牛", "爵士之夜：蓝调即兴", "话剧《茶馆》经典复排");
		assertEquals(newestFirst, titles(wished));

		// ten wishes fill a page: the next one, empty, leaves their order as it is
		for (int id = 10018; id <= 10023; id++) {
			app.doubanApi.wishEvent(String.valueOf(id));
		}
		EventListActivityTest.pull((ListPullFrame) screen.findViewById(R.id.pullframe), wished);
		AppHost.waitFor(() -> titles(wished).size() == 10);
		List<String> tenNewestFirst = titles(wished);
		// The four older wishes are the last four of the ten, so newest-first order holds across
		// the whole page.
		assertEquals(newestFirst, tenNewestFirst.subList(6, 10));
		EventListActivityTest.scrollToEnd(wished);
		AppHost.waitFor(() -> wished.isNoMoreResult());
		AppHost.waitFor(() -> true);
		assertEquals(tenNewestFirst, titles(wished));
	}
}
