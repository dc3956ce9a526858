package com.talderex.event.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.talderex.event.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 工具类: date texts of events, ids, random numbers and rounded bitmaps. Dates are read in the
 * default time zone, as DouEventEntry parses them.
 */
public class Tool {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static final String[] MONTHS = { "一月", "二月", "三月", "四月", "五月", "六月",
			"七月", "八月", "九月", "十月", "十一月", "十二月" };

	private static final Random random = new Random();

	/**
	 * 活动时间, e.g. "2012-05-01 19:00 - 2012-05-03 21:00"
	 */
	public static String getTimeNoSecond(Date start, Date end) {
		return getTimeNoSecond(start) + " - " + getTimeNoSecond(end);
	}

	/**
	 * e.g. "2012-05-01 19:00"
	 */
	public static String getTimeNoSecond(Date date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread safe;
		// Locale.CHINA fixes the digits and separators.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/**
	 * e.g. "2012-05-01", the form the API takes for participate_date.
	 */
	public static String getTimeJustDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/**
	 * The part after the last "/", e.g. "http://host/event/123" gives "123".
	 */
	public static String parserEventId(String idUrl) {
		// An id without "/" comes back whole, since lastIndexOf gives -1. A URL ending in "/"
		// gives "".
		return idUrl.substring(idUrl.lastIndexOf('/') + 1);
	}

	/**
	 * 距活动结束的天数: calendar days from today to the end day, 0 on the last day and for ended
	 * events.
	 */
	public static int getEventStartByDay(Date end) {
		// Midnights are compared and the result rounded, so a 23 or 25 hour day still counts as
		// one. E.g. now today 22:00 and end tomorrow 09:00 gives 1.
		long days = Math.round((dayStart(end) - dayStart(new Date())) / (double) DAY_MILLIS);
		return (int) Math.max(days, 0);
	}

	/**
	 * "今天", "明天" or "后天" within two days, else the number of days left.
	 */
	public static String getEventStartByDayString(Date end) {
		int days = getEventStartByDay(end);
		if (days == 0)
			return "今天";
		else if (days == 1)
			return "明天";
		else if (days == 2)
			return "后天";
		return String.valueOf(days);
	}

	/**
	 * True when more than two days are left, i.e. getEventStartByDayString gives a number.
	 */
	public static boolean isEventStartAfter2Day(Date end) {
		return getEventStartByDay(end) > 2;
	}

	/**
	 * True once the event has run out, i.e. its end time has passed.
	 */
	public static boolean isEnded(Date end) {
		// An event whose end is exactly now does not count as ended yet.
		return end.before(new Date());
	}

	public static boolean isTaday(Date date) {
		return dayStart(date) == dayStart(new Date());
	}

	/**
	 * "今天" for today, else the day of the month, e.g. "12".
	 */
	public static String getEventJoinDateDayString(Date date) {
		if (isTaday(date))
			return "今天";
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * e.g. "5月"
	 */
	public static String getEventJoinDateMonthString(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return (cal.get(Calendar.MONTH) + 1) + "月";
	}

	/**
	 * A joined event needs handling once it has ended or its join day is before today. Without a
	 * join date only the end counts.
	 */
	public static boolean isExpiredEvent(Date joinDate, Date end) {
		if (isEnded(end))
			return true;
		// A join date earlier today is not expired; only days before today count.
		return joinDate != null && dayStart(joinDate) < dayStart(new Date());
	}

	/**
	 * The string id of the event's state now: not started, ended or going on.
	 */
	public static int getEventStatus(Date start, Date end) {
		Date now = new Date();
		// The exact start and end instants both count as going on.
		if (now.before(start))
			return R.string.event_status_start;
		else if (now.after(end))
			return R.string.event_status_end;
		return R.string.event_status_living;
	}

	public static Date getMaxDate(Date a, Date b) {
		return a.after(b) ? a : b;
	}

	/**
	 * month from 1 to 12, e.g. 5 gives "五月".
	 */
	public static String getMonthString(int month) {
		// A month outside 1 to 12 throws ArrayIndexOutOfBoundsException.
		return MONTHS[month - 1];
	}

	/**
	 * A random number from 0 to n-1.
	 */
	public static int RandomNum(int n) {
		// n must be positive, or nextInt throws IllegalArgumentException.
		return random.nextInt(n);
	}

	/**
	 * The resource's bitmap with its corners rounded by the given radii in pixels (top left, top
	 * right, bottom right, bottom left); null if the resource does not decode.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, int resId, float topLeft, float topRight,
			float bottomRight, float bottomLeft) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bitmap == null)
			return null;
		return roundCorners(bitmap, topLeft, topRight, bottomRight, bottomLeft);
	}

	/**
	 * As above, for a drawable; null if it has no size.
	 */
	public static Bitmap getRoundedCornerBitmap(Drawable drawable, float topLeft, float topRight,
			float bottomRight, float bottomLeft) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// A drawable with no intrinsic size, such as a plain color, returns null here.
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			if (width <= 0 || height <= 0)
				return null;
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(new Canvas(bitmap));
		}
		return roundCorners(bitmap, topLeft, topRight, bottomRight, bottomLeft);
	}

	private static Bitmap roundCorners(Bitmap bitmap, float topLeft, float topRight, float bottomRight,
			float bottomLeft) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Path path = new Path();
		// The radii array holds an x and y radius for each corner, clockwise from top left, so
		// each corner is rounded evenly.
		path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new float[] { topLeft, topLeft,
				topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft }, Path.Direction.CW);
		// Only the rounded path is painted, so the corners outside it stay transparent in the
		// ARGB_8888 output.
		new Canvas(output).drawPath(path, paint);
		return output;
	}

	/**
	 * Midnight of the date's day in the default time zone.
	 */
	private static long dayStart(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
