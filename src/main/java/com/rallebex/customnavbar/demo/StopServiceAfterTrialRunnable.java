package com.rallebex.customnavbar.demo;

import android.widget.Toast;

/**
 * Runnable which stops the NavigationPanelService at the end of the demo trial period
 */
final class StopServiceAfterTrialRunnable implements Runnable {
	private NavigationPanelServiceDemo service;

	StopServiceAfterTrialRunnable(NavigationPanelServiceDemo service) {
		this.service = service;
	}

	@Override
	public void run() {
		// The toast uses the service as its context, so no activity is needed.
		Toast.makeText(service, R.string.text_trial_period_expired_toast, Toast.LENGTH_LONG).show();
		// stopSelf ends the service after the toast is queued.
		service.stopSelf();
	}
}
