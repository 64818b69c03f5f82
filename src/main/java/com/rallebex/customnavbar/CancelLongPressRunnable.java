/*
 * Cancels the long press pending on the service's dragged view, if there is one, then ends the
 * drag with cancelDrag(false).
 */
package com.rallebex.customnavbar;

final class CancelLongPressRunnable implements Runnable {
	private NavigationPanelService navBar;

	CancelLongPressRunnable(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final void run() {
		if (this.navBar.draggedView != null) this.navBar.draggedView.cancelLongPress();
		this.navBar.cancelDrag(false);
	}
}
