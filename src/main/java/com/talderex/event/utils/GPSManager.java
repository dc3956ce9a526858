package com.talderex.event.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Location of the device through the system LocationManager. The application builds one with its
 * context; the static methods use the manager of the latest one built and give null or false
 * before that.
 */
public class GPSManager {

	/**
	 * The field is static, so each new instance replaces the manager used by every static call.
	 */
	private static LocationManager locationManager;

	public interface LocationCallback {
		public void onReceiveLocation(Location location);
	}

	public GPSManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest last known fix of all providers, or null when there is none or location access is
	 * denied.
	 */
	public static Location getLocation() {
		if (locationManager == null)
			return null;
		Location best = null;
		try {
			// getAllProviders includes disabled providers, so an old fix from a provider that is
			// now off can still win.
			for (String provider : locationManager.getAllProviders()) {
				Location loc = locationManager.getLastKnownLocation(provider);
				// Fixes are compared by their own timestamp, not by accuracy, so the newest fix
				// wins even when it is coarse.
				if (loc != null && (best == null || loc.getTime() > best.getTime()))
					best = loc;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return best;
	}

	/**
	 * Asks for one fresh fix, from GPS when useGps is true and GPS is on, else from the network
	 * provider. The callback runs on the main thread when the fix arrives. Returns false when no
	 * provider could be asked, so the callback will not be called.
	 */
	public static boolean getLocation(final LocationCallback callback, boolean useGps) {
		if (locationManager == null)
			return false;
		String provider = null;
		// GPS is preferred only when asked for and enabled; otherwise, or when GPS is off, the
		// network provider is tried.
		if (useGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			provider = LocationManager.GPS_PROVIDER;
		else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			provider = LocationManager.NETWORK_PROVIDER;
		if (provider == null)
			return false;
		try {
			locationManager.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// The callback is called at most once, since requestSingleUpdate removes the
					// listener after the first fix.
					callback.onReceiveLocation(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			}, Looper.getMainLooper());
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
