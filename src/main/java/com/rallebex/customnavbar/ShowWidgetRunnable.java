/*
 * Final restore step at 150 ms: shows the host view again, then removes the snapshot window that
 * covered it.
 */
package com.rallebex.customnavbar;

import android.view.View;

final class ShowWidgetRunnable implements Runnable {
	private NavWidgetHostView view;

	ShowWidgetRunnable(final NavWidgetHostView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.setVisibility(View.VISIBLE);
		this.view.removeOverlay();
	}
}
