/*
 * Stand-in for the map SDK's OverlayItem (com.sydedex.mapapi), which can't be had here.
 */
package com.sydedex.mapapi;

import android.graphics.drawable.Drawable;

/**
 * One marked point of an ItemizedOverlay, with a title and a snippet.
 */
public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * @param marker drawn with its bounds relative to the item's point; null uses the overlay's
	 *            default marker
	 */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public Drawable getMarker() {
		return marker;
	}
}
