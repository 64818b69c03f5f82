/*
 * Handles a preference click by showing the fragment's widgetPickerFragment dialog through the
 * FragmentManager passed to the constructor, with no tag.
 */
package com.rallebex.customnavbar;

import android.app.FragmentManager;
import android.preference.Preference;

/**
 * OnPreferenceClickListener which opens the widget picker dialog
 */
final class OpenWidgetPickerListener implements Preference.OnPreferenceClickListener {
	private SettingsFragment fragment;
	private FragmentManager fragmentManager;

	OpenWidgetPickerListener(SettingsFragment settingsFragment, FragmentManager fragmentManager) {
		this.fragment = settingsFragment;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The fragment owns the picker, so it must already be assigned when the preference is
		// clicked.
		fragment.widgetPickerFragment.show(fragmentManager, null);
		return false;
	}
}
