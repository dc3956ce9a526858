/*
 * Stand-in for the map SDK's ItemizedOverlay (com.sydedex.mapapi), which can't be had here.
 */
package com.sydedex.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of marked items. A subclass tells how many items it has and builds each one, calls
 * populate() when they change, and hears a tap on an item in onTap(int).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	/**
	 * @param defaultMarker drawn for items without a marker of their own, with its bounds
	 *            relative to the item's point
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so that the drawable is centred horizontally with its bottom edge on the
	 * point.
	 */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -drawable.getIntrinsicHeight(),
				drawable.getIntrinsicWidth() / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again through size() and createItem(int).
	 */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public Item getItem(int i) {
		return items.get(i);
	}

	/**
	 * Called when the item at index was tapped.
	 * 
	 * @return whether the tap was handled
	 */
	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : defaultMarker;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	boolean onTap(int x, int y, MapView mapView) {
		// The last item is drawn on top, so it is asked first.
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Point p = mapView.toPixels(item.getPoint());
			if (markerOf(item).getBounds().contains(x - p.x, y - p.y) && onTap(i)) {
				return true;
			}
		}
		return false;
	}
}
