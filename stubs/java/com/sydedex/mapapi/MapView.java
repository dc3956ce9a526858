/*
 * Stand-in for the map SDK's MapView (com.sydedex.mapapi), which can't be had here. It draws no
 * map: it keeps its overlays, centre and zoom, draws the overlays' markers, reports taps on them
 * and places child views at map points.
 */
package com.sydedex.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	/**
	 * Places a child with its bottom centre at a map point, raised by offset pixels.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public GeoPoint point;
		public int offset;

		public LayoutParams(int width, int height, GeoPoint point, int offset) {
			super(width, height);
			this.point = point;
			this.offset = offset;
		}
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private boolean builtInZoomControls;
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/**
	 * @return the live list of overlays, drawn in order
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * The stand-in shows no zoom controls; it only keeps the setting.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	/**
	 * Web Mercator projection of the point into this view's pixels, the map centre being the
	 * view's centre.
	 */
	Point toPixels(GeoPoint point) {
		double world = 256.0 * Math.pow(2, controller.zoom);
		double x = mercatorX(point) - mercatorX(controller.center);
		double y = mercatorY(point) - mercatorY(controller.center);
		return new Point(getWidth() / 2 + (int) Math.round(x * world),
				getHeight() / 2 + (int) Math.round(y * world));
	}

	private static double mercatorX(GeoPoint p) {
		return p.getLongitudeE6() / 1E6 / 360.0;
	}

	private static double mercatorY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return -Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
				Point p = toPixels(((LayoutParams) params).point);
				int bottom = p.y - ((LayoutParams) params).offset;
				child.layout(p.x - w / 2, bottom - h, p.x - w / 2 + w, bottom);
			} else {
				child.layout(0, 0, w, h);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				// The top overlay is offered the tap first.
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap((int) event.getX(), (int) event.getY(), this))
						break;
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
