/*
 * Dialog button handler that removes the panel item with the stored id and then saves the panel
 * state, whichever button was pressed.
 */
package com.rallebex.customnavbar;

import android.content.DialogInterface;

final class DialogItemClickListener implements DialogInterface.OnClickListener {
	private NavigationPanelService navBar;
	private int itemId;

	DialogItemClickListener(final NavigationPanelService navBar, final int itemId) {
		this.navBar = navBar;
		this.itemId = itemId;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.navBar.removeItem(this.itemId);
		this.navBar.savePanelState();
	}
}
