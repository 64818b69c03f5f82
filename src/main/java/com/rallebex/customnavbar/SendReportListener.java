/*
 * Handles a preference click by showing a progress dialog and handing it to
 * DebugLog.sendBugReport, which prepares the report. The dialog has no title and shows the
 * "preparing report" text.
 */
package com.rallebex.customnavbar;

import android.app.ProgressDialog;
import android.preference.Preference;

import com.rallebex.customnavbar.demo.R;
import com.rallebex.utilities.DebugLog;

/**
 * OnPreferenceClickListener which triggers sending of a user report
 */
final class SendReportListener implements Preference.OnPreferenceClickListener {
	private SettingsFragment fragment;

	SendReportListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The final argument true makes the progress indeterminate. The dialog is passed on so
		// that sendBugReport can work with it while the report is prepared.
		final ProgressDialog dialog
			= ProgressDialog.show(fragment.getActivity(), null,
				fragment.getActivity().getString(R.string.text_preparing_report), true);
		DebugLog.sendBugReport(fragment.getActivity(), dialog);
		return false;
	}
}
