/*
 * Undoes DragStartRunnable 100 ms into a cancelled resize. It puts back the saved background,
 * shrinks the window to the widget's size at posX or posY, and moves the content back to 0.
 */
package com.rallebex.customnavbar;

final class RestoreWidgetRunnable implements Runnable {
	private NavWidgetHostView view;

	RestoreWidgetRunnable(final NavWidgetHostView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.setBackground(this.view.savedBackground);

		if (NavigationPanelService.isPhoneLayout(this.view.context)) {
			this.view.windowParams.width = this.view.widgetWidth;
			this.view.windowParams.x = this.view.posX;
			this.view.content.setX(0);
		} else {
			this.view.windowParams.height = this.view.widgetHeight;
			this.view.windowParams.y = this.view.posY;
			this.view.content.setY(0);
		}

		try {
			this.view.windowManager.updateViewLayout(this.view, this.view.windowParams);
		} catch (IllegalArgumentException e) {
			// view is not attached to the window manager
		}
	}
}
