package com.rallebex.customnavbar;

import android.view.View;
import com.rallebex.utilities.DebugLog;

/**
 * Starts a drag on long click, with guards for a drag already running or another item being moved.
 */
final class DragLongClickListener implements View.OnLongClickListener {
	private NavigationPanelService navBar;

	DragLongClickListener(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final boolean onLongClick(final View view) {
		boolean handled = false;

		// Views with a negative id are not draggable.
		if (view.getId() >= 0) {
			// if a drag operation is pending, cancel it first
			if (this.navBar.dragging) {
				DebugLog.warn(NavigationPanelService.logTag, "long click called while dragging");
				this.navBar.cancelDrag(false);

			// or if user is currently moving another item, don't let long click start another drag operation
			} else if (!this.navBar.moving) {
				this.navBar.startDrag(view);
				handled = true;
			} else {
				// The moving flag is used up, so the next long click can start a drag.
				this.navBar.moving = false;
			}
		}

		return handled;
	}
}
