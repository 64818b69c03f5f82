/*
 * Click listener that only forwards the clicked view to the service's notifyAccessibility.
 */
package com.rallebex.customnavbar;

import android.view.View;

final class ViewClickDelegate implements View.OnClickListener {
	private NavigationPanelService navBar;

	ViewClickDelegate(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final void onClick(final View view) {
		this.navBar.notifyAccessibility(view);
	}
}
