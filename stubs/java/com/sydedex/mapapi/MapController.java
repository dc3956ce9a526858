/*
 * Stand-in for the map SDK's MapController (com.sydedex.mapapi), which can't be had here.
 */
package com.sydedex.mapapi;

/**
 * Moves the camera of one MapView. It keeps the centre and the zoom level it was given.
 */
public class MapController {

	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Centres the map on the point (at once: the stand-in does not animate).
	 */
	public void animateTo(GeoPoint point) {
		center = point;
		mapView.requestLayout();
		mapView.invalidate();
	}

	/**
	 * @param zoomLevel 0 shows the whole world 256 pixels wide; each level doubles it
	 */
	public void setZoom(int zoomLevel) {
		zoom = zoomLevel;
		mapView.requestLayout();
		mapView.invalidate();
	}
}
