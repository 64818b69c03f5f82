/*
 * Expands a widget window for resizing and is posted 100 ms into beginDrag. It saves the
 * background so it can be restored later, clears it, and makes the window span the whole bar along
 * one axis.
 */
package com.rallebex.customnavbar;

import android.view.WindowManager;

final class DragStartRunnable implements Runnable {
	private NavWidgetHostView view;

	DragStartRunnable(final NavWidgetHostView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.savedBackground = this.view.getBackground();
		this.view.setBackground(null);

		// The window origin moves to 0, so the content is shifted to posX or posY to keep the
		// widget where it was on screen.
		if (NavigationPanelService.isPhoneLayout(this.view.context)) {
			this.view.windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			this.view.windowParams.x = 0;
			this.view.content.setX(this.view.posX);
		} else {
			this.view.windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			this.view.windowParams.y = 0;
			this.view.content.setY(this.view.posY);
		}

		try {
			this.view.windowManager.updateViewLayout(this.view, this.view.windowParams);
		} catch (IllegalArgumentException e) {
			// view is not attached to the window manager
		}
	}
}
