/*
 * Makes the host view invisible; beginDrag posts it 50 ms after the snapshot overlay is shown.
 */
package com.rallebex.customnavbar;

import android.view.View;

final class HideViewRunnable implements Runnable {
	private NavWidgetHostView view;

	HideViewRunnable(final NavWidgetHostView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.setVisibility(View.INVISIBLE);
	}
}
