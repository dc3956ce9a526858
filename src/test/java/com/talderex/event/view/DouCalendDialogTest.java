package com.talderex.event.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Rect;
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

	private Date picked;

	@After
	public void tearDown() {
		AppHost.reset();
	}

	private static Date day(int monthsAhead, int day, int hour) {
		Calendar c = Calendar.getInstance();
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
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** Range: the 3rd 10:00 to the 12th 18:00 of next month; rows of the grid are a week apart. */
	@Test
	public void marksTheFirstDayAndHandsBackOnlyDatesInRange() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DouEventEntry event = new DouEventEntry();
		event.setEventStartTime(day(1, 3, 10));
		event.setEventEndTime(day(1, 12, 18));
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
		AppHost.waitFor(() -> calendar.getWidth() > 0 && calendar.getMarkDate() != null);
		assertEquals(day(1, 3, 0), calendar.getMarkDate());

		Rect first = new Rect(calendar.selectCell.getBound());
		int week = first.height() + 2;
		touch(calendar, first.centerX(), first.centerY() + 2 * week);
		assertEquals(day(1, 17, 0), calendar.getMarkDate());
		dialog.findViewById(com.talderex.event.R.id.select).performClick();
		assertNull(picked);
		assertEquals("请选择参加日期", ShadowToast.getTextOfLatestToast());

		touch(calendar, first.centerX(), first.centerY() + week);
		dialog.findViewById(com.talderex.event.R.id.select).performClick();
		assertEquals(day(1, 10, 0), picked);
	}
}
