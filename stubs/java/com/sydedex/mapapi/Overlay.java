/*
 * Stand-in for the map SDK's Overlay (com.sydedex.mapapi), which can't be had here.
 */
package com.sydedex.mapapi;

import android.graphics.Canvas;

/**
 * A layer drawn over the map; the MapView draws its overlays in list order and offers a tap to
 * them from the top one down.
 */
public abstract class Overlay {

	void draw(Canvas canvas, MapView mapView) {
	}

	/**
	 * @return whether the tap at view pixel (x, y) was handled
	 */
	boolean onTap(int x, int y, MapView mapView) {
		return false;
	}
}
