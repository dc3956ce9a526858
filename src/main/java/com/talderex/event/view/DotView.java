package com.talderex.event.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of page dots, centred: one dot a page, the current page's dot in the accent colour.
 */
public class DotView extends View {

	private static final int DOT_COLOR = 0xFFC8C8C8;
	private static final int CURRENT_DOT_COLOR = 0xFF45A6BF;

	protected int dotCount;
	protected int dotIndex;
	private final Paint paint;
	private final float radius;
	// distance between the centres of neighbouring dots
	private final float spacing;

	public DotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float density = getResources().getDisplayMetrics().density;
		radius = 3 * density;
		spacing = 12 * density;
	}

	/**
	 * The measured width depends on the count, so this asks for a new layout; setDotIndex only
	 * redraws.
	 */
	public void setDotCount(int count) {
		dotCount = count;
		requestLayout();
		invalidate();
	}

	public void setDotIndex(int index) {
		dotIndex = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot gets one spacing of width, centred on it. At density 2 five dots take 5 * 24 =
		// 120 px plus padding, and the height is one spacing, 24 px, for a 12 px dot.
		int width = (int) (dotCount * spacing) + getPaddingLeft() + getPaddingRight();
		int height = (int) (spacing) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The first centre sits half a spacing in from the left end of the centred row.
		float x = (getWidth() - dotCount * spacing) / 2 + spacing / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < dotCount; i++, x += spacing) {
			// An index outside 0..dotCount-1 leaves every dot in the plain colour.
			paint.setColor(i == dotIndex ? CURRENT_DOT_COLOR : DOT_COLOR);
			canvas.drawCircle(x, y, radius, paint);
		}
	}
}
