/*
 * Drives DouCalendDialog through its DouCalendView by touching grid cells at pixel positions, then
 * pressing select and checking which date, if any, the listener receives. Cell positions are
 * worked out from the marked cell's bounds, with a 2-pixel gap between cells, and from
 * MonthDisplayHelper rows and columns.
 */
package com.talderex.event.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;

import com.talderex.event.AppHost;
import com.talderex.event.model.DouEventEntry;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DouCalendDialogTest {

	/**
	 * Written by the dialog's listener; stays null when select hands back no date, so the loop
	 * resets it.
	 */
	private Date picked;

	@After
	public void tearDown() {
		AppHost.reset();
	}

	private static Date day(int monthsAhead, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// Moving to the 1st before adding months avoids clamping: 31 January plus one month would
		// land at the end of February. A day of 0 rolls back to the last day of the month before,
		// so day(1, 0, 0) is midnight of this month's last day.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, monthsAhead);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static void touch(DouCalendView view, int x, int y) {
		// Sends only a down event, which is all the calendar needs here to move its mark or change
		// month.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** Opens the calendar dialog of an event running from start to end, once it is laid out. */
	private DouCalendDialog open(Date start, Date end) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DouEventEntry event = new DouEventEntry();
		event.setEventStartTime(start);
		event.setEventEndTime(end);
		DouCalendDialog dialog = new DouCalendDialog(activity);
		dialog.setEvent(event);
		dialog.setCalendStyle(DouCalendView.DISPLAY_LOW);
		dialog.addOnClickedListener(new DouCalendDialog.CalendarDialogOnClickedListener() {
			public void CalendarDialogOnSelected(Date date) {
				picked = date;
			}

			public void CalendarDialogOnNoSelected() {
			}
		});
		dialog.show();
		DouCalendView calendar = dialog.calendView;
		// Touches are placed from the view's size and the marked cell, so the test waits until
		// layout has given it a width and the start day is marked.
		AppHost.waitFor(() -> calendar.getWidth() > 0 && calendar.getMarkDate() != null);
		return dialog;
	}

	/** Range: the 3rd 10:00 to the 12th 18:00 of next month; rows of the grid are a week apart. */
	@Test
	public void marksTheFirstDayAndHandsBackOnlyDatesInRange() {
		DouCalendDialog dialog = open(day(1, 3, 10), day(1, 12, 18));
		DouCalendView calendar = dialog.calendView;
		assertEquals(day(1, 3, 0), calendar.getMarkDate());

		Rect first = new Rect(calendar.selectCell.getBound());
		assertEquals(calendar.getWidth() / 7 - 2, first.width());
		int week = first.height() + 2;
		// Two rows below the 3rd is the 17th, past the 12th end, so select must refuse it with a
		// toast.
		touch(calendar, first.centerX(), first.centerY() + 2 * week);
		assertEquals(day(1, 17, 0), calendar.getMarkDate());
		dialog.findViewById(com.talderex.event.R.id.select).performClick();
		assertNull(picked);
		assertEquals("请选择参加日期", ShadowToast.getTextOfLatestToast());

		// One row below is the 10th, inside the range; the picked date has its time at midnight.
		touch(calendar, first.centerX(), first.centerY() + week);
		dialog.findViewById(com.talderex.event.R.id.select).performClick();
		assertEquals(day(1, 10, 0), picked);

		// the arrows sit at the calendar's own edges; a picked day goes with its month
		int month = calendar.getMonth();
		// Near the top right edge is the next-month arrow, and the mark goes. Going back with the
		// left arrow brings back the 3rd, not the 10th touched last.
		touch(calendar, calendar.getWidth() - 38, 20);
		assertEquals((month + 1) % 12, calendar.getMonth());
		assertNull(calendar.getMarkDate());
		touch(calendar, 2, 20);
		assertEquals(month, calendar.getMonth());
		assertEquals(day(1, 3, 0), calendar.getMarkDate());
	}

	/** Months ahead to a month whose next one, in the same year, shows two or more of its days. */
	private static int monthWithLeadingDays() {
		for (int ahead = 1;; ahead++) {
			Calendar next = Calendar.getInstance();
			next.setTime(day(ahead + 1, 1, 0));
			// Skipping January keeps the month before in the same year; an offset of 2 or more
			// means the first grid row shows at least two days of the month before.
			if (next.get(Calendar.MONTH) != 0
					&& new MonthDisplayHelper(next.get(Calendar.YEAR), next.get(Calendar.MONTH)).getOffset() >= 2) {
				return ahead;
			}
		}
	}

	/**
	 * Ranges starting on a month's last day, ending that day or in the next month: in the next
	 * month's grid, the days shown before the start are out of range.
	 */
	@Test
	public void daysOfTheMonthBeforeCountFromTheStartDay() {
		int ahead = monthWithLeadingDays();
		Calendar last = Calendar.getInstance();
		last.setTime(day(ahead + 1, 0, 0));
		int lastDay = last.get(Calendar.DAY_OF_MONTH);
		MonthDisplayHelper month = new MonthDisplayHelper(last.get(Calendar.YEAR), last.get(Calendar.MONTH));
		for (Date end : new Date[] { day(ahead + 1, 0, 18), day(ahead + 1, 3, 18) }) {
			picked = null;
			DouCalendDialog dialog = open(day(ahead + 1, 0, 10), end);
			DouCalendView calendar = dialog.calendView;
			Rect marked = new Rect(calendar.selectCell.getBound());
			int cell = marked.width() + 2;
			calendar.nextMonth();
			// Subtracting the last day's column and row from its cell lands on the grid's top-left
			// cell. In the next month's grid that cell shows a day before the start: with an
			// offset of 2 it is lastDay - 1.
			touch(calendar, marked.centerX() - month.getColumnOf(lastDay) * cell,
					marked.centerY() - month.getRowOf(lastDay) * cell);
			assertTrue(calendar.getMarkDate().before(day(ahead + 1, 0, 0)));
			dialog.findViewById(com.talderex.event.R.id.select).performClick();
			assertNull(picked);
		}
	}

	/** Range: 1 December 10:00 of this year to 20 January 18:00 of the next; cells are a day apart. */
	@Test
	@SuppressWarnings("deprecation")
	public void handsBackJanuaryDaysOfARangeCrossingTheYearEnd() {
		// The deprecated Date constructor takes the year minus 1900 and a 0-based month.
		int year = Calendar.getInstance().get(Calendar.YEAR) - 1900;
		DouCalendDialog dialog = open(new Date(year, 11, 1, 10, 0), new Date(year + 1, 0, 20, 18, 0));
		DouCalendView calendar = dialog.calendView;
		MonthDisplayHelper december = new MonthDisplayHelper(year + 1900, 11);
		MonthDisplayHelper january = new MonthDisplayHelper(year + 1901, 0);
		Rect marked = calendar.selectCell.getBound();
		int first = calendar.selectCell.getDayOfMonth();
		int cell = marked.width() + 2;
		// left and top are the centre of the grid's top-left cell, worked back from the marked 1
		// December.
		int left = marked.centerX() - december.getColumnOf(first) * cell;
		int top = marked.centerY() - december.getRowOf(first) * cell;
		calendar.nextMonth();

		// 25 January is past the 20 January end, so it is marked but not handed back.
		touch(calendar, left + january.getColumnOf(25) * cell, top + january.getRowOf(25) * cell);
		assertEquals(new Date(year + 1, 0, 25), calendar.getMarkDate());
		dialog.findViewById(com.talderex.event.R.id.select).performClick();
		assertNull(picked);

		touch(calendar, left + january.getColumnOf(6) * cell, top + january.getRowOf(6) * cell);
		dialog.findViewById(com.talderex.event.R.id.select).performClick();
		assertEquals(new Date(year + 1, 0, 6), picked);
	}
}
