/*
 * Handles cancelling the import dialog. setupUi does not start the service itself while that
 * dialog is shown, so this listener starts it if the running preference is true.
 */
package com.rallebex.customnavbar;

import android.content.DialogInterface;
import android.content.Intent;

final class RestartServiceCancelListener implements DialogInterface.OnCancelListener {

	private MainActivity activity;

	RestartServiceCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.prefs.getBoolean("running", false)) {
			Intent intent = new Intent(activity, activity.serviceClass);
			intent.setAction("com.rallebex.navigationpanelservice.action.START");
			activity.startService(intent);
		}
	}

}
