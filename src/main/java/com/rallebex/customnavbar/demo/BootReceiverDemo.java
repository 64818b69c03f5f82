/*
 * Starts the demo panel service from the StartServiceReceiver superclass, but only inside a
 * one-week window after the first launch. The first launch time is read from the
 * "customnavbar_prefs" preferences.
 */
package com.rallebex.customnavbar.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.rallebex.customnavbar.StartServiceReceiver;

public class BootReceiverDemo extends StartServiceReceiver {

	public BootReceiverDemo() {
		super(NavigationPanelServiceDemo.class);
	}

	@Override
	public final void startIfWithinTrial() {
		SharedPreferences prefs = context.getSharedPreferences("customnavbar_prefs",
		                             Context.MODE_PRIVATE);
		// If first_launch was never stored, the default is 0. Elapsed time is then the full
		// current epoch time, far over a week, so the service is not started.
		long firstLaunch = prefs.getLong("first_launch", 0);
		// This value is negative if the clock is set before the first launch. The check below
		// rejects that case as well.
		long trialPeriod = System.currentTimeMillis() - firstLaunch;
		// only start within one week after the first launch
		if (trialPeriod >= 0 && trialPeriod <= DateUtils.WEEK_IN_MILLIS) {
			super.startIfWithinTrial();
		}
	}
}
