/*
 * Performs the long click once per touch sequence; longPressed is set only when the long click was
 * handled.
 */
package com.rallebex.customnavbar;

final class LongPressRunnable implements Runnable {
	private NavWidgetHostView view;

	LongPressRunnable(final NavWidgetHostView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		if (!this.view.longPressed && this.view.performLongClick()) this.view.longPressed = true;
	}
}
