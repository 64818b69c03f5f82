/*
 * Handles the OK button of the accessibility dialog shown by MainActivity.setupUi. It opens the
 * system accessibility settings screen in a new task so the user can enable the service.
 */
package com.rallebex.customnavbar;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class AccessibilityClickListener implements DialogInterface.OnClickListener {

	private MainActivity activity;

	AccessibilityClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// open system settings to enable the Accessibility Service
        activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

}
