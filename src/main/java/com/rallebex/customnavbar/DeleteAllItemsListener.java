package com.rallebex.customnavbar;

import android.app.AlertDialog;
import android.preference.Preference;

import com.rallebex.customnavbar.demo.R;

/**
 * OnPreferenceClickListener which brings up a confirmation dialog and then triggers
 * deletion of all items from the Navigation Panel.
 */
final class DeleteAllItemsListener implements Preference.OnPreferenceClickListener {
	/**
	 * Package-visible so DeleteAllConfirmListener can reach the fragment's context, editor and
	 * running state.
	 */
	final SettingsFragment fragment;

	DeleteAllItemsListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// brings up a confirmation dialog first
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
		builder.setTitle(R.string.title_delete_all_items);
		builder.setMessage(R.string.text_this_will_delete_all_items);
		// Only OK deletes. Cancel has no listener and just dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok, new DeleteAllConfirmListener(this));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();

		return false;
	}
}
