package com.rallebex.customnavbar;

/**
 * Refreshes the host's cached bitmap after a resize.
 */
final class HideRunnable implements Runnable {

	private NavBarView navBar;

	HideRunnable(NavBarView navBar) {
		this.navBar = navBar;
	}

	@Override
	public final void run() {
    	navBar.host.captureBitmap();
	}
}
