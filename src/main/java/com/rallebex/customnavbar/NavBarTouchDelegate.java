/*
 * Touch listener that passes every event straight to the service's onDragTouch, without the undim
 * and move tracking that NavBarTouchListener adds.
 */
package com.rallebex.customnavbar;

import android.view.MotionEvent;
import android.view.View;

final class NavBarTouchDelegate implements View.OnTouchListener {
	private NavigationPanelService navBar;

	NavBarTouchDelegate(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		return this.navBar.onDragTouch(view, event);
	}
}
