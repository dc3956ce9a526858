/*
 * Stand-in for the map SDK's GlobalStore (com.sydedex.mapapi), which can't be had here.
 */
package com.sydedex.mapapi;

/**
 * State shared by the map classes of the process.
 */
public final class GlobalStore {

	/** Set while a MapActivity is in the foreground. */
	static boolean running = false;

	private GlobalStore() {
	}

	/**
	 * @return whether the map is running, i.e. a MapActivity is resumed
	 */
	public static boolean issIsRuning() {
		return running;
	}
}
