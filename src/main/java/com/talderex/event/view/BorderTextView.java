package com.talderex.event.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talderex.event.R;

/**
 * TextView for a city row that draws its own left, right and bottom border lines on top of the
 * row background, each switched on by setBorder.
 */
public class BorderTextView extends TextView {

	protected boolean leftBorder;
	protected boolean rightBorder;
	protected boolean bottomBorder;
	private final Paint borderPaint;

	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint = new Paint();
		borderPaint.setColor(context.getResources().getColor(R.color.cityitem_border_color));
		borderPaint.setStrokeWidth(1);
	}

	/**
	 * Each flag switches only its own line; invalidate makes the change show without waiting for
	 * another redraw.
	 */
	public void setBorder(boolean left, boolean right, boolean bottom) {
		leftBorder = left;
		rightBorder = right;
		bottomBorder = bottom;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Lines run along the view's edges, one pixel inside them.
		final int w = getWidth() - 1;
		final int h = getHeight() - 1;
		// The canvas is shifted by the view's scroll, so the scroll offsets are added to keep the
		// lines on the visible edges while the text is scrolled.
		final int x = getScrollX();
		final int y = getScrollY();
		if (leftBorder)
			canvas.drawLine(x, y, x, y + h, borderPaint);
		if (rightBorder)
			canvas.drawLine(x + w, y, x + w, y + h, borderPaint);
		if (bottomBorder)
			canvas.drawLine(x, y + h, x + w, y + h, borderPaint);
	}
}
