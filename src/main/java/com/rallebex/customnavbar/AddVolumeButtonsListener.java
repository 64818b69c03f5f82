/*
 * Handles a preference click by building two Bundles, "Volume down" and then "Volume up". Each
 * gets a name, a Bitmap icon decoded from a drawable resource and an integer action id, and is
 * passed to the fragment's startNewItem. Down is added first.
 */
package com.rallebex.customnavbar;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.Preference;

import com.rallebex.customnavbar.demo.R;

/**
 * OnPreferenceClickListener which adds volume up/down buttons to the Navigation Panel
 */
final class AddVolumeButtonsListener implements Preference.OnPreferenceClickListener {
	private SettingsFragment fragment;

	AddVolumeButtonsListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Bundle item;

		// Vol down
		item = new Bundle();
		item.putString("com.rallebex.navigationpanelservice.extra.NAME", "Volume down");
		item.putParcelable(
			"com.rallebex.navigationpanelservice.extra.ICON",
				BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_vol_down));
		// The down item gets id 11 and the up item gets id 10, so the ids do not follow the order
		// in which the items are added.
		item.putInt("com.rallebex.navigationpanelservice.extra.INTERNAL_ACTION_ID", 11);
		fragment.startNewItem(item);

		// Vol up
		item = new Bundle();
		item.putString("com.rallebex.navigationpanelservice.extra.NAME", "Volume up");
		item.putParcelable(
			"com.rallebex.navigationpanelservice.extra.ICON",
				BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_vol_up));
		item.putInt("com.rallebex.navigationpanelservice.extra.INTERNAL_ACTION_ID", 10);
		fragment.startNewItem(item);

		return false;
	}
}
