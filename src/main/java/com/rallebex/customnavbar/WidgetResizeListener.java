/*
 * Copies a resized widget view's position, size and scale into the PanelItem stored under the
 * view's id. It then updates the highlighted window and free spaces if a view is highlighted, and
 * always clears the animating flag.
 */
package com.rallebex.customnavbar;

import android.view.View;
import com.rallebex.utilities.DebugLog;

final class WidgetResizeListener implements ResizeCallback {
	private NavigationPanelService navBar;

	WidgetResizeListener(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final void onResize(final View view) {
		// The view's id must map to an item, because both blocks below use it without a check.
		final PanelItem item = (PanelItem) this.navBar.items.get(view.getId());

		if (view instanceof NavWidgetHostView) {
			final NavWidgetHostView hostView = (NavWidgetHostView)view;
			DebugLog.info(NavigationPanelService.logTag, "widget resize: x: " + hostView.getPosX() + " y: " + hostView.getPosY() + " width: " + hostView.getWidgetWidth() + " height: " + hostView.getWidgetHeight() + " scale: " + hostView.getScale());

			// Orientation 0, or any non-phone UI, stores x and width; otherwise y and height are
			// stored; scale is stored in both cases.
			if (item.getOrientation() == 0 || !this.navBar.hasPhoneUi) {
				item.setXPos(hostView.getPosX());
				item.setWidth(hostView.getWidgetWidth());
				item.setScale(hostView.getScale());
			} else {
				item.setYPos(hostView.getPosY());
				item.setHeight(hostView.getWidgetHeight());
				item.setScale(hostView.getScale());
			}
		}

		// update if view is highlighted
		if (this.navBar.highlightedView != null) {
			// The highlighted window takes the item's new layout params before the free spaces are
			// recomputed, and the highlight is then dropped.
			this.navBar.windowManager.updateViewLayout(this.navBar.highlightedView, item.getLayoutParams());
			this.navBar.updateFreeSpaces(true, item);
			this.navBar.highlightedView = null;
		}

		this.navBar.animating = false;
	}
}
