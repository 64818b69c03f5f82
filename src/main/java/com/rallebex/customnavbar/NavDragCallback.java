package com.rallebex.customnavbar;

/**
 * Passes the end of a widget drag to the service; the flag picks confirm or cancel.
 */
final class NavDragCallback implements DragEndCallback {
	private NavigationPanelService navBar;

	NavDragCallback(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final void onDragEnd(final boolean cancel) {
		this.navBar.cancelDrag(cancel);
	}
}
