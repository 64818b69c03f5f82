/*
 * Handles a preference click by sending the REMOVE_DUMMY_ITEMS action to the panel service class
 * named by the fragment, but only while the fragment reports the service as running.
 */
package com.rallebex.customnavbar;

import android.content.Intent;
import android.preference.Preference;

/**
 * OnPreferenceClickListener which triggers removal of all dummy items from the Navigation Panel
 */
final class RemoveDummyItemsListener implements Preference.OnPreferenceClickListener {
	private SettingsFragment fragment;

	RemoveDummyItemsListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// When the service is not running, nothing is sent and the stored items are left
		// unchanged.
		if (fragment.running) {
			Intent intent = new Intent(fragment.context, fragment.serviceClass);
			intent.setAction("com.rallebex.navigationpanelservice.action.REMOVE_DUMMY_ITEMS");
			fragment.context.startService(intent);
		}
		return false;
	}
}
