/*
 * Final step of beginDrag, at 150 ms: shows the host again with the NavBarView overlay added as a
 * child, then removes the snapshot window.
 */
package com.rallebex.customnavbar;

import android.view.View;

final class ResizeOverlayRunnable implements Runnable {
	private NavWidgetHostView view;

	ResizeOverlayRunnable(final NavWidgetHostView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.setVisibility(View.VISIBLE);
		this.view.addView(this.view.resizeOverlay, this.view.layoutParams);
		this.view.removeOverlay();
	}
}
