/*
 * Runnable that only calls dim() on the navigation panel service.
 */
package com.rallebex.customnavbar;

final class DimBarRunnable implements Runnable {
	private NavigationPanelService navBar;

	DimBarRunnable(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final void run() {
		this.navBar.dim();
	}
}
