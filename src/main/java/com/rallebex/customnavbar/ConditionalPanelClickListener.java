package com.rallebex.customnavbar;

import android.view.View;

/**
 * OnClickListener for the Navigation Panel which notifies Accessibility Services about
 * button clicks, but only if long press volume is off or
 * {@link CustomNavBarApplication#isDemo()} returns <code>true</code>, as the demo has no repeat.
 */
final class ConditionalPanelClickListener implements View.OnClickListener {
	private NavigationPanelService panel;

	ConditionalPanelClickListener(NavigationPanelService service) {
		panel = service;
	}

	@Override
	public void onClick(View v) {

		// Clicks are forwarded when longPressVolume is off. The demo forwards them whatever that
		// setting is.
		if (!panel.longPressVolume || CustomNavBarApplication.isDemo()) {
			panel.notifyAccessibility(v);
		}
	}

}
