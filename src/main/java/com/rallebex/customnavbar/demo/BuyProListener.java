/*
 * Opens the store page of the full version through a market view intent; the full version's
 * package name comes from a string resource.
 */
package com.rallebex.customnavbar.demo;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * OnPreferenceClickListener which opens the full version in the store.
 */
final class BuyProListener implements Preference.OnPreferenceClickListener {
	private MainSettingsFragmentDemo fragment;

	BuyProListener(MainSettingsFragmentDemo fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		fragment.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + fragment.getString(R.string.package_full_version))));
		// Returning false reports the click as not handled.
		return false;
	}
}
