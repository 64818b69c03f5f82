/*
 * Handles a preference click by building three Bundles, Back, Home and Recents, and passing each
 * to the fragment's startNewItem in that order. Each Bundle carries a display name, an icon
 * decoded from a drawable resource into a Bitmap, and an integer action id. The ids are 1, 2 and 3
 * in the same order as the names.
 */
package com.rallebex.customnavbar;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.Preference;

import com.rallebex.customnavbar.demo.R;

/**
 * OnPreferenceClickListener which adds the three "regular" buttons (Back, Home, Recents) to the
 * Navigation Panel
 */
final class AddNavigationButtonsListener implements Preference.OnPreferenceClickListener {
	private SettingsFragment fragment;

	AddNavigationButtonsListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// One variable is reused, but a new Bundle is assigned before each item, so extras never
		// carry over from one item to the next.
		Bundle item;

		// Back
		item = new Bundle();
		item.putString("com.rallebex.navigationpanelservice.extra.NAME", "Back");
		// The drawable is decoded through the fragment's Resources and stored as a Parcelable
		// Bitmap under the icon key.
		item.putParcelable(
			"com.rallebex.navigationpanelservice.extra.ICON",
				BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_menu_back));
		item.putInt("com.rallebex.navigationpanelservice.extra.INTERNAL_ACTION_ID", 1);
		// Each item is handed over as soon as it is complete, so the fragment receives Back, then
		// Home, then Recents.
		fragment.startNewItem(item);

		// Home
		item = new Bundle();
		item.putString("com.rallebex.navigationpanelservice.extra.NAME", "Home");
		item.putParcelable(
			"com.rallebex.navigationpanelservice.extra.ICON",
				BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_menu_home));
		item.putInt("com.rallebex.navigationpanelservice.extra.INTERNAL_ACTION_ID", 2);
		fragment.startNewItem(item);

		// Recents
		item = new Bundle();
		item.putString("com.rallebex.navigationpanelservice.extra.NAME", "Recents");
		item.putParcelable(
			"com.rallebex.navigationpanelservice.extra.ICON",
				BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_menu_recents));
		item.putInt("com.rallebex.navigationpanelservice.extra.INTERNAL_ACTION_ID", 3);
		fragment.startNewItem(item);

		return false;
	}
}
