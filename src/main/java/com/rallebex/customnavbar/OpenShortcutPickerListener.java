/*
 * Handles a preference click by showing the fragment's shortcutPickerFragment dialog through the
 * FragmentManager passed to the constructor, with no tag.
 */
package com.rallebex.customnavbar;

import android.app.FragmentManager;
import android.preference.Preference;

/**
 * OnPreferenceClickListener which opens the shortcut picker dialog
 */
final class OpenShortcutPickerListener implements Preference.OnPreferenceClickListener {
	private SettingsFragment fragment;
	private FragmentManager fragmentManager;

	OpenShortcutPickerListener(SettingsFragment settingsFragment, FragmentManager fragmentManager) {
		this.fragment = settingsFragment;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The picker instance is owned by the fragment, so this method depends on it being set
		// before any click.
		fragment.shortcutPickerFragment.show(fragmentManager, null);
		return false;
	}
}
