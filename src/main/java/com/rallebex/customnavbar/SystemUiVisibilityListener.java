/*
 * Mirrors the system's low-profile mode on the bar: dims when SYSTEM_UI_FLAG_LOW_PROFILE is set
 * and otherwise calls undim(true).
 */
package com.rallebex.customnavbar;

import android.view.View;

final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
	private NavigationPanelService navBar;

	SystemUiVisibilityListener(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final void onSystemUiVisibilityChange(final int visibility) {
		if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) this.navBar.dim();
		else this.navBar.undim(true);
	}
}
