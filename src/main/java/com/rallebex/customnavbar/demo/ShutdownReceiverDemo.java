/*
 * Broadcast receiver that sets up DebugLog with the given context and then stops the demo panel
 * service. It ignores the incoming intent.
 */
package com.rallebex.customnavbar.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallebex.utilities.DebugLog;

public class ShutdownReceiverDemo extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent in) {
		// Logging is set up before the service is stopped, so later log calls have a context to
		// use.
		DebugLog.init(context);
		Intent intent = new Intent(context, NavigationPanelServiceDemo.class);
		context.stopService(intent);
	}

	private final static String TAG = ShutdownReceiverDemo.class.getName();
}
