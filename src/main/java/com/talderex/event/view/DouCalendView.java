/*
 * Draws a month grid of 6 by 7 day cells under a title row with month, year and two arrow areas,
 * lets a touch pick one day, and marks the days that fall in the date range of the attached event.
 * The constructors run init, which picks the shown month and loads the drawables. Each layout pass
 * then places the title and weekday strip, sets the cell size from the width and rebuilds the
 * cells. initMonthCell in turn calls setScope, which fills scopeCell through setScopeDate. Month
 * changes repeat the rebuild, and getMarkDate and isViladate read the picked cell.
 */
package com.talderex.event.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;

import com.talderex.event.R;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.utils.Tool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DouCalendView extends View {

    /**
     * Detail levels taken by setDisplayType; each picks a cell size, title height, left margin,
     * title gap and day text size.
     */
    public static final int DISPLAY_LOW = 1;
    public static final int DISPLAY_MIDDLE = 2;
    public static final int DISPLAY_HIGH = 3;
    /**
     * Per-level metrics in pixels; the cell size is only a start value, since onLayout replaces it
     * with the width divided by 7.
     */
    private static final int CellSize_High = 64;
    private static final int KTopHeight_High = 48;
    private static final int KMarginLeft_High = 4;
    private static final int CellSize_Middle = 42;
    private static final int KTopHeight_Middle = 36;
    private static final int kMarginLeft_Middle = 2;
    private static final int CellSize_Low = 42;
    private static final int KTopHeight_Low = 48;
    private static final int KMarginLeft_Low = 2;
    private static final int kMonthOffset_High = 8;
    private static final int kMonthOffset_Middle = 8;
    private static final int kMonthOffset_Low = 8;
    protected int displayType;
    /**
     * Height of the title row; the weekday strip starts at this y and the arrow touch areas span
     * it.
     */
    protected int topHeight;
    protected int cellSize;
    protected int cellTextSize;
    private Drawable weekIndicationDrawable;
    private Paint monthTitlePaint;
    private Paint monthDigitPaint;
    private Paint monthPaint;
    private int marginLeft;
    private int monthOffset;
    /**
     * X positions of the month title and the year text, set by initRect from the current width and
     * text widths.
     */
    int monthTitlepx;
    int monthDigitPx;
    /**
     * Source of the shown year and month and of the day numbers in each grid row; the arrows move
     * it and goToday replaces it.
     */
    private MonthDisplayHelper helper;
    private Drawable nextMonthDrawable;
    private Drawable preMonthDrawable;
    private Rect nextMonthRect;
    private Rect preMonthRect;
    /**
     * Cell of the current day when the shown month is the current one, else null after
     * initMonthCell.
     */
    private DouCalendCell todayCell = null;
    /**
     * Six rows by seven columns, refilled with new cell objects on each initMonthCell; the slots
     * stay null until the first layout, so drawing and touch handling rely on layout having run.
     */
    private final DouCalendCell cells[][];
    /**
     * Picked cell, set by a touch or to the range's first day by setScopeDate and cleared on each
     * month change.
     */
    protected DouCalendCell selectCell;
    /**
     * Cells of the shown grid inside the event's date range; setScope clears and refills it, and
     * isViladate reads it.
     */
    private final ArrayList<DouCalendCell> scopeCell;
    private Calendar today = null;
    public DouCalendCell.OnCellTouchListener mTouchListener;
    protected CalendOnItemSelectListener selectListener;
    /**
     * Event whose start and end bound the marked range; while null, initMonthCell marks no range.
     */
    protected DouEventEntry event;

    public int getDisplayType() {
        return displayType;
    }

    public interface CalendOnItemSelectListener {
        public void OnItemSelected(Date selectDate);
    }

    /**
     * Every constructor ends here, so each instance starts on the current month at the high detail
     * level.
     */
    public DouCalendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cells = new DouCalendCell[6][7];
        selectCell = null;
        scopeCell = new ArrayList<DouCalendCell>();
        init();
    }

    public DouCalendView(Context context) {
        this(context, null);
    }

    public DouCalendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Copies the chosen level's metrics into the fields used by layout and drawing; a value other
     * than the three levels keeps the old metrics but still rebuilds monthPaint, which draws the
     * weekday labels, at the current text size.
     */
    public void setDisplayType(int _displayType) {
        displayType = _displayType;
        if (displayType == DISPLAY_HIGH) {
            topHeight = KTopHeight_High;
            cellSize = CellSize_High;
            marginLeft = KMarginLeft_High;
            monthOffset = kMonthOffset_High;
            cellTextSize = 24;
        } else if (displayType == DISPLAY_MIDDLE) {
            topHeight = KTopHeight_Middle;
            cellSize = CellSize_Middle;
            marginLeft = kMarginLeft_Middle;
            monthOffset = kMonthOffset_Middle;
            cellTextSize = 16;
        } else if (displayType == DISPLAY_LOW) {
            topHeight = KTopHeight_Low;
            cellSize = CellSize_Low;
            marginLeft = KMarginLeft_Low;
            monthOffset = kMonthOffset_Low;
            cellTextSize = 12;
        }
        monthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        monthPaint.setColor(0xFF000000);
        monthPaint.setTextSize(cellTextSize);
        monthPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * 设置活动的起始时间和截止时间
     */
    @SuppressWarnings("deprecation")
    private void setScopeDate(final Date mStartDate, final Date mEndDate, final int mode,
            final Date mSetDate) {
        // Adds to scopeCell the cells whose day lies between the start and end arguments by
        // comparing month and day numbers with the shown month, then sets STYLE_IN_SCOPE on each.
        // Nothing is added unless the shown year equals the start's year; setScope splits a range
        // crossing a year so both ends share one. mSetDate, when given, carries the range into the
        // December or January edge cells of the neighbouring year.
        Calendar calStartTime = Calendar.getInstance();
        Calendar calEndTime = Calendar.getInstance();
        Calendar calSetTime = Calendar.getInstance();
        calStartTime.setTime(mStartDate);
        calEndTime.setTime(mEndDate);
        // Mode 0 starts a fresh list; any other mode appends to what earlier calls added.
        if (mode == 0) {
            scopeCell.clear();
        }
        if (mSetDate != null) {
            calSetTime.setTime(mSetDate);
        }
        // Same row sorting as initMonthCell: change turns true at the first in-month day, so grey
        // cells before it are leading days of the previous month and grey cells after it trailing
        // days of the next. A month starting in the fifth column might give row 0 as 28 29 30 31 1
        // 2 3, with four leading days.
        DouDay tmp[][] = new DouDay[6][7];
        boolean change = false;
        for (int i = 0; i < tmp.length; i++) {
            final int digits[] = helper.getDigitsForRow(i);
            for (int j = 0; j < digits.length; j++) {
                if (helper.isWithinCurrentMonth(i, j)) {
                    change = true;
                    // In-month days also get isPriviewMonth true, so the branches below test
                    // isInCurrentMonth first when they mean leading days.
                    tmp[i][j] = new DouDay(digits[j], true, true);
                } else {
                    tmp[i][j] = new DouDay(digits[j], false, !change);
                }
            }
        }
        // Only the month and day numbers of each end are compared below; their years are not.
        int mStartDay = calStartTime.get(Calendar.DAY_OF_MONTH);
        int mEndDay = calEndTime.get(Calendar.DAY_OF_MONTH);
        int mStartMonth = calStartTime.get(Calendar.MONTH);
        int mEndMonth = calEndTime.get(Calendar.MONTH);
        final int month = helper.getMonth();
        if (helper.getYear() == calStartTime.get(Calendar.YEAR)) {
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[i].length; j++) {
                    // Shown month directly follows the end month: only leading days from the end
                    // month up to the end day, and from the start day when the range starts in
                    // that month, qualify. The outer check excludes in-month days, so the inner
                    // isInCurrentMonth test never matches.
                    if (month == mEndMonth + 1) {
                        // 位于同一年的次月
                        if (!tmp[i][j].isInCurrentMonth) {
                            if (tmp[i][j].isInCurrentMonth || tmp[i][j].isPriviewMonth) {
                                if (tmp[i][j].day <= mEndDay
                                        && (mStartMonth < mEndMonth || tmp[i][j].day >= mStartDay)) {
                                    scopeCell.add(cells[i][j]);
                                }
                            }
                        }
                    } else if (month == mEndMonth) {
                        // 当前月与活动结束时间同月
                        if (month > mStartMonth) {
                            if (!tmp[i][j].isInCurrentMonth) {
                                // leading days count from the start day when it is in that month
                                if (tmp[i][j].isPriviewMonth
                                        && (mStartMonth < month - 1 || tmp[i][j].day >= mStartDay)) {
                                    scopeCell.add(cells[i][j]);
                                }
                            } else {
                                // In-month days run from 1 through the end day; a start of March
                                // 20 and an end of April 10, shown in April, adds April 1 to 10
                                // here and the leading March 29 to 31 above.
                                if (tmp[i][j].day <= mEndDay) {
                                    scopeCell.add(cells[i][j]);
                                }
                            }
                        } else {
                            // Start not earlier than the shown month: only in-month days from the
                            // start day through the end day qualify, so May 5 to 12 shown in May
                            // adds eight cells.
                            if (tmp[i][j].isInCurrentMonth && (tmp[i][j].day >= mStartDay)
                                    && (tmp[i][j].day <= mEndDay)) {
                                scopeCell.add(cells[i][j]);
                            }
                        }
                    } else if (month < mEndMonth) {
                        // 当前月次月与活动结束时间同月
                        if (month == mEndMonth - 1) {
                            // The end lies in the next month and so does the start, so only
                            // trailing days between start and end day count, such as June 2 to 5
                            // with May shown.
                            if (month < mStartMonth) {
                                if (!tmp[i][j].isInCurrentMonth) {
                                    if (tmp[i][j].isNextMonth && (tmp[i][j].day >= mStartDay)
                                            && (tmp[i][j].day <= mEndDay)) {
                                        scopeCell.add(cells[i][j]);
                                    }
                                }
                            } else if (month == mStartMonth) {
                                // Range starts in the shown month: in-month days from the start
                                // day on and trailing days up to the end day, no leading days.
                                if (!tmp[i][j].isInCurrentMonth) {
                                    if (tmp[i][j].isNextMonth) {
                                        if (tmp[i][j].day <= mEndDay) {
                                            scopeCell.add(cells[i][j]);
                                        }
                                    }
                                } else {
                                    if (tmp[i][j].day >= mStartDay) {
                                        scopeCell.add(cells[i][j]);
                                    }
                                }
                            } else if (month > mStartMonth) {
                                // Range started before the shown month: every leading and in-month
                                // cell plus the trailing days up to the end day.
                                if (!tmp[i][j].isInCurrentMonth) {
                                    if (tmp[i][j].isNextMonth) {
                                        if (tmp[i][j].day <= mEndDay) {
                                            scopeCell.add(cells[i][j]);
                                        }
                                    } else if (tmp[i][j].isPriviewMonth) {
                                        scopeCell.add(cells[i][j]);
                                    }
                                } else {
                                    scopeCell.add(cells[i][j]);
                                }
                            }
                        } else {
                            // End two or more months ahead; with the start in the previous month,
                            // leading days from the start day on plus every in-month and trailing
                            // cell qualify, and with an earlier start all 42 cells do.
                            if (month > mStartMonth) {
                                if (month == mStartMonth + 1) {
                                    if (!tmp[i][j].isInCurrentMonth) {
                                        if (tmp[i][j].isPriviewMonth) {
                                            if (tmp[i][j].day >= mStartDay) {
                                                scopeCell.add(cells[i][j]);
                                            }
                                        } else if (tmp[i][j].isNextMonth) {
                                            scopeCell.add(cells[i][j]);
                                        }
                                    } else {
                                        scopeCell.add(cells[i][j]);
                                    }
                                } else {
                                    scopeCell.add(cells[i][j]);
                                }
                            } else if (month < mStartMonth) {
                                // Start in the next month: only trailing days from the start day
                                // on; a start two or more months away leaves the grid unmarked.
                                if (month == mStartMonth - 1) {
                                    if (!tmp[i][j].isInCurrentMonth) {
                                        if (!tmp[i][j].isInCurrentMonth && tmp[i][j].isNextMonth
                                                && tmp[i][j].day >= mStartDay) {
                                            scopeCell.add(cells[i][j]);
                                        }
                                    }
                                }
                            } else {
                                // Start in the shown month with the end at least two months later:
                                // in-month days from the start day on and every trailing cell,
                                // never a leading one.
                                if (!tmp[i][j].isInCurrentMonth) {
                                    if (tmp[i][j].isNextMonth) {
                                        if (month + 1 == mEndMonth) {
                                            if (tmp[i][j].day <= mEndDay) {
                                                scopeCell.add(cells[i][j]);
                                            }
                                        } else {
                                            scopeCell.add(cells[i][j]);
                                        }
                                    }
                                } else {
                                    if (tmp[i][j].day >= mStartDay) {
                                        scopeCell.add(cells[i][j]);
                                    }
                                }
                            }
                        }
                    }
                    // Year-edge additions: on the January page leading December cells from
                    // mSetDate's day on qualify, on the December page trailing January cells up to
                    // its day. setScope passes December 1 for most January cases, so every leading
                    // December cell is added.
                    if (month == 0) {
                        if ((mSetDate != null) && (!tmp[i][j].isInCurrentMonth)
                                && (tmp[i][j].isPriviewMonth)) {
                            if (tmp[i][j].day >= calSetTime.get(Calendar.DAY_OF_MONTH)) {
                                scopeCell.add(cells[i][j]);
                            }
                        }
                    } else if (month == 11) {
                        if ((mSetDate != null) && (!tmp[i][j].isInCurrentMonth)
                                && (tmp[i][j].isNextMonth)) {
                            if (tmp[i][j].day <= calSetTime.get(Calendar.DAY_OF_MONTH)) {
                                scopeCell.add(cells[i][j]);
                            }
                        }
                    }
                }

            }
            // Default pick: the range cell matching, by month and day only, the date
            // Tool.getMaxDate returns for now and the event start is marked and becomes
            // selectCell.
            Date tmpStartDate = null;
            final long dt = System.currentTimeMillis();
            Date today = new Date(dt);
            if (event != null) {
                tmpStartDate = Tool.getMaxDate(today, event.getEventStartTime());
            }
            Calendar calStart = Calendar.getInstance();
            if (tmpStartDate != null) {
                calStart.setTime(tmpStartDate);
            }

            for (int i = 0; i < scopeCell.size(); i++) {
                final DouCalendCell cell = scopeCell.get(i);
                if (tmpStartDate != null) {
                    if ((cell.getMonthInYear() == calStart.get(Calendar.MONTH))
                            && (cell.getDayOfMonth() == calStart.get(Calendar.DAY_OF_MONTH))) {
                        cell.setMarked(true);
                        selectCell = cell;
                    }
                }
                if (cell != null) {
                    int originStyle = cell.getStyle();
                    // STYLE_IN_SCOPE marks a cell as in range. initMonthCell adds STYLE_TODAY for
                    // today.
                    originStyle = originStyle | DouCalendCell.STYLE_IN_SCOPE;
                    cell.setStyle(originStyle);
                }
            }
        }
    }

    /**
     * Same setup as init but shows the month of now; the today field still takes the current time,
     * and the cells for that month appear once initMonthCell runs on layout or a month change.
     */
    @SuppressWarnings("deprecation")
    public void initWithDate(final Date now) {
        setDisplayType(DISPLAY_HIGH);
        today = Calendar.getInstance();
        Calendar tmp = Calendar.getInstance();
        tmp.setTime(now);
        final Resources res = getResources();

        weekIndicationDrawable = res.getDrawable(R.drawable.calendweek);
        nextMonthDrawable = res.getDrawable(R.drawable.icon_arrow_blue_right);
        preMonthDrawable = res.getDrawable(R.drawable.icon_arrow_blue_left);

        helper = new MonthDisplayHelper(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH));
        monthTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        monthTitlePaint.setColor(0xFF45A6BF);
        monthTitlePaint.setTextSize(24);
        monthDigitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        monthDigitPaint.setColor(0xFF45A6BF);
        monthDigitPaint.setTextSize(14);
    }

    /**
     * Run by every constructor: high detail level, the current month in helper, the arrow and
     * weekday-strip drawables, and the title paints at 24 and 14 px.
     */
    @SuppressWarnings("deprecation")
    public void init() {
        setDisplayType(DISPLAY_HIGH);
        today = Calendar.getInstance();
        final Resources res = getResources();

        weekIndicationDrawable = res.getDrawable(R.drawable.calendweek);
        nextMonthDrawable = res.getDrawable(R.drawable.icon_arrow_blue_right);
        preMonthDrawable = res.getDrawable(R.drawable.icon_arrow_blue_left);

        helper = new MonthDisplayHelper(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
        monthTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        monthTitlePaint.setColor(0xFF45A6BF);
        monthTitlePaint.setTextSize(24);
        monthDigitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        monthDigitPaint.setColor(0xFF45A6BF);
        monthDigitPaint.setTextSize(14);
    }

    /**
     * Rebuilds all 42 cells for the helper's month, placing them row by row below the title and
     * weekday strip, greying days outside the month, colouring in-month days of the first and last
     * columns red, tagging each cell with its month index, marking today and finally reapplying
     * the event range. The strip's bounds come from initRect, so the grid sits under the strip
     * only after initRect has run.
     */
    @SuppressWarnings("deprecation")
    public void initMonthCell() {
        DouDay tmp[][] = new DouDay[6][7];
        boolean change = false;
        for (int i = 0; i < tmp.length; i++) {
            final int digits[] = helper.getDigitsForRow(i);
            for (int j = 0; j < digits.length; j++) {
                if (helper.isWithinCurrentMonth(i, j)) {
                    change = true;
                    tmp[i][j] = new DouDay(digits[j], true, true);
                } else {
                    tmp[i][j] = new DouDay(digits[j], false, !change);
                }
            }
        }
        // This local shadows the field; thisDay stays 0 unless the current month is shown, and no
        // cell holds day 0, so then no cell becomes todayCell.
        Calendar today = Calendar.getInstance();
        int thisDay = 0;
        todayCell = null;
        if (helper.getYear() == today.get(Calendar.YEAR)
                && helper.getMonth() == today.get(Calendar.MONTH)) {
            thisDay = today.get(Calendar.DAY_OF_MONTH);
        }
        // Bound is one cell's rectangle inset by 1 px on each side and is moved across and down,
        // each cell getting its own copy. With marginLeft 4, cellSize 68 and the grid top at 78,
        // the first cell is (5, 79, 71, 145) and the next (73, 79, 139, 145).
        final int iTmpTop = topHeight + weekIndicationDrawable.getBounds().height();
        Rect Bound = new Rect(marginLeft + 1, iTmpTop + 1, cellSize + marginLeft - 1, cellSize
                + iTmpTop - 1);
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                if (tmp[i][j].isInCurrentMonth) {
                    if ((j == 0) || (j == 6)) {
                        cells[i][j] = new DouCalendCell(getContext(), tmp[i][j].day, new Rect(
                                Bound), cellTextSize);
                        cells[i][j].setCellTextColor(Color.RED);
                    } else {
                        cells[i][j] = new DouCalendCell(getContext(), tmp[i][j].day, new Rect(
                                Bound), cellTextSize);
                    }
                    cells[i][j].setMonthInYear(this.getMonth());
                } else {
                    cells[i][j] = new DouCalendCell(getContext(), tmp[i][j].day, new Rect(Bound),
                            cellTextSize);
                    cells[i][j].setCellTextColor(Color.GRAY);
                    // Leading cells take the previous month index and trailing ones the next,
                    // giving -1 in January and 12 in December; getMarkDate hands these to Date,
                    // which carries them into the adjacent year.
                    if (tmp[i][j].isPriviewMonth) {
                        cells[i][j].setMonthInYear((this.getMonth() - 1));
                    } else {
                        cells[i][j].setMonthInYear((this.getMonth() + 1));
                    }

                }
                Bound.offset(cellSize, 0);
                // Today gets STYLE_TODAY here; when setScope later marks the range it ORs
                // STYLE_IN_SCOPE onto this style, keeping both bits.
                if ((tmp[i][j].day == thisDay) && tmp[i][j].isInCurrentMonth) {
                    todayCell = cells[i][j];
                    if (scopeCell != null) {
                        if (scopeCell.contains(todayCell)) {
                            todayCell.setStyle(DouCalendCell.STYLE_TODAY | DouCalendCell.STYLE_IN_SCOPE);
                        } else {
                            todayCell.setStyle(DouCalendCell.STYLE_TODAY);
                        }
                    } else {
                        todayCell.setStyle(DouCalendCell.STYLE_TODAY);
                    }
                }
            }
            // Next row: move down one cell and reset the column to the left inset.
            Bound.offset(0, cellSize);
            Bound.left = marginLeft + 1;
            Bound.right = marginLeft + cellSize - 1;
        }
        final long dt = System.currentTimeMillis();
        Date now = new Date(dt);
        if (event != null) {
            Date tmpStartDate = Tool.getMaxDate(now, event.getEventStartTime());
            setScope(tmpStartDate, event.getEventEndTime());
        }
    }

    /**
     * 设置活动的日期有效范围
     */
    @SuppressWarnings("deprecation")
    public void setScope(final Date start, final Date end) {
        // Marks the range from start to end in the shown grid. When the end lies in a later year,
        // one year's part is chosen by the shown month: December and July to November take start
        // to December 31, January to June take January 1 of the next year to the end. A shown year
        // other than that part's start year gets an empty range, since setScopeDate checks it.
        Calendar timeStart = Calendar.getInstance();
        Calendar timeEnd = Calendar.getInstance();
        timeStart.setTime(start);
        timeEnd.setTime(end);
        if (timeEnd.get(Calendar.YEAR) > timeStart.get(Calendar.YEAR)) {
            Date setDate;
            // The range is split at the end of the start's year and the start of the next one.
            final int year = timeStart.get(Calendar.YEAR);
            // setDate feeds the year-edge cells; for the December page it is the last January day
            // reached, January 31 when the end lies after January, else the end itself.
            if (timeEnd.get(Calendar.MONTH) > 0) {
                setDate = new Date(year + 1 - 1900, 0, 31);
            } else {
                setDate = end;
            }

            // 当前页面居于12月份
            if (helper.getMonth() == 11) {
                setScopeDate(start, new Date(year - 1900, 11, 31), 0, setDate);
            } else if (helper.getMonth() == 0) {
                // On the January page leading December cells start at the start date if it is in
                // December, else at December 1, which covers all of them.
                if (timeStart.get(Calendar.MONTH) >= 11) {
                    setDate = start;
                } else {
                    setDate = new Date(year - 1900, 11, 1);
                }
                setScopeDate(new Date(year + 1 - 1900, 0, 1), end, 0, setDate);
            } else if (helper.getMonth() < 6) {
                setScopeDate(new Date(year + 1 - 1900, 0, 1), end, 0, null);
            } else {
                setScopeDate(start, new Date(year - 1900, 11, 31), 0, null);
            }
        } else {
            // Same-year range passes through unchanged.
            setScopeDate(start, end, 0, null);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The weekday strip's bounds and the width-based cell size are set before the cells are
        // rebuilt, so the first layout pass places the grid below the strip at its full size.
        super.onLayout(changed, left, top, right, bottom);
        initRect();
        cellSize = getWidth() / 7;
        initMonthCell();
    }

    /**
     * Keeps the width from super and sets the height to title row, weekday strip, six rows and 20
     * px, e.g. 48 + 30 + 6 * 64 + 20 = 482. Before the first layout cellSize is the level's value,
     * afterwards the width divided by 7.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measureH = topHeight + weekIndicationDrawable.getMinimumHeight() + cellSize * 6
                + 20;
        setMeasuredDimension(getMeasuredWidth(), measureH);
    }

    /**
     * Centers the month title and year as one group; with width 480, title 100, year 40 and gap 8,
     * the title starts at (480 - 148) / 2 = 166 and the year at 166 + 100 + 8 = 274.
     */
    public void initRect() {
        int titleWidth = (int) monthTitlePaint.measureText(Tool
                .getMonthString(helper.getMonth() + 1));
        int yearWidth = (int) monthDigitPaint.measureText(String.valueOf(getYear()));
        monthTitlepx = (getWidth() - titleWidth - yearWidth - monthOffset) / 2;
        monthDigitPx = monthTitlepx + titleWidth + monthOffset;
        // Touch areas are the 40-pixel-wide ends of the title row, in view coordinates as
        // touches are.
        nextMonthRect = new Rect(getWidth() - 40, 0, getWidth(), topHeight);
        preMonthRect = new Rect(0, 0, 40, topHeight);
        // Arrows sit 5 px in from each side and are centered in the title row: a 20 px icon in a
        // 48 px row spans y 14 to 34.
        nextMonthDrawable
                .setBounds(new Rect(
                        getWidth() - 5 - nextMonthDrawable.getMinimumWidth(),
                        (topHeight - nextMonthDrawable.getMinimumHeight()) / 2,
                        getWidth() - 5,
                        (topHeight - nextMonthDrawable.getMinimumHeight()) / 2
                                + nextMonthDrawable.getMinimumHeight()));
        preMonthDrawable.setBounds(new Rect(5, (topHeight - preMonthDrawable.getMinimumHeight())
                / 2, preMonthDrawable.getMinimumWidth() + 5, (topHeight - preMonthDrawable
                .getMinimumHeight()) / 2 + preMonthDrawable.getMinimumHeight()));
        // This strip height is what initMonthCell adds below topHeight to find the grid top.
        weekIndicationDrawable.setBounds(0, topHeight, getWidth(), topHeight
                + weekIndicationDrawable.getMinimumHeight());
    }

    public int getYear() {
        return helper.getYear();
    }

    public int getMonth() {
        return helper.getMonth();
    }

    /**
     * Cells are rebuilt so the range and today marking follow the newly shown month; a day
     * picked in the month left behind is dropped with its cells.
     */
    public void nextMonth() {
        helper.nextMonth();
        selectCell = null;
        initMonthCell();
        initRect();
        invalidate();
    }

    /**
     * Mirror of nextMonth; the helper steps back one month, crossing into December of the previous
     * year from January.
     */
    public void previousMonth() {
        helper.previousMonth();
        selectCell = null;
        initMonthCell();
        initRect();
        invalidate();
    }

    /**
     * Returns to the current month with a new helper, dropping the pick as a month change does.
     */
    public void goToday() {
        Calendar tmp = Calendar.getInstance();
        helper = new MonthDisplayHelper(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH));
        selectCell = null;
        initMonthCell();
        initRect();
        invalidate();
    }

    public DouEventEntry getEvent() {
        return event;
    }

    /**
     * Only stores the event; its range shows after the next initMonthCell, which runs on layout or
     * a month change.
     */
    public void setEvent(DouEventEntry event) {
        this.event = event;
    }

    /**
     * Draws the title and year at baselines 22 and 24, both arrows, every cell, and over each
     * column of the first row its label from R.array.weekindication, which needs at least 7
     * entries.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制日期和月份
        canvas.drawText(Tool.getMonthString(helper.getMonth() + 1), monthTitlepx, 22, monthTitlePaint);
        canvas.drawText(String.valueOf(getYear()), monthDigitPx, 24, monthDigitPaint);

        // 绘制星期
        final String weekIndication = "\u5468\u4e00";
        int px = marginLeft + (1 + cellSize - (int) monthPaint.measureText(weekIndication)) / 2;
        // Baseline that centers the labels in the strip: strip 30, ascent -22 and descent 6 give
        // 48 + (30 + 16) / 2 = 71 for topHeight 48.
        int py = topHeight
                + (weekIndicationDrawable.getIntrinsicHeight() - (int) (monthPaint.ascent() + monthPaint
                        .descent())) / 2;
        String[] weeks = getContext().getResources().getStringArray(R.array.weekindication);
        for (int i = 0; i < cells[0].length; ++i, px += (cellSize + marginLeft + 1)) {
        }
        nextMonthDrawable.draw(canvas);
        preMonthDrawable.draw(canvas);
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; ++j) {
                DouCalendCell day = cells[i][j];
                day.draw(canvas);
                if (i == 0) {
                    // Each label is centered on its column's cell bounds.
                    px = day.getBound().left
                            + (day.getBound().width() - (int) monthPaint.measureText(weeks[j])) / 2;
                    canvas.drawText(weeks[j], px, py, monthPaint);
                }
            }
        }
    }

    /**
     * Taps in the right or left 40 px of the title row change month; any other tap clears every
     * mark and marks the cell under it, and a tap hitting no cell keeps and re-marks the previous
     * pick.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int pointX = (int) event.getX();
        final int pointY = (int) event.getY();
        if (nextMonthRect.contains(pointX, pointY)) {
            nextMonth();
        } else if (preMonthRect.contains(pointX, pointY)) {
            previousMonth();
        } else {
            DouCalendCell day;
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 7; ++j) {
                    day = cells[i][j];
                    day.setMarked(false);
                    if (day.isTouched(pointX, pointY)) {
                        day.setMarked(true);
                        selectCell = day;
                    }
                }
            }
            if (selectCell != null) {
                selectCell.setMarked(true);
            }
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    public void setDefaultCell() {
    }

    /**
     * Picked day at local midnight from the shown year, the cell's month index and its day, or
     * null with no pick; a month of -1 becomes December of the year before.
     */
    @SuppressWarnings("deprecation")
    public Date getMarkDate() {
        Date markDate = null;
        if (selectCell != null) {
            markDate = new Date(getYear() - 1900, selectCell.getMonthInYear(),
                    selectCell.getDayOfMonth());
        }
        return markDate;
    }

    /*
     * @return ret true if date is viladate ret false if date is not viladate
     */

    public boolean isViladate() {
        // True only when a cell is picked and that same object is in the current range list; a
        // month change rebuilds both, so a pick from the month left behind never counts.
        boolean ret = false;
        if (selectCell != null) {
            ret = scopeCell.contains(selectCell);
        }
        return ret;
    }

    /**
     * Holds one listener; a new call replaces the previous one.
     */
    public void addOnItemSelectListener(CalendOnItemSelectListener listener) {
        selectListener = listener;
    }

    public void removeOnImteSelectListener() {
        selectListener = null;
    }

    /**
     * Sorting of one grid slot: prev is true for every slot up to and including the in-month days,
     * so isPriviewMonth is set on in-month days too and isNextMonth only on trailing days.
     */
    public class DouDay {
        int day;
        boolean isInCurrentMonth;
        boolean isPriviewMonth;
        boolean isNextMonth;

        public DouDay(int aDay, boolean inMonth, boolean prev) {
            day = aDay;
            isInCurrentMonth = inMonth;
            if (prev) {
                isPriviewMonth = true;
                isNextMonth = false;
            } else {
                isPriviewMonth = false;
                isNextMonth = true;
            }
        }
    }
}
