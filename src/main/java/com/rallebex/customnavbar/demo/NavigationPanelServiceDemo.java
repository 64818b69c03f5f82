/*
 * Demo panel service that, when created, schedules its own stop for one week after the stored
 * first launch. It also passes button clicks as announcement events straight to the running
 * VolumeKeyService instance. onCreate sets the shared instance and the Handler, and the delayed
 * StopServiceAfterTrialRunnable later calls stopSelf.
 */
package com.rallebex.customnavbar.demo;

import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.rallebex.customnavbar.NavigationPanelService;
import com.rallebex.customnavbar.VolumeKeyService;
import com.rallebex.utilities.DebugLog;

public class NavigationPanelServiceDemo extends NavigationPanelService {
	@Override
	public void onCreate() {
		super.onCreate();
		DebugLog.info(TAG, "onCreate");
		instance = this;
		handler2 = new Handler();
		// If first_launch is missing, the current time is used, so the delay becomes a full week.
		long trialStart = prefs.getLong("first_launch", System.currentTimeMillis());
		long trialEnd = trialStart + DateUtils.WEEK_IN_MILLIS;
		// If the trial has already ended, the delay is negative, and Handler then runs the
		// runnable as soon as the looper allows.
		handler2.postDelayed(new StopServiceAfterTrialRunnable(this), trialEnd - System.currentTimeMillis());
	}

	// stops the service at the end of the trial period
	private Handler handler2;

	@Override
	protected final void notifyAccessibility(View from) {
		// The event has type TYPE_ANNOUNCEMENT and carries the clicked view's content description,
		// so the receiver can tell the buttons apart by that text.
		AccessibilityEvent event = AccessibilityEvent.obtain();
		event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
		event.setContentDescription(from.getContentDescription());

		// Forward the event to the running accessibility service
		VolumeKeyService vks = VolumeKeyService.getInstance();
		// If no VolumeKeyService instance exists, the event is dropped.
		if (vks != null) {
			vks.onAccessibilityEvent(event);
		}
	}

	private final static String TAG = NavigationPanelServiceDemo.class.getName();
}
