/*
 * Long-click handler that returns false when longPressVolume is on outside the demo, leaving those
 * buttons to ButtonTouchListener's repeat. Otherwise it defers to the service's longClickListener.
 */
package com.rallebex.customnavbar;

import android.view.View;

final class NavBarLongClickListener implements View.OnLongClickListener {
	private NavigationPanelService navBar;

	NavBarLongClickListener(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final boolean onLongClick(final View view) {
		if (this.navBar.longPressVolume && !CustomNavBarApplication.isDemo()) return false;

		return this.navBar.longClickListener.onLongClick(view);
	}
}
