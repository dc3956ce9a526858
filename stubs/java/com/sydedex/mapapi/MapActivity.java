/*
 * Stand-in for the map SDK's MapActivity (com.sydedex.mapapi), which can't be had here.
 */
package com.sydedex.mapapi;

import android.app.Activity;

/**
 * The activity that hosts a MapView. The map counts as running while it is resumed.
 */
public class MapActivity extends Activity {

	public static final int MAP_MODE_VECTOR = 1;

	private int mapMode = MAP_MODE_VECTOR;

	/**
	 * Chooses how the map is rendered; the stand-in only keeps the mode.
	 */
	public void setMapMode(int mode) {
		mapMode = mode;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalStore.running = true;
	}

	@Override
	protected void onPause() {
		GlobalStore.running = false;
		super.onPause();
	}
}
