/*
 * Hides the whole panel layout, makes one view visible, and has the service animate that view into
 * its slot.
 */
package com.rallebex.customnavbar;

import android.view.View;

final class ShowViewRunnable implements Runnable {
	private NavigationPanelService navBar;
	private View view;

	ShowViewRunnable(final NavigationPanelService navBar, final View view) {
		this.navBar = navBar;
		this.view = view;
	}

	@Override
	public final void run() {
		this.navBar.panelLayout.setVisibility(View.INVISIBLE);
		this.view.setVisibility(View.VISIBLE);
		this.navBar.animateToSlot(this.view);
	}
}
