package com.talderex.event.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One day of the DouCalendView grid, drawn inside its bound. The style bits say how it is
 * drawn: STYLE_TODAY (0x10) frames today, STYLE_IN_SCOPE (0x100) shades a day inside the
 * event's range; the marked (chosen) cell is filled and its digits drawn white.
 */
public class DouCalendCell {

    static final int STYLE_TODAY = 0x10;
    static final int STYLE_IN_SCOPE = 0x100;
    private static final int SCOPE_COLOR = 0xFFD9EEF4;
    private static final int TODAY_COLOR = 0xFF45A6BF;
    private static final int MARK_COLOR = 0xFFDD603A;

    protected final int dayOfMonth;
    protected final Rect bound;
    protected final Paint textPaint;
    protected final Paint backPaint;
    protected int monthInYear;
    protected int style;
    protected boolean marked;

    public interface OnCellTouchListener {
        public void onTouch(DouCalendCell cell);
    }

    /**
     * The Rect itself is kept, so changing it later moves the cell and its touch area.
     */
    public DouCalendCell(Context context, int dayOfMonth, Rect bound, int textSize) {
        this.dayOfMonth = dayOfMonth;
        this.bound = bound;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void draw(Canvas canvas) {
        // The order matters. Scope shading goes first, then the today frame, then the mark fill
        // over both, so a marked cell hides its frame and shading.
        if ((style & STYLE_IN_SCOPE) != 0) {
            backPaint.setStyle(Paint.Style.FILL);
            backPaint.setColor(SCOPE_COLOR);
            canvas.drawRect(bound, backPaint);
        }
        if ((style & STYLE_TODAY) != 0) {
            backPaint.setStyle(Paint.Style.STROKE);
            backPaint.setStrokeWidth(2);
            backPaint.setColor(TODAY_COLOR);
            // The 2 px stroke is centred on the rectangle's edge, so insetting it by one pixel
            // keeps the frame inside the bound.
            canvas.drawRect(bound.left + 1, bound.top + 1, bound.right - 1, bound.bottom - 1,
                    backPaint);
        }
        // The colour is saved before the white of a marked cell and restored after the text. A
        // colour from setCellTextColor therefore survives the next draw.
        final int textColor = textPaint.getColor();
        if (marked) {
            backPaint.setStyle(Paint.Style.FILL);
            backPaint.setColor(MARK_COLOR);
            canvas.drawRect(bound, backPaint);
            textPaint.setColor(Color.WHITE);
        }
        // Baseline that centres the digits vertically in the bound.
        final float y = bound.centerY() - (textPaint.ascent() + textPaint.descent()) / 2;
        canvas.drawText(String.valueOf(dayOfMonth), bound.centerX(), y, textPaint);
        textPaint.setColor(textColor);
    }

    public Rect getBound() {
        return bound;
    }

    /**
     * Rect.contains leaves out the right and bottom edges, so a point on a shared edge belongs to
     * one cell only.
     */
    public boolean isTouched(int x, int y) {
        return bound.contains(x, y);
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public int getStyle() {
        return style;
    }

    /**
     * The bits combine with OR; this replaces all of them at once.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    public void setCellTextColor(int color) {
        textPaint.setColor(color);
    }

    /**
     * Month of the day as DouCalendView gives it: 0..11, or -1/12 for days spilling over from
     * the neighbouring year.
     */
    public int getMonthInYear() {
        return monthInYear;
    }

    public void setMonthInYear(int monthInYear) {
        this.monthInYear = monthInYear;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }
}
