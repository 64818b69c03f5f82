/*
 * Main touch listener for panel views. It undims the bar on down, up or move, and while a widget
 * is being sized it routes events to the resize overlay. It also keeps the service's moving flag
 * and records down points on widgets, then hands the event to onDragTouch.
 */
package com.rallebex.customnavbar;

import android.view.MotionEvent;
import android.view.View;

final class NavBarTouchListener implements View.OnTouchListener {
	private NavigationPanelService navBar;

	NavBarTouchListener(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		// undim immediately when user is interacting
		final int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
			this.navBar.undim(false);
		}

		if (view instanceof NavWidgetHostView && ((NavWidgetHostView)view).isSizing()) return ((NavWidgetHostView)view).handleOverlayTouch(event);

		// moving ends up true after an up or cancel and false during any other event;
		// DragLongClickListener reads it before it starts a drag.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			this.navBar.moving = true;
		} else {
			this.navBar.moving = false;
		}

		// The down point stored here is what onInterceptTouchEvent measures touch slop against.
		if (action == MotionEvent.ACTION_DOWN && view instanceof NavWidgetHostView) {
			((NavWidgetHostView)view).setDownX(event.getX());
			((NavWidgetHostView)view).setDownY(event.getY());
		}

		return this.navBar.onDragTouch(view, event);
	}
}
