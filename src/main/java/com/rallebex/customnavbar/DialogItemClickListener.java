package com.rallebex.customnavbar;

import android.content.DialogInterface;

/**
 * Dialog button that removes the item fixed at creation, then saves the panel.
 */
final class DialogItemClickListener implements DialogInterface.OnClickListener {
	private NavigationPanelService navBar;
	private int index;

	DialogItemClickListener(final NavigationPanelService navBar, final int idx) {
		this.navBar = navBar;
		this.index = idx;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.navBar.removeItem(this.index);
		// Saved right after removal so the stored state matches the panel.
		this.navBar.savePanelState();
	}
}
