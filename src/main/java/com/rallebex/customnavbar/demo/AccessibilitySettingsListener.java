package com.rallebex.customnavbar.demo;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * OnClickListener for a dialog which leads the user to the Android accessibility settings.
 */
final class AccessibilitySettingsListener implements DialogInterface.OnClickListener {
	private MainActivityDemo activity;

	AccessibilitySettingsListener(MainActivityDemo activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		// FLAG_ACTIVITY_NEW_TASK opens the system accessibility settings in their own task.
		activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
