/*
 * Deferred task that asks the nav bar's host to capture its bitmap whenever a handler runs it.
 */
package com.rallebex.customnavbar;

final class CaptureBitmapRunnable implements Runnable {

	private NavBarView navBar;

	CaptureBitmapRunnable(NavBarView navBar) {
		this.navBar = navBar;
	}

	@Override
	public final void run() {
    	navBar.host.captureBitmap();
	}
}
