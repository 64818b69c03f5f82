/*
 * Handles the yes button of the import dialog. It copies settings from the other package and
 * reloads startDir so that onStop keeps the imported value. Then it turns off running and
 * start_on_boot in the other package through its provider. Last, it starts this app's service if
 * it was running.
 */
package com.rallebex.customnavbar;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.rallebex.customnavbar.demo.R;

final class TransferConfigClickListener implements DialogInterface.OnClickListener {

	private MainActivity activity;

	TransferConfigClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// import preferences from demo version
		boolean running = activity.prefs.getBoolean("running", false);
		activity.importDemoPreferences();
		activity.loadStartDir();
		Uri runningUri = Uri.parse("content://" + activity.getString(R.string.package_demo_version) + ".sharedpreferences.provider");
		ContentValues values = new ContentValues();
		values.put("running", Boolean.valueOf(false));
		values.put("start_on_boot", Boolean.valueOf(false));
		activity.getContentResolver().update(Uri.withAppendedPath(runningUri, "boolean/running"), values, null, null);
		if (running) {
			Intent intent = new Intent(activity, activity.serviceClass);
			intent.setAction("com.rallebex.navigationpanelservice.action.START");
			activity.startService(intent);
		}
	}

}
