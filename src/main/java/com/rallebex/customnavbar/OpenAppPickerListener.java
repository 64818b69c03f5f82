/*
 * Handles a preference click by showing the fragment's appPickerFragment dialog through the
 * FragmentManager given at construction. The dialog is shown without a tag.
 */
package com.rallebex.customnavbar;

import android.app.FragmentManager;
import android.preference.Preference;

/**
 * OnPreferenceClickListener which opens the app picker dialog
 */
final class OpenAppPickerListener implements Preference.OnPreferenceClickListener {
	private SettingsFragment fragment;
	private FragmentManager fragmentManager;

	OpenAppPickerListener(SettingsFragment settingsFragment, FragmentManager fragmentManager) {
		this.fragment = settingsFragment;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The picker must already exist on the fragment, because this only shows it.
		fragment.appPickerFragment.show(fragmentManager, null);
		return false;
	}
}
