package com.talderex.event.utils;

import static com.talderex.event.AppHost.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talderex.event.R;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {

	private static Date minutesFromNow(int minutes) {
		// The L keeps minutes * 60000 in long arithmetic.
		return new Date(System.currentTimeMillis() + minutes * 60000L);
	}

	/** The "N天后结束" / "今天结束" column of the event lists counts calendar days to the end. */
	@Test
	public void daysLeftUntilTheEnd() {
		// The count is in calendar days, not 24-hour spans: 23:59 of day 0 gives 0 and 00:01 of
		// day 1 gives 1.
		assertEquals(0, Tool.getEventStartByDay(day(0, 23, 59)));
		assertEquals(1, Tool.getEventStartByDay(day(1, 0, 1)));
		assertEquals(5, Tool.getEventStartByDay(day(5, 23, 0)));
		// A day in the past gives 0, never a negative count.
		assertEquals(0, Tool.getEventStartByDay(day(-3, 12, 0)));

		assertEquals("今天", Tool.getEventStartByDayString(day(0, 23, 59)));
		assertEquals("明天", Tool.getEventStartByDayString(day(1, 0, 1)));
		assertEquals("后天", Tool.getEventStartByDayString(day(2, 12, 0)));
		// From the third day on, the text is the bare number.
		assertEquals("3", Tool.getEventStartByDayString(day(3, 12, 0)));

		// The boundary is midnight at the start of day 3: 23:59 of day 2 does not count as after.
		assertFalse(Tool.isEventStartAfter2Day(day(2, 23, 59)));
		assertTrue(Tool.isEventStartAfter2Day(day(3, 0, 1)));
	}

	/** isEnded is true once the event is over (the lists then hide the action area). */
	@Test
	public void endedAndStatus() {
		assertTrue(Tool.isEnded(minutesFromNow(-1)));
		assertFalse(Tool.isEnded(minutesFromNow(1)));

		assertEquals(R.string.event_status_start, Tool.getEventStatus(minutesFromNow(5), minutesFromNow(60)));
		assertEquals(R.string.event_status_living, Tool.getEventStatus(minutesFromNow(-5), minutesFromNow(60)));
		assertEquals(R.string.event_status_end, Tool.getEventStatus(minutesFromNow(-60), minutesFromNow(-5)));
	}

	/** The "unhandled" banner counts joins whose event is over or whose join day has passed. */
	@Test
	public void expiredJoins() {
		Date runs = day(10, 18, 0);
		// Join days from today onward do not expire an event that still runs, and a null join day
		// leaves only the event's end to decide.
		assertFalse(Tool.isExpiredEvent(day(0, 0, 0), runs));
		assertFalse(Tool.isExpiredEvent(day(3, 0, 0), runs));
		assertFalse(Tool.isExpiredEvent(null, runs));
		// A join day that has passed expires the join even while the event runs.
		assertTrue(Tool.isExpiredEvent(day(-1, 0, 0), runs));
		Date ended = minutesFromNow(-1);
		// Once the event is over, the join expires whatever the join day is.
		assertTrue(Tool.isExpiredEvent(null, ended));
		assertTrue(Tool.isExpiredEvent(day(2, 0, 0), ended));
	}

	/** The join-date badge: "今天", else month on top ("5月") and day below ("3"). */
	@Test
	public void joinDateTexts() {
		// Both ends of today count as today; the minute before and the minute after do not.
		assertTrue(Tool.isTaday(day(0, 0, 0)));
		assertTrue(Tool.isTaday(day(0, 23, 59)));
		assertFalse(Tool.isTaday(day(-1, 23, 59)));
		assertFalse(Tool.isTaday(day(1, 0, 0)));

		assertEquals("今天", Tool.getEventJoinDateDayString(day(0, 0, 0)));
		Calendar cal = Calendar.getInstance();
		// Seconds and milliseconds keep their current values, which none of these date-only
		// strings show.
		cal.set(2012, Calendar.MAY, 3, 20, 30);
		// Day and month have no leading zero; getTimeJustDate pads both.
		assertEquals("3", Tool.getEventJoinDateDayString(cal.getTime()));
		assertEquals("5月", Tool.getEventJoinDateMonthString(cal.getTime()));
		assertEquals("2012-05-03", Tool.getTimeJustDate(cal.getTime()));
	}

	/** The calendar dialog opens at the later of today and the event's start. */
	@Test
	public void maxDate() {
		Date today = new Date();
		Date later = day(4, 10, 0);
		// assertSame checks that the later Date instance itself is returned, in either argument
		// order.
		assertSame(later, Tool.getMaxDate(today, later));
		assertSame(later, Tool.getMaxDate(later, today));
	}
}
