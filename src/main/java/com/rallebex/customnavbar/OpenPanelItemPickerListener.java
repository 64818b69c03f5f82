package com.rallebex.customnavbar;

import android.app.FragmentManager;
import android.preference.Preference;

/**
 * OnPreferenceClickListener which saves the Navigation Panel state, if the service is running,
 * and then brings up the panel item picker dialog
 */
final class OpenPanelItemPickerListener implements Preference.OnPreferenceClickListener {
	private SettingsFragment fragment;
	private FragmentManager fragmentManager;

	OpenPanelItemPickerListener(SettingsFragment settingsFragment, FragmentManager fragmentManager) {
		this.fragment = settingsFragment;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// getInstance is null when the service is not running; then there is no state to save.
		NavigationPanelService nps = NavigationPanelService.getInstance();
		if (nps != null)
			nps.savePanelState();
		// Saving comes first, so the state is written before the picker opens.
		fragment.getPanelItemPickerFragment().show(fragmentManager, null);
		// Returning false lets the Preference go on with its own click handling.
		return false;
	}
}
