/*
 * Handles a preference click by building a Bundle that holds only a name extra, "Dummy", and
 * passing it to the settings fragment's startNewItem; no icon or action id is set.
 */
package com.rallebex.customnavbar;

import android.os.Bundle;
import android.preference.Preference;

/**
 * OnPreferenceClickListener which adds a dummy item to the Navigation Panel
 */
final class AddDummyItemListener implements Preference.OnPreferenceClickListener {
	private SettingsFragment fragment;

	AddDummyItemListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Bundle dummyItem = new Bundle();
		dummyItem.putString("com.rallebex.navigationpanelservice.extra.NAME", "Dummy");
		fragment.startNewItem(dummyItem);
		// Returning false reports the click as not handled by this listener.
		return false;
	}
}
