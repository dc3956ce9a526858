/*
 * Shows the current event on a map as a marker, plus a second marker for the user's location when
 * one is known. onCreate takes the event from AppDataManager, asks GPSManager for a location and
 * draws once; the location callback draws again. showMapInstant rebuilds the overlays each time,
 * and the left navigation button closes the screen.
 */
package com.talderex.event.app;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.utils.GPSManager;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;
import com.talderex.event.view.EventItemizedOverlay;
import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.MapActivity;
import com.sydedex.mapapi.MapController;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.Overlay;
import com.sydedex.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class EventMapActivity extends MapActivity implements DouNavigationOnClickListener {

	private DouNavigationView detailNavbar;
	private MapView mapView;
	private GPSManager.LocationCallback mLocationCallback;
	private Location location;
	private DouEventEntry event;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is removed before setContentView, which the platform requires for window
		// features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setMapMode(MAP_MODE_VECTOR);
		setContentView(R.layout.event_map);

		detailNavbar = (DouNavigationView) findViewById(R.id.eventmapnavbar);
		detailNavbar.addNavigationOnClickListener(this);
		detailNavbar.setTitle(getString(R.string.event_map_title));

		ImageView left = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		left.setLayoutParams(params);
		left.setImageResource(R.drawable.btn_cancel);
		detailNavbar.setLeftNavItem(left);

		event = AppDataManager.getInstance().getCurrentEvent();
		mapView = (MapView) findViewById(R.id.event_map);
		// Each new location is stored and the whole map is drawn again with it.
		mLocationCallback = new GPSManager.LocationCallback() {
			@Override
			public void onReceiveLocation(Location newLocation) {
				location = newLocation;
				showMapInstant();
			}
		};
		// If getLocation with the callback returns false, the location is read directly; either
		// way the map is drawn now, with or without a location.
		if (!GPSManager.getLocation(mLocationCallback, true)) {
			location = GPSManager.getLocation();
		}
		showMapInstant();
	}

	public void showMapInstant() {
		mapView.setBuiltInZoomControls(true);
		List<Overlay> mapOverlays = mapView.getOverlays();
		// Clearing first lets this run again for a new location without doubling markers.
		mapOverlays.clear();
		Drawable drawable = this.getResources().getDrawable(R.drawable.ic_map_marker);
		EventItemizedOverlay itemizedOverlay = new EventItemizedOverlay(drawable, mapView);
		List<DouEventEntry> list = new ArrayList<DouEventEntry>();
		list.add(event);
		itemizedOverlay.setEvents(list);
		GeoPoint evtPoint = null;
		// The list holds just the one event; the loop stops at 6 entries and skips null, so a
		// missing event gives no marker and no centering.
		for (int i = 0; i < list.size() && i < 6; i++) {
			DouEventEntry evt = list.get(i);
			if (evt == null)
				continue;

			// Degrees are scaled to integer microdegrees for GeoPoint, e.g. 39.9 becomes 39900000.
			GeoPoint point = new GeoPoint((int) (evt.getLatitude() * 1E6), (int) (evt.getLongtitude() * 1E6));
			OverlayItem overlayItem = new OverlayItem(point, evt.getEventTitle(), evt.getEventAddress());
			// These bounds put the marker's bottom centre on the point.
			drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -drawable.getIntrinsicHeight(),
					drawable.getIntrinsicWidth() / 2, 0);
			overlayItem.setMarker(drawable);
			itemizedOverlay.addOverlay(overlayItem);
			evtPoint = point;
		}

		itemizedOverlay.setBalloonBottomOffset(40);
		mapOverlays.add(itemizedOverlay);

		mapOverlays = mapView.getOverlays();
		drawable = this.getResources().getDrawable(R.drawable.ic_map_mylocation);
		itemizedOverlay = new EventItemizedOverlay(drawable, mapView);

		// The location overlay is added only when a location is known.
		if (location != null) {
			GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			OverlayItem overlayItem = new OverlayItem(point, getString(R.string.mapmylocation), "");
			itemizedOverlay.addOverlay(overlayItem);
			mapOverlays.add(itemizedOverlay);
		}
		MapController mc = mapView.getController();
		// The map centres on the event when it has a marker, and the zoom is set to 14 in either
		// case.
		if (evtPoint != null) {
			mc.animateTo(evtPoint);
		}
		mc.setZoom(14);
	}

	@Override
	public void onLeftNavigationClicked(DouNavigationView navigationBar) {
		finish();
	}

	@Override
	public void onRightNavigationClicked(DouNavigationView navigationBar) {

	}
}
