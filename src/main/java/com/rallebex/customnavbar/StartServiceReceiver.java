/*
 * Starts the navigation panel service, or another service class given to the constructor, after a
 * package update or a boot. onReceive stores the context and intent and asks PrefsLoader to load
 * the preferences. onPrefsLoaded then makes the decision from the stored intent's action and the
 * running and start_on_boot flags.
 */
package com.rallebex.customnavbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.rallebex.utilities.DebugLog;
import com.rallebex.utilities.PrefsCallback;
import com.rallebex.utilities.PrefsLoader;

public class StartServiceReceiver extends BroadcastReceiver implements PrefsCallback {
	private static final String TAG = StartServiceReceiver.class.getName();

	private Class serviceClass;
	protected Context context;
	private Intent intent;
	public StartServiceReceiver(){
		serviceClass = NavigationPanelService.class;
	}
	/**
	 * Lets this receiver start a service class other than NavigationPanelService.
	 */
	public StartServiceReceiver(Class theClass){
		serviceClass = theClass;
	}
	@Override
	public void onReceive(final Context context, final Intent intent) {
		this.context = context;
		this.intent = intent;

		// DebugLog is set up before loading so the loader and the start path can log.
		DebugLog.init(this.context);

		final PrefsLoader prefsLoader = new PrefsLoader(this.context, this, "customnavbar_prefs");
		prefsLoader.load(false);
	}

	@Override
	public void onPrefsLoaded() {
		startIfWithinTrial();
	}

	/**
	 * The demo's receiver overrides this to start nothing after its trial.
	 */
	public void startIfWithinTrial() {
		final SharedPreferences preferences = this.context.getSharedPreferences("customnavbar_prefs", Context.MODE_PRIVATE);

		// After a package update the service restarts only if running was left true; on boot it
		// starts only if start_on_boot is set; any other action starts nothing.
		if (this.intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			// if service was running, restart it
			if (preferences.getBoolean("running", false)) {
				final Intent service = new Intent(this.context, serviceClass);
				// Both paths send the same START action to the chosen service class.
				service.setAction("com.rallebex.navigationpanelservice.action.START");
				this.context.startService(service);
			}
		} else if (this.intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			if (preferences.getBoolean("start_on_boot", false)) {
				final Intent service = new Intent(this.context, serviceClass);
				service.setAction("com.rallebex.navigationpanelservice.action.START");
				this.context.startService(service);
			}
		}
	}

	@Override
	public final void onPrefsIdle() {
	}
}
