package com.rallebex.customnavbar;

/**
 * Posted runnable whose only work is to dim the bar.
 */
final class ShowBarRunnable implements Runnable {
	private NavigationPanelService navBar;

	ShowBarRunnable(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final void run() {
		this.navBar.dim();
	}
}
