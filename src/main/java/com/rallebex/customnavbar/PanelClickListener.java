package com.rallebex.customnavbar;

import android.view.View;

/**
 * OnClickListener for navigation buttons which notifies Accessibility Services about the
 * button clicks.
 */
final class PanelClickListener implements View.OnClickListener {
	private NavigationPanelService panel;
	PanelClickListener(NavigationPanelService service) {
		panel = service;
	}

	@Override
	public void onClick(View v) {
		// Unlike ConditionalPanelClickListener, this forwards every click whatever the long press
		// volume setting is.
		panel.notifyAccessibility(v);
	}
}
