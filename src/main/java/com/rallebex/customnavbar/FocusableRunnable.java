/*
 * Posted 100 ms after NavWidgetHostView forwards a tap to its child. It sets FLAG_NOT_FOCUSABLE on
 * the widget window again, taking back the focus allowed for that click. Failures are only logged.
 */
package com.rallebex.customnavbar;

import android.view.WindowManager;
import com.rallebex.utilities.DebugLog;

final class FocusableRunnable implements Runnable {
	private NavWidgetHostView view;

	FocusableRunnable(final NavWidgetHostView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		try {
			this.view.windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			this.view.windowManager.updateViewLayout(this.view, this.view.windowParams);
		} catch (Exception e) {
			DebugLog.error(NavWidgetHostView.TAG, "onInterceptTouchEvent: can't make window not focusable:");
			DebugLog.error(NavWidgetHostView.TAG, e);
		}
	}
}
