/*
 * Receives left and right navigation taps, each passing the tapped navigation view along.
 */
package com.talderex.event.view;

public interface DouNavigationOnClickListener {
	public void onLeftNavigationClicked(DouNavigationView navigationView);
	public void onRightNavigationClicked(DouNavigationView navigationView);	
}
