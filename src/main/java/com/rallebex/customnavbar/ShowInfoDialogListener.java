/*
 * Handles a preference click by creating an InfoDialog on the fragment's context and showing it.
 */
package com.rallebex.customnavbar;

import android.preference.Preference;

import com.rallebex.utilities.InfoDialog;

/**
 * OnPreferenceClickListener which brings up an info dialog
 */
final class ShowInfoDialogListener implements Preference.OnPreferenceClickListener {
	private SettingsFragment fragment;

	ShowInfoDialogListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A new dialog is built on every click.
		InfoDialog dialog = new InfoDialog(fragment.context);
		dialog.show();
		return false;
	}
}
