/*
 * Dialog button listener that ends the MainActivityDemo it was built with, whichever button was
 * pressed.
 */
package com.rallebex.customnavbar.demo;

import android.content.DialogInterface;

/**
 * OnClickListener which finish()es an activity.
 */
final class FinishActivityListener implements DialogInterface.OnClickListener {
	private MainActivityDemo activity;

	FinishActivityListener(MainActivityDemo mainActivityDemo) {
		this.activity = mainActivityDemo;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog and button arguments are ignored.
		activity.finish();
	}
}
