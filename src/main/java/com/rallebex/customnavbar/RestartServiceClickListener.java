/*
 * Handles the no button of the import dialog. setupUi does not start the service itself while that
 * dialog is shown, so this listener starts it when running is true.
 */
package com.rallebex.customnavbar;

import android.content.DialogInterface;
import android.content.Intent;

final class RestartServiceClickListener implements DialogInterface.OnClickListener {

	private MainActivity activity;

	RestartServiceClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (activity.prefs.getBoolean("running", false)) {
			Intent intent = new Intent(activity, activity.serviceClass);
			intent.setAction("com.rallebex.navigationpanelservice.action.START");
			activity.startService(intent);
		}
	}

}
