/*
 * Drives auto-repeat for a navigation bar button when the service's longPressVolume option is on
 * and isDemo() is false. A press posts RepeatRunnable on the handler, and that runnable keeps
 * rescheduling itself. Lifting, cancelling or sliding off the button removes every pending
 * callback. In any other configuration each event goes to the service's touchListener unchanged.
 */
package com.rallebex.customnavbar;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

final class ButtonTouchListener implements View.OnTouchListener {
	private Rect hitRect;

	final Runnable repeatRunnable;
	final NavigationPanelService navBar;
	Handler handler;
	View target;
	boolean pressed;
	Bundle extras;

	ButtonTouchListener(final NavigationPanelService navBar) {
		this.navBar = navBar;
		this.handler = new Handler();
		this.extras = new Bundle();
		this.repeatRunnable = new RepeatRunnable(this);
		this.hitRect = new Rect();
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		// With the option off, or in the demo, none of the repeat state below is touched.
		if (!this.navBar.longPressVolume || CustomNavBarApplication.isDemo()) return this.navBar.touchListener.onTouch(view, event);

		this.target = view;
		// RepeatRunnable sends these extras with each repeated notification after the first.
		this.extras.putBoolean("multitrigger", true);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				view.setPressed(true);
				view.getHitRect(this.hitRect);

				// handle initial touch
				this.pressed = true;
				// Setting pressed first makes RepeatRunnable's first run send the plain
				// notification and wait keyRepeatTimeout; later runs wait keyRepeatDelay.
				this.handler.post(this.repeatRunnable);

				return true;
			}

			case MotionEvent.ACTION_MOVE: {
				// is finger still on the button?
				if (this.hitRect.contains((int)event.getX(), (int)event.getY())) return true;
			}
			// A move that leaves the hit rectangle falls through to here and ends the press like
			// an up.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				this.releasePress(view);
			}
		}

		return true;
	}

	private void releasePress(final View view) {
		// clear all pending triggers
		this.handler.removeCallbacksAndMessages(null);

		// in any case, unpress button when finger is removed from display
		view.setPressed(false);
	}
}
