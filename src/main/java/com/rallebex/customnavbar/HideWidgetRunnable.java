/*
 * Hides the host view 50 ms into restoring a widget after a cancelled resize.
 */
package com.rallebex.customnavbar;

import android.view.View;

final class HideWidgetRunnable implements Runnable {
	private NavWidgetHostView view;

	HideWidgetRunnable(final NavWidgetHostView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.setVisibility(View.INVISIBLE);
	}
}
